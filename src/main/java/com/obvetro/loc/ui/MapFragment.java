/*
 * Shows the device's own position on a map and lets the user open friend, alarm and history
 * actions. Location work begins only inside the Runnable given to PermissionHelper. It enables
 * foreground location with a notification and asks for updates every 10 s on the main looper. Each
 * successful fix clears the overlays, redraws an accuracy circle and a heading marker, and fills
 * the address and time labels, while an endless animator pulses the circle's alpha. The history
 * row starts a LoadThread that fetches the friend list off the main thread. LoadThread posts the
 * result to ResultHandler, which opens AddFriendActivity, a FriendListDialog or a warning.
 * onCreate must build the handler and loading dialog before any of this runs, and onDestroyView
 * undoes the animator and location updates.
 */
package com.obvetro.loc.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.widget.AlarmDialog;
import com.obvetro.loc.widget.FriendListDialog;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.WarningDialog;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in onCreate on the main thread, so the messages LoadThread posts are handled on the
     * main looper.
     */
    private ResultHandler resultHandler;

    ExecutorService executor;

	/**
	 * Shown by the LoadThread constructor, dismissed by ResultHandler for both result codes, and
	 * dismissed again in onDestroyView.
	 */
	private LoadingDialog loadingDialog;

    TextView timeView;

    /**
     * Each successful fix rewrites this label, and the alarm button sends its current text, which
     * is empty before the first fix.
     */
    TextView addressView;

    TencentMap map;

    /**
     * Holds the previous successful fix, and stays null until the first one arrives.
     */
    TencentLocation lastLocation;

    /**
     * A new circle replaces this one on each fix, because clearAllOverlays removes the old one.
     * The animator can run before any fix, so it checks this for null.
     */
    Circle accuracyCircle;

    /**
     * Non-null only while updates are registered. onDestroyView uses it as the sign that location
     * work was started and must be stopped.
     */
    private TencentLocationListener locationListener;

    /**
     * Kept so onDestroyView can cancel the endlessly repeating animator.
     */
    private ValueAnimator pulseAnimator;

	/**
	 * A static class holding a weak reference, so a slow friend-list request does not keep a
	 * destroyed fragment alive.
	 */
	static final class ResultHandler extends Handler {

		private WeakReference<MapFragment> fragmentRef;

		private ResultHandler(MapFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MapFragment fragment = fragmentRef.get();
            // A result that arrives after the fragment has gone is dropped without touching its
            // views.
            if (UiUtils.isFragmentUnavailable(fragment))
                return;
            switch (msg.what) {
                // what 0 carries the friend list. A null or empty list opens AddFriendActivity,
                // and any other list opens FriendListDialog, which is shown only if it built a
                // dialog.
                case 0:
                    fragment.loadingDialog.dismissLoading();
                    List<TrackedContact> list = (List<TrackedContact>) msg.obj;
                    if (list == null || list.size() <= 0) {
                        Intent intent = new Intent(fragment.getContext(), AddFriendActivity.class);
                        fragment.getContext().startActivity(intent);
                    } else {
                        FriendListDialog listDialog = new FriendListDialog(fragment.getContext(), list);
                        try {
                            if (listDialog.dialog != null) {
                                listDialog.dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // what 1 carries the LocException message, which is shown in a warning with a
                // single acknowledge button.
                case 1:
                    fragment.loadingDialog.dismissLoading();
                    String msg1 = (String) msg.obj;
                    WarningDialog dialog = new WarningDialog(fragment.getActivity(), "", msg1, fragment.getString(R.string.warning_i_know), "");
                    dialog.showDialog();
                    break;
            }
        }

	}

	/**
	 * The constructor runs on the thread that creates the object, here the UI thread in onClick,
	 * so the loading dialog appears before run starts in the background.
	 */
	final class LoadThread extends Thread {

		public LoadThread() {
            loadingDialog.showLoading();
		}

		@Override
        public void run() {
			Message message = resultHandler.obtainMessage();
			try {
				// This is a blocking network call. Only LocException becomes what 1, and any other
				// exception ends the thread without sending a message.
				List<TrackedContact> locationRecords = LocateApi.getInstance().getFriendList();
				message.what = 0;
				message.obj = locationRecords;
			} catch (LocException e) {
                e.printStackTrace();
				message.what = 1;
				message.obj = e.getMessage();
			}
			resultHandler.sendMessage(message);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map, container, false);

        // From API 19 the spacer view v_adjust is sized to the status bar height, so content
        // starts below the status bar.
        int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            int statusBarHeight = ScreenUtil.getStatusBarHeight(getActivity());
            contentView.findViewById(R.id.v_adjust).getLayoutParams().height = statusBarHeight;
        }

        MapView mapView = (MapView) contentView.findViewById(R.id.map);
        map = mapView.getMap();

        // Request code 1 matches the codes that onActivityResult and onRequestPermissionsResult
        // forward back to PermissionHelper. All location setup lives in the first Runnable, and
        // the second Runnable is empty.
        PermissionHelper.requestPermissions(getActivity(), 1, null, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new Runnable() {
            @Override
            public void run() {
                final TencentLocationManager locationManager = TencentLocationManager.getInstance(getActivity());

                // 设置坐标系为 gcj-02
                locationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
                locationManager.triggerCodeGuarder(true);

                // Updates are requested at admin-area detail with a 10000 ms interval, so about
                // one fix every 10 seconds.
                TencentLocationRequest request = TencentLocationRequest.create()
                        .setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA)
                        .setInterval(
                                10000);

                Notification.Builder builder;
                // From API 26 a notification needs a channel, keyed here by the package name.
                // Creating it again with the same id does not add a second channel.
                if (Build.VERSION.SDK_INT >= 26) {
                    String CHANNEL_ID = getActivity().getPackageName();
                    NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_NAME = MapFragment.class.getName() + ".NOTIFICATION_CHANNEL_NAME";
                    NotificationChannel channel_dis = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    channel_dis.enableLights(true);
                    channel_dis.setLightColor(Color.BLUE);
                    channel_dis.setShowBadge(true);
                    manager.createNotificationChannel(channel_dis);

                    builder = new Notification.Builder(getActivity().getApplicationContext(), CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(getActivity().getApplicationContext());
                }

                builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.map_running_background))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis()
                        );
                Notification notification;
                // build() exists from API 16, and getNotification is the older way to get the same
                // object.
                if (Build.VERSION.SDK_INT >= 16) {
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }
                // This id is used for the foreground notification that runs while location updates
                // are active, and onDestroyView turns that foreground mode off.
                int serviceId = 100;
                // 启动服务
                locationManager.enableForegroundLocation(serviceId,notification);



                // The listener is stored in the field as it is registered, so onDestroyView can
                // remove it. Callbacks arrive on the main looper, so they can touch views
                // directly.
                int error = locationManager.requestLocationUpdates(
                        request, locationListener = new TencentLocationListener() {
                            @Override
                            public void onLocationChanged(TencentLocation location, int error, String reason) {
                                if (error == TencentLocation.ERROR_OK) {
                                    // 定位成功
                                    LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                                    // Clearing all overlays first leaves exactly one accuracy
                                    // circle and one marker on the map after each successful fix.
                                    map.clearAllOverlays();
                                    accuracyCircle = map.addCircle(new CircleOptions().center(point)
                                            .radius(location.getAccuracy()).fillColor(0x22068CFB).strokeWidth(0));

                                    accuracyCircle.setCenter(point);
                                    accuracyCircle.setRadius(location.getAccuracy());
                                    String country= location.getProvince();
                                    String region = location.getDistrict();
                                    // When the district contains that character the city is left
                                    // out. For example, province "P", district "D", city "C",
                                    // street "S" and no number or name give "PCDS", and the city
                                    // is dropped when the district contains it.
                                    String city = region.contains("市") ? "" : location.getCity();
                                    String poiName = location.getName();
                                    if(TextUtils.isEmpty(poiName))
                                        poiName="";
                                    String street = location.getStreet();
                                    if(TextUtils.isEmpty(street))
                                        street = "";
                                    String streetNo = location.getStreetNo();
                                    if(TextUtils.isEmpty(streetNo))
                                        streetNo = "";
                                    addressView.setText(country + city + region + street + streetNo + poiName);
                                    SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
                                    timeView.setText(sdf.format(new Date()));
                                    if (location != null&&lastLocation!=null&&TencentLocationUtils.distanceBetween(location, lastLocation) > 1.0) {
                                        executor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                    // An anchor of (0.5, 0.5) centres the icon on the point, and
                                    // the rotation below turns it to the fix's bearing.
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(point)
                                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_navigation))
                                            .anchor(0.5f, 0.5f);
                                    Marker marker = map.addMarker(markerOptions);
                                    marker.setPosition(point);
                                    marker.setRotation(location.getBearing());
                                    // This is saved only after the distance check above, so the
                                    // check always compares against the previous fix.
                                    lastLocation = location;
                                } else {
                                    // 定位失败
                                    String msg = "定位失败: " + reason;
                                    AppLogger.log(AppLogger.TAG, "msg:" + msg);
                                }
                            }

                            @Override
                            public void onStatusUpdate(String name, int status, String desc) {
                            }}, getActivity().getMainLooper());
                // A non-zero return means no updates were registered. Codes 1 to 3 each log their
                // own message, other codes are ignored, and nothing retries.
                switch (error) {
                    case 0:
                        break;
                    case 1:
                        AppLogger.log(AppLogger.TAG, "设备缺少使用腾讯定位服务需要的基本条件");
                        break;
                    case 2:
                        AppLogger.log(AppLogger.TAG, "manifest 中配置的 key 不正确");
                        break;
                    case 3:
                        AppLogger.log(AppLogger.TAG, "自动加载libtencentloc.so失败");
                        break;
                    default:
                        break;
                }
                // The factor moves between 0.2 and 0.25 over 500 ms and reverses forever, so one
                // full pulse takes 1 s. Each frame recolours the current circle with
                // ColorUtils.adjustAlpha.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.2f,0.25f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Float value = (Float) animator.getAnimatedValue();
                        int color = ColorUtils.adjustAlpha(0xFF068CFB,value);
                        if (accuracyCircle != null) {
                            accuracyCircle.setFillColor(color);
                        }
                    }
                });
                valueAnimator.setDuration(500);
                valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
                valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                valueAnimator.start();
                pulseAnimator = valueAnimator;
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });


        ImageView alarmView = (ImageView) contentView.findViewById(R.id.iv_alarm);
        // 125 is the alpha (of 255) of the icon while pressed.
        Drawable oneClickDrawable = BitmapUtils.createPressedAlphaDrawable(125, R.mipmap.map_oneclickdial);
        alarmView.setImageDrawable(oneClickDrawable);
        alarmView.setOnClickListener(this);

        ImageView friendPath = (ImageView) contentView.findViewById(R.id.iv_friendPath);
        Drawable streetDrawable = BitmapUtils.createPressedAlphaDrawable(125, R.mipmap.map_street);
        friendPath.setImageDrawable(streetDrawable);
        friendPath.setOnClickListener(this);

        TextView mePosView = (TextView) contentView.findViewById(R.id.tv_me);

        timeView = (TextView) contentView.findViewById(R.id.tv_time);
        timeView.setText("");


        ImageView path1View = (ImageView) contentView.findViewById(R.id.iv_path);
        path1View.setOnClickListener(this);

        Drawable pathDrawable = BitmapUtils.createPressedAlphaDrawable(125, R.mipmap.map_path);
        path1View.setImageDrawable(pathDrawable);

        addressView = (TextView) contentView.findViewById(R.id.tv_loc);
        addressView.setText("");

        TextView lokHisPath2View = (TextView) contentView.findViewById(R.id.tv_hisPos);
        // The text color changes on the pressed state.
        ColorStateList colorStateList = BitmapUtils.createColorStateList(0xFFFFFFFF, 0x44FFFFFF, android.R.attr.state_pressed);
        lokHisPath2View.setTextColor(colorStateList);

        // The whole history row, not only its text, is the click target that starts LoadThread.
        LinearLayout pathLayout = (LinearLayout) contentView.findViewById(R.id.ll_lokHisPath);
        pathLayout.setOnClickListener(this);

        // On small screens both sizes are 13sp and otherwise 14sp, so all four labels currently
        // share one size.
        boolean lessVGA = ScreenUtil.isSmallScreen();
        int dimension1 = lessVGA ? 13 : 14;
        mePosView.setTextSize(dimension1);
        timeView.setTextSize(dimension1);
        addressView.setTextSize(dimension1);

        int dimension2 = lessVGA ? 13 : 14;
        lokHisPath2View.setTextSize(dimension2);

        return contentView;
    }

    /**
     * Fragments get onCreate before onCreateView, so the handler, executor and loading dialog
     * exist before any click or location callback can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log(AppLogger.TAG, "onCreate");
        resultHandler = new ResultHandler(this);
        executor = Executors.newSingleThreadExecutor();
        loadingDialog = new LoadingDialog(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Cancelling the animator stops its frame callbacks before the views and map go away.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Stops location updates and foreground mode, but only when the permission Runnable
        // actually registered the listener.
        if (locationListener != null) {
            TencentLocationManager locationManager = TencentLocationManager.getInstance(getActivity());
            locationManager.removeUpdates(locationListener);
            locationManager.disableForegroundLocation(true);
            locationListener = null;
        }
        loadingDialog.dismiss();
        super.onDestroyView();
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1, the location permission request, is passed to PermissionHelper.
		switch (requestCode) {
			case 1:
				PermissionHelper.checkPendingPermissions(getActivity(), requestCode);
				break;
			default:
				break;
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		super.onRequestPermissionsResult(requestCode, permission, grantResult);
		switch (requestCode) {
			// Case 1 falls through to default's break, which works the same as a break here.
			case 1:
				PermissionHelper.onRequestPermissionsResult(getActivity(), requestCode, permission);
			default:
				break;
		}
	}

	@Override
    public void onClick(View v) {
		// iv_path and any unlisted id, including iv_friendPath, do nothing. Each tap on the
		// history row starts a new LoadThread.
		switch (v.getId()) {
            case R.id.iv_alarm: {
                String location = addressView.getText().toString();
                AlarmDialog dialog = new AlarmDialog(getContext(), location);
                try {
                    if (dialog.dialog != null) {
                        dialog.dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.iv_path:
                break;
            case R.id.ll_lokHisPath:
                LoadThread loadThread = new LoadThread();
                loadThread.start();
                break;
            default:
                break;
        }
	}
}
