/*
 * Lets the user pick a place on a map and returns it to the caller together with a snapshot of the
 * map. Once location permission is granted and location services are on, periodic fixes start. The
 * first good fix centres the map, drops a marker, sets the default selection and loads nearby
 * places into the list; later fixes only refresh currentLocation. Tapping a row, pressing
 * back-to-current or running a keyword search moves the marker, changes selectedPoi or replaces
 * the list, all through fields that the adapter reads. Sending saves the map as a PNG and puts its
 * path, plus selectedPoi's address and coordinates, on the result intent.
 */
package com.obvetro.loc.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.GeoPoint;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.LocationSettingsHelper;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.SoftKeyboardListener;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.ToastUtil;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.httpresponse.Poi;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PositionActivity extends BaseActivity implements View.OnClickListener {

    TencentLocation currentLocation;
    private ListView aroundListView;
    private EditText searchInput;
    PositionAdapter adapter;
    TencentMap map;
    View maskView;
    /**
     * Guards the one-time centring and nearby lookup, so later fixes neither move the map nor
     * replace a list the user may be browsing.
     */
    boolean firstLocate = true;
    /**
     * Backing list for PositionAdapter. Each result set replaces its whole contents in place,
     * followed by notifyDataSetChanged.
     */
    List<GeoPoint> pois = new ArrayList<>();
    /**
     * Position of the highlighted row, or -1 until a row is tapped. getView compares against it so
     * that recycled rows show the correct highlight.
     */
    private int selectedIndex = -1;
    /**
     * The place returned on send. It stays null until the first good fix, a row tap or the
     * back-to-current button fills it. After that the same object is reused through setLocation.
     */
    GeoPoint selectedPoi;
    LinearLayout bottomLayout;
    /**
     * Request code for the location-settings flow, routed in onActivityResult. REQUEST_CODE is
     * used for the permission flow.
     */
    private static final int START_REQUEST_CODE = 0;
    private static final int REQUEST_CODE = 1;
    private MapView mapView;
    /**
     * Created lazily on the first keyboard callback and reused for every later one.
     */
    private ValueAnimator heightAnimator;
    /**
     * Kept so that onDestroy can unregister it. It stays null if the granted-permission path never
     * runs.
     */
    private TencentLocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position);
        // The return value says whether dark status bar text is supported. Only then is the spacer
        // view v_adjust given the status bar's height, which pushes the content below the bar.
        boolean supportStatusBarDarkFont = ScreenUtil.setStatusBarColor(this, 0xFFFFFF);
        ScreenUtil.setStatusBarDarkText(this, true);
        if(supportStatusBarDarkFont){
            View vAdjust = findViewById(R.id.v_adjust);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams params = vAdjust.getLayoutParams();
            params.height = statusBarHeight;
        }
        CommonUtils.setBoldText((TextView) findViewById(R.id.tv_title));
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setImageDrawable(BitmapUtils.createStateDrawable(0xFF000000, 0xFFFFFF, R.mipmap.back, R.mipmap.back, android.R.attr.state_pressed));
        RelativeLayout rl_send = findViewById(R.id.rl_send);
        TextView tv_send = findViewById(R.id.tv_send);
        tv_send.setTextColor(BitmapUtils.createColorStateList(0xFF000000, 0x22000000, android.R.attr.state_pressed));
        rl_send.setOnClickListener(this);

        bottomLayout = findViewById(R.id.ll_bottom);
        searchInput = (EditText) findViewById(R.id.et_search);
        ImageView iv_search = (ImageView) findViewById(R.id.iv_search);
        iv_search.setImageDrawable(BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.position_search));
        iv_search.setOnClickListener(this);

        new SoftKeyboardListener(this, new SoftKeyboardListener.KeyboardCallback() {
            @Override
            public void onVisibilityChanged(boolean isKeyboardShowing, int height, FrameLayout.LayoutParams params, View contentView) {
                // While the keyboard shows, the content view takes exactly the reported height.
                // When the keyboard hides, 100dp is added on top of that height.
                if(isKeyboardShowing){
                    params.height = height;
                } else {
                    params.height = height + ScreenUtil.dpToPx(100.0F);
                }
                contentView.requestLayout();

                // Example: at a density of 2, minHeight is 300px and maxHeight is 460px, so the
                // bottom panel grows from 300 to 460 over 200 ms when the keyboard appears.
                final int maxHeight = ScreenUtil.dpToPx(230.0F);
                final int minHeight = ScreenUtil.dpToPx(150.0F);

                // The animator is built only once, so the min and max values captured by its
                // listeners are those from the first callback.
                if(heightAnimator == null){
                    heightAnimator = ValueAnimator.ofFloat(minHeight, maxHeight);
                    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float height = (float) animation.getAnimatedValue();
                            ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
                            params.height = (int) height;
                            bottomLayout.setLayoutParams(params);
                        }
                    });
                    heightAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Pins the panel to exactly maxHeight at the end, because each update
                            // casts the animated float down to an int.
                            ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
                            params.height = maxHeight;
                            bottomLayout.setLayoutParams(params);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    heightAnimator.setDuration(200);
                }

                // Showing the keyboard animates the panel up to maxHeight. Hiding it snaps the
                // panel straight back to minHeight with no animation.
                if(isKeyboardShowing){
                    heightAnimator.start();
                } else {
                    ViewGroup.LayoutParams params2 = bottomLayout.getLayoutParams();
                    params2.height = minHeight;
                    bottomLayout.setLayoutParams(params2);
                }
            }
        });

        ImageView iv_backToCur = (ImageView) findViewById(R.id.iv_backToCur);
        iv_backToCur.setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.map);
        maskView = findViewById(R.id.v_mask);
        // The mask covers the map until the first successful fix hides it.
        maskView.setVisibility(View.VISIBLE);

        map = mapView.getMap();
        // The zoom level is set before any fix arrives, so later camera moves change only the
        // centre and keep this zoom.
        CameraUpdate cameraSigma = CameraUpdateFactory.zoomTo(18);
        map.moveCamera(cameraSigma);

        aroundListView = (ListView) findViewById(R.id.lv_aroundList);
        ViewGroup.LayoutParams aroundListParams = aroundListView.getLayoutParams();
        // The list takes half the screen height; for example, a 1920px-high screen gives a 960px
        // list.
        aroundListParams.height = (int) (ScreenUtil.getScreenHeight() / 2.0F);
        aroundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row centres the map on that place, moves the marker there, makes it
                // the selection and moves the highlight to the row.
                GeoPoint poi = (GeoPoint) adapter.getItem(position);

                LatLng centerLatLng = new LatLng(poi.latitude, poi.longitude);
                CameraUpdate cameraSigma = CameraUpdateFactory.newLatLng(centerLatLng);
                map.moveCamera(cameraSigma);

                Marker marker = null;
                // All overlays are removed before the marker is added, so the map keeps a single
                // marker. The fix handler and back-to-current follow the same pattern.
                map.clearAllOverlays();
                marker = map.addMarker(new MarkerOptions()
                        .position(centerLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.path_current_loc))
                        .anchor(0.5f, 1.0f));
                marker.setPosition(centerLatLng);
                if(selectedPoi == null){
                    selectedPoi = new GeoPoint();
                }
                // Values are copied into selectedPoi rather than keeping the list entry, so a
                // later replacement of pois does not change the chosen place.
                selectedPoi.setLocation(poi.latitude, poi.longitude, poi.name, poi.address);

                int oldSelectedIndex = selectedIndex;
                selectedIndex = position;
                // The tapped row is highlighted directly through its holder rather than by
                // refreshing the whole list.
                PositionAdapter.ViewHolder holder = (PositionAdapter.ViewHolder) view.getTag();
                if(holder != null){
                    holder.selectLayout.setVisibility(View.VISIBLE);
                    int color = UiUtils.getColorRes(R.color.theme);
                    GradientDrawable circleDrawable = BitmapUtils.createStrokedOutlineOval(color, 1);
                    UiUtils.setViewBackground(holder.selectLayout, circleDrawable);
                    circleDrawable = BitmapUtils.createOvalDrawable(color);
                    UiUtils.setViewBackground(holder.selectView, circleDrawable);
                }
                // The row at the previous index loses its highlight only if that index is inside
                // the adapter and the row is on screen. getChildAt counts from the first visible
                // row, so an old index of 12 with first visible 10 gives child 2. Rows that are
                // off screen take their state from selectedIndex in getView.
                if(oldSelectedIndex >= 0 && oldSelectedIndex < adapter.getCount()){
                    int index = oldSelectedIndex - aroundListView.getFirstVisiblePosition();
                    view = aroundListView.getChildAt(index);
                    if(view != null){
                        holder = (PositionAdapter.ViewHolder) view.getTag();
                        if(holder != null){
                            holder.selectLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        adapter = new PositionAdapter();
        aroundListView.setAdapter(adapter);

        // Asks for fine and coarse location. The first runnable runs once they are granted; the
        // second, empty one handles refusal, so the map then stays masked and the list stays
        // empty.
        PermissionHelper.requestPermissions(this,
                        REQUEST_CODE,
                        null,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        new Runnable() {
                            @Override
                            public void run() {

                                // Passed to LocationSettingsHelper, which runs it once location
                                // services are on. This may happen after the settings screen
                                // returns through onActivityResult with START_REQUEST_CODE.
                                final Runnable locationSetupCallback = new Runnable() {
                                    @Override
                                    public void run() {
                                        TencentLocationManager locationManager = TencentLocationManager.getInstance(PositionActivity.this);
                                        // GCJ-02 is requested so that fixes use the same
                                        // coordinates that are passed on to the map and to the
                                        // search calls.
                                        locationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
                                        locationManager.triggerCodeGuarder(true);
                                        // Registers for fixes at an interval of 10000. Callbacks
                                        // are delivered on the main looper, so the listener can
                                        // touch views and shared fields directly. The returned
                                        // code is checked below.
                                        int error = locationManager.requestLocationUpdates(TencentLocationRequest.create()
                                                        .setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA)
                                                        .setInterval(10000),
                                                locationListener = new TencentLocationListener() {

                                                    @Override
                                                    public void onLocationChanged(TencentLocation location, int error, String reason) {
                                                        if (error == TencentLocation.ERROR_OK) {
                                                            // Any successful fix removes the mask, including
                                                            // fixes that arrive after the first one.
                                                            if (maskView.getVisibility() != View.GONE) {
                                                                maskView.setVisibility(View.GONE);
                                                            }
                                                            // The rest of this block runs only for the first
                                                            // good fix. It centres the map on the fix, places a
                                                            // marker turned to the fix's bearing, starts a
                                                            // reverse-geocode lookup with nearby places and sets
                                                            // the default selection.
                                                            if (firstLocate) {
                                                                firstLocate = false;
                                                                LatLng centerLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                                                                CameraUpdate cameraSigma = CameraUpdateFactory.newLatLng(centerLatLng);
                                                                map.moveCamera(cameraSigma);
                                                                map.clearAllOverlays();
                                                                Marker marker = map.addMarker(new MarkerOptions()
                                                                        .position(centerLatLng)
                                                                        .icon(BitmapDescriptorFactory
                                                                                .fromResource(R.mipmap.path_current_loc))
                                                                        .anchor(0.5f, 1.0f));
                                                                marker.setPosition(centerLatLng);
                                                                marker.setRotation(location.getBearing());

                                                                // 搜索周边
                                                                TencentSearch tencentSearch = new TencentSearch(PositionActivity.this);
                                                                LatLng gcj02LatLng = new LatLng(location.getLatitude(), location.getLongitude());
                                                                Geo2AddressParam geo2AddressParam = new Geo2AddressParam(gcj02LatLng)
                                                                        .getPoi(true)
                                                                        .setPoiOptions(new Geo2AddressParam.PoiOptions()
                                                                            .setRadius(1000) // 搜索半径
                                                                            .setPolicy(5));
                                                                tencentSearch.geo2address(geo2AddressParam, new HttpResponseListener<BaseObject>() {
                                                                    @Override
                                                                    public void onSuccess(int i, BaseObject baseObject) {
                                                                        // On success, the first list entry is the current
                                                                        // position. It uses the reverse-geocoded address as
                                                                        // its name and the recommended formatted address as
                                                                        // its address text. Each returned place follows in
                                                                        // the order the response gives.
                                                                        if(baseObject == null){
                                                                            return;
                                                                        }
                                                                        List<GeoPoint> newPois = new ArrayList<>();
                                                                        Geo2AddressResultObject geo2AddressResultObject = ((Geo2AddressResultObject) baseObject);
                                                                        GeoPoint curGeoPoint = new GeoPoint();
                                                                        curGeoPoint.setLocation(
                                                                                gcj02LatLng.latitude,
                                                                                gcj02LatLng.longitude,
                                                                                geo2AddressResultObject.result.address,
                                                                                geo2AddressResultObject.result.formatted_addresses.recommend);
                                                                        newPois.add(curGeoPoint);
                                                                        for(Poi poi:geo2AddressResultObject.result.pois){
                                                                            GeoPoint geoPoint = new GeoPoint();
                                                                            geoPoint.setLocation(poi.latLng.latitude, poi.latLng.longitude, poi.title, poi.address);
                                                                            newPois.add(geoPoint);
                                                                        }
                                                                        // The list is cleared and refilled rather than
                                                                        // reassigned, so the adapter keeps reading the same
                                                                        // list object.
                                                                        pois.clear();
                                                                        pois.addAll(newPois);
                                                                        adapter.notifyDataSetChanged();
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int i, String s, Throwable throwable) {
                                                                        AppLogger.logErrorWithThrowable("loc", "error code:" + i + ", msg:" + s, throwable);
                                                                    }
                                                                });

                                                                // An empty or null name becomes an empty string
                                                                // before it is stored in selectedPoi.
                                                                // Back-to-current does the same.
                                                                String name = location.getName();
                                                                if(TextUtils.isEmpty(name)){
                                                                    name = "";
                                                                }
                                                                // The address text comes from
                                                                // MapActivity.formatAddress, so this screen and that
                                                                // one format a fix the same way.
                                                                String address = MapActivity.formatAddress(location);
                                                                if(selectedPoi == null){
                                                                    selectedPoi = new GeoPoint();
                                                                }
                                                                selectedPoi.setLocation(location.getLatitude(), location.getLongitude(), name, address);
                                                            }
                                                            // currentLocation is updated on every good fix and
                                                            // stays null until the first one. The
                                                            // back-to-current and search buttons do nothing
                                                            // while it is null.
                                                            currentLocation = location;
                                                        } else {
                                                            String msg = "定位失败: " + reason;
                                                            AppLogger.logError(AppLogger.location, "msg:" + msg);
                                                        }
                                                    }

                                                    @Override
                                                    public void onStatusUpdate(String name, int status, String desc) {
                                                    }
                                                }, getMainLooper());

                                        // Codes 1 to 3 mean the registration failed and are only
                                        // logged; no fixes will arrive and the mask stays up.
                                        if (error == 1) {
                                            AppLogger.logError(AppLogger.location, "设备缺少使用腾讯定位服务需要的基本条件");
                                        } else if (error == 2) {
                                            AppLogger.logError(AppLogger.location, "manifest 中配置的 key 不正确");
                                        } else if (error == 3) {
                                            // 自动加载libtencentloc.so失败
                                            AppLogger.logError(AppLogger.location, "自动加载libtencentloc.so失败");
                                        }
                                    }
                                };
                                LocationSettingsHelper.requestLocationEnabled(PositionActivity.this, START_REQUEST_CODE, locationSetupCallback);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

        // Small screens get 14sp text here, and other screens 16sp.
        boolean isSmallScreen = ScreenUtil.isSmallScreen();
        tv_send.setTextSize(isSmallScreen? 14 : 16);
        searchInput.setTextSize(isSmallScreen ? 14 : 16);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings results go to LocationSettingsHelper, which can then run the setup callback.
        // Permission results that come back through an activity result go to PermissionHelper.
        switch (requestCode){
            case START_REQUEST_CODE:
                LocationSettingsHelper.handleSettingsResult(this, requestCode);
                break;
            case REQUEST_CODE:
                PermissionHelper.checkPendingPermissions(this, requestCode);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only REQUEST_CODE results are passed on to PermissionHelper, which decides which of the
        // two runnables to run.
        switch (requestCode){
            case REQUEST_CODE:
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MapView must receive each lifecycle call that its host activity gets, so every override
        // here passes its call on.
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates before the map is destroyed, so no fix reaches a dead activity.
        // The listener is null if setup never ran.
        if (locationListener != null) {
            TencentLocationManager.getInstance(this).removeUpdates(locationListener);
        }
        mapView.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Every exit, including the one after a successful send, slides out with the bottom
        // animations.
        finish();
        overridePendingTransition(R.anim.filter_bottom_in, R.anim.filter_bottom_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                onBackPressed();
                break;
            case R.id.iv_backToCur:
                // Without a fix there is no position to go back to, so the button does nothing.
                if(currentLocation == null){
                    break;
                }
                LatLng centerLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // Moves the marker and selectedPoi back to the current fix. The list and
                // selectedIndex stay unchanged.
                map.clearAllOverlays();
                CameraUpdate cameraSigma = CameraUpdateFactory.newLatLng(centerLatLng);
                map.moveCamera(cameraSigma);

                Marker marker = map.addMarker(new MarkerOptions()
                    .position(centerLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.path_current_loc))
                    .anchor(0.5f, 1.0f));
                marker.setPosition(centerLatLng);

                String name = currentLocation.getName();
                if(TextUtils.isEmpty(name)){
                    name = "";
                }
                String address = MapActivity.formatAddress(currentLocation);
                if(selectedPoi == null){
                    selectedPoi = new GeoPoint();
                }
                selectedPoi.setLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), name, address);
                break;
            case R.id.iv_search:
                String keyword = searchInput.getText().toString();
                // An empty keyword shows a prompt and returns before the keyboard is hidden.
                if(TextUtils.isEmpty(keyword)){
                    ToastUtil.showToast(getString(R.string.position_pls_input));
                    return;
                }
                ScreenUtil.hideSoftKeyboard(this);

                // 搜索
                if(currentLocation == null){
                    break;
                }
                // The search is centred on the latest fix, so it needs currentLocation to be set.
                // With autoExtend off, the search area is not widened when it finds few results.
                LatLng gcj02LatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                SearchParam.Nearby nearby = new SearchParam.Nearby(gcj02LatLng, 300000).autoExtend(false); // 搜索圆形区域
                SearchParam searchParam = new SearchParam(keyword, nearby);

                TencentSearch tencentSearch = new TencentSearch(this);
                tencentSearch.search(searchParam, new HttpResponseListener<BaseObject>() {
                            @Override
                            public void onSuccess(int i, BaseObject baseObject) {
                                if(baseObject == null){
                                    return;
                                }
                                SearchResultObject searchResultObject = (SearchResultObject) baseObject;
                                // A response without data leaves the current list as it is.
                                // Otherwise the results replace the list in the order received.
                                if(searchResultObject.data == null){
                                    return;
                                }
                                List<GeoPoint> newPois = new ArrayList<>();
                                for(SearchResultObject.SearchResultData data:searchResultObject.data){
                                    LatLng latLng = data.latLng;
                                    GeoPoint geoPoint = new GeoPoint();
                                    geoPoint.setLocation(latLng.latitude, latLng.longitude, data.title, data.address);
                                    newPois.add(geoPoint);
                                }
                                pois.clear();
                                pois.addAll(newPois);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(int i, String s, Throwable throwable) {
                                AppLogger.logErrorWithThrowable("loc", s, throwable);
                            }
                        }
                    );
                break;
            case R.id.rl_send:
                map.snapshot(new TencentMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        // Each send writes a new PNG named with the current time in milliseconds
                        // into the "imPic" folder, at a quality of 100.
                        File dir = FileUtil.getExternalFilesSubDir("imPic");
                        File file = new File(dir, System.currentTimeMillis() + ".png");
                        String picPath = file.getAbsolutePath();
                        FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, snapshot, picPath);
                        // Without a selected place the snapshot is still written, but no result is
                        // set and the screen stays open.
                        if(selectedPoi != null){
                            Intent intent = PositionActivity.this.getIntent();
                            intent.putExtra("picpath", picPath);
                            intent.putExtra("address", selectedPoi.address);
                            intent.putExtra("latitude", selectedPoi.latitude);
                            intent.putExtra("longtitude", selectedPoi.longitude);
                            PositionActivity.this.setResult(RESULT_OK, intent);
                            onBackPressed();
                        }
                    }
                });

                break;
        }
    }

    /**
     * Shows pois as rows of name and address text, with a highlight for the row at selectedIndex.
     * It reads the activity's fields directly and keeps no data of its own.
     */
    public final class PositionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pois.size();
        }

        @Override
        public Object getItem(int position) {
            return pois.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids stay stable only until the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when there is no recycled view; its child views are
            // looked up once and kept in the tag.
            if (convertView == null) {
                convertView = View.inflate(PositionActivity.this, R.layout.listview_positionitem, null);
                ViewHolder holder = new ViewHolder();
                holder.titleView = ((TextView) convertView.findViewById(R.id.tv_locName));
                holder.positionView = ((TextView) convertView.findViewById(R.id.tv_locPos));
                holder.selectLayout = convertView.findViewById(R.id.rl_select);
                holder.selectView = convertView.findViewById(R.id.view_select);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            GeoPoint point = pois.get(position);
            holder.titleView.setText(point.name);
            holder.positionView.setText(point.address);
            // The highlight is rebuilt here because recycled views can carry a previous row's
            // state. Non-selected rows must hide it explicitly.
            if(selectedIndex == position){
                holder.selectLayout.setVisibility(View.VISIBLE);
                int color = UiUtils.getColorRes(R.color.theme);
                GradientDrawable circleDrawable = BitmapUtils.createStrokedOutlineOval(color, 1);
                UiUtils.setViewBackground(holder.selectLayout, circleDrawable);

                circleDrawable = BitmapUtils.createOvalDrawable(color);
                UiUtils.setViewBackground(holder.selectView, circleDrawable);
            } else {
                holder.selectLayout.setVisibility(View.GONE);
            }

            // Small screens get 14sp titles and 13sp addresses. Other screens get 16sp titles and
            // 11sp addresses.
            boolean isSmallScreen = ScreenUtil.isSmallScreen();
            holder.titleView.setTextSize(isSmallScreen? 14 : 16);
            holder.positionView.setTextSize(isSmallScreen ? 13 : 11);
            return convertView;
        }

        /**
         * Caches a row's child views in the row's tag, so binding skips repeated lookups. The
         * item-click handler also reads it to change the highlight directly.
         */
        final class ViewHolder {
            TextView titleView;
            TextView positionView;
            RelativeLayout selectLayout;
            View selectView;
        }
    }
}
