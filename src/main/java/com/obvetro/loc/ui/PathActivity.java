/*
 * Shows a user's recorded track on the map view for a chosen time range, with a collapsible bottom
 * list holding the current position and the stops along that track. onCreate sends guests to login
 * and free-channel users to the member screen, then fills the range with today's midnight through
 * now. A query tap starts QueryThread, which fetches traces off the main thread and merges
 * repeated coordinates into stays. It then posts a polyline redraw plus one result message to
 * UiHandler. UiHandler refills the shared pathPoints list that HistoryAdapter renders. Tapping a
 * row moves the single reusable marker there and collapses the panel.
 */
package com.obvetro.loc.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.Trace;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.TimePickerDialog;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.WarningDialog;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 轨迹页面
 */
public class PathActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Message codes QueryThread sends to UiHandler: the FAIL message carries the error text in
     * obj, the SUCC message carries the list of kept traces.
     */
    private static final int MSG_WHAT_QUERY_FAIL = 0;
    private static final int MSG_WHAT_QUERY_SUCC = 1;

    private MapView mapView;
    private TencentMap map;
    private TextView startTimeView;
    private TextView endTimeView;
    private LoadingDialog loadingDialog;
    private Polyline routeLine;
    /**
     * Kept traces from the last successful query, replaced as a whole by UiHandler on the main
     * thread and read by HistoryAdapter; when a current-location row is shown, adapter row n maps
     * to element n-1.
     */
    private List<Trace> pathPoints = new ArrayList<>();
    private RecyclerView recyclerView;

    private ValueAnimator expandAnimator; //面板展开动画
    private ValueAnimator collapseAnimator; //面板合拢动画
    private boolean expanded = true; //为 true 时面板处于收起状态，下次点击展开

    /**
     * Created on the main thread in onCreate, so handleMessage runs there; QueryThread uses it to
     * hand its result back.
     */
    private UiHandler uiHandler;
    /**
     * Track owner taken from the EXTRA_STR_USERID extra; empty or null means the logged-in user's
     * own track.
     */
    private String userId;
    /**
     * Current position from the lat and lon extras, -1 when absent; together with loc these decide
     * whether the list gets a leading current-location row.
     */
    private double lat;
    private double lon;
    private String loc; //当前位置描述

    /**
     * One marker shared by the current row and the history rows: added on the first row tap and
     * only moved afterwards, so at most one such marker is on the map.
     */
    private Marker locationMarker;

    /**
     * Covers the map until a location is known; hidden in onCreate when a current location is
     * passed, or after a query returns at least one point.
     */
    private View maskView;
    private LinearLayout bottomPanel;
    private HistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path);

        // A logged-in user on the free channel is sent to the member screen with request 1, and a
        // guest to login with request 0; onActivityResult finishes this screen when either result
        // is not RESULT_OK.
        if(AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")){ //只有在登录用户情况下这样处理
            if(CommonUtils.isFreeChannel()){
                Intent i = new Intent(this, MemberActivity.class);
                i.putExtra("source", MemberActivity.EntrySource.PathActiviy.name());
                startActivityForResult(i, 1);
            }
        }else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 0);
        }

        // When the status bar colour is applied, the v_adjust spacer is given the status bar
        // height so the title row sits below the bar.
        boolean isKitKat = ScreenUtil.applyStatusBarColor(this, 0x00FFFFFF);
        ScreenUtil.setLightStatusBar(this, true);
        if(isKitKat){
            final View topView = findViewById(R.id.v_adjust);
            int height = ScreenUtil.getStatusBarHeight(this);
            topView.getLayoutParams().height = height;
        }

        loadingDialog = new LoadingDialog(PathActivity.this);

        uiHandler = new UiHandler(this);

        Intent intent = getIntent();
        userId = intent.getStringExtra("EXTRA_STR_USERID");

        final TextView titleText = (TextView)findViewById(R.id.tv_title);
        // No user id means the own track, so the title switches between the path_title_me and
        // path_title_ta strings.
        titleText.setText(TextUtils.isEmpty(userId) ? R.string.path_title_me: R.string.path_title_ta);

        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        StateListDrawable goBackDrawable = BitmapUtils.createStateDrawable(0xFF000000, 0x88000000,
                R.mipmap.back, R.mipmap.back, android.R.attr.state_pressed);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setImageDrawable(goBackDrawable);

        CommonUtils.setBoldText(titleText);

        mapView = (MapView) findViewById(R.id.map);
        maskView = findViewById(R.id.v_mask);
        map = mapView.getMap();

        // Zoom is set to 18 once here; every later camera move only changes the centre.
        CameraUpdate cp = CameraUpdateFactory.zoomTo(18f);
        map.moveCamera(cp);

        TextView startName = (TextView)findViewById(R.id.tv_start_name);
        startTimeView = (TextView)findViewById(R.id.tv_start_time);
        TextView endName = (TextView)findViewById(R.id.tv_end_name);
        endTimeView = (TextView)findViewById(R.id.tv_end_time);

        // Default range: the end field gets the current time and the start field today's date with
        // 00:00:00, both in the yyyy-MM-dd HH:mm:ss text that the query and the time picker parse
        // back later.
        Date currentDate = Calendar.getInstance().getTime();
        final SimpleDateFormat fullDateFormat = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
        String endDateStr = fullDateFormat.format(currentDate);
        endTimeView.setText(endDateStr);

        SimpleDateFormat shortDateFormat = DateUtil.getDateFormat("yyyy-MM-dd");
        String startDateStr = shortDateFormat.format(currentDate) + " 00:00:00";
        startTimeView.setText(startDateStr);

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        TextView queryButton = (TextView) findViewById(R.id.tv_query);
        ColorStateList queryColorStateList = BitmapUtils.createColorStateList(0xFFFFFFFF, 0x44FFFFFF, android.R.attr.state_pressed);
        queryButton.setTextColor(queryColorStateList);
        queryButton.setOnClickListener(this);



        bottomPanel = (LinearLayout) findViewById(R.id.ll_bot);
        int cor = ScreenUtil.dpToPx(20f);
        int cor2 = ScreenUtil.dpToPx(5f);
        GradientDrawable gradientDrawable = BitmapUtils.createRoundRectDrawable(0xFFFFFFFF, new float[]{cor, cor2, cor, cor2, 0, 0, 0, 0});
        UiUtils.setViewBackground(bottomPanel, gradientDrawable);

        ImageView draggerIV = (ImageView)findViewById(R.id.iv_drag);
        // The drag handle toggles the panel height through animatePanel.
        StateListDrawable draggerDrawable = BitmapUtils.createPressedAlphaDrawable(0, R.mipmap.path_hide);
        draggerIV.setImageDrawable(draggerDrawable);
        draggerIV.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        DividerDecoration itemDecoration = new DividerDecoration();
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // getDoubleExtra falls back to -1 for a missing coordinate, and -1 fails the >= 0 checks
        // below.
        final Double latObj = intent.getDoubleExtra("lat", -1);
        final Double lonObj = intent.getDoubleExtra("lon", -1);
        final String locDesc = intent.getStringExtra("loc");

        lat = latObj;
        lon = lonObj;
        loc = locDesc;

        // A current location counts as present only when loc is non-empty and both coordinates are
        // >= 0. HistoryAdapter repeats this same test in getItemViewType, getItemCount and
        // onBindViewHolder, so all three agree on the extra leading row.
        if(!TextUtils.isEmpty(locDesc) && lat >= 0 && lon >= 0){
            // With a current location the adapter is made now, so that row shows before any query;
            // otherwise UiHandler creates it after the first successful query.
            historyAdapter = new HistoryAdapter();
            recyclerView.setAdapter(historyAdapter);
            bottomPanel.setVisibility(View.VISIBLE);

            LatLng location = new LatLng(lat, lon);
            cp = CameraUpdateFactory.newLatLng(location);
            map.moveCamera(cp);
            maskView.setVisibility(View.GONE);
        }else{
            bottomPanel.setVisibility(View.GONE);
            maskView.setVisibility(View.VISIBLE);
        }

        boolean isSmallScreen = ScreenUtil.isSmallScreen();
        startName.setTextSize(isSmallScreen? 12: 13);
        startTimeView.setTextSize(isSmallScreen? 13: 14);
        endName.setTextSize(isSmallScreen? 12: 13);
        endTimeView.setTextSize(isSmallScreen? 13: 14);
        queryButton.setTextSize(isSmallScreen? 13: 14);
    }

    @Override
    protected void onResume() {
        // Each lifecycle callback is passed on to the MapView so the map follows the activity's
        // state; the null checks cover a callback arriving before the view is found.
        super.onResume();
        if(mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mapView != null)
            mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mapView != null)
            mapView.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mapView != null)
            mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_back:
                this.onBackPressed();
                break;
            case R.id.iv_drag:
                // expanded itself is passed as the flag, so each tap flips the panel: true starts
                // the expand animation, false the collapse.
                animatePanel(expanded);
                break;
            case R.id.tv_query:
                String startTime = startTimeView.getText().toString();
                if(TextUtils.isEmpty(startTime)){
                    ToastUtil.showToast(getString(R.string.customtoast_slt_start_time));
                    return;
                }
                String endTime = endTimeView.getText().toString();
                if(TextUtils.isEmpty(endTime)){
                    ToastUtil.showToast(getString(R.string.customtoast_slt_end_time));
                    return;
                }

                // Plain string comparison orders the times correctly because both use the
                // fixed-width yyyy-MM-dd HH:mm:ss text, e.g. an hour of 09 sorts before 10 as
                // characters.
                if(startTime.compareTo(endTime) > 0){
                    ToastUtil.showToast(getString(R.string.customtoast_start_over_end));
                    return;
                }

                // A new thread is started on every tap. Each one shows the loading dialog and
                // posts its own result.
                // No user id extra: the own track, of the logged-in user.
                QueryThread queryThread = new QueryThread(TextUtils.isEmpty(userId) ? AppPreferences.getInstance().getString("KEY_STR_USERID") : userId, startTime, endTime);
                queryThread.start();

                break;
            case R.id.tv_start_time:
            case R.id.tv_end_time:
                try {
                    // One branch serves both time fields; isStart picks which TextView seeds the
                    // picker now and which one receives the picked time.
                    final boolean isStart = (view.getId() == R.id.tv_start_time);
                    final SimpleDateFormat yearFormat = DateUtil.getDateFormat("yyyy");
                    String year = yearFormat.format(new Date());
                    // The picker offers years from 100 before to 1 after the current year: a
                    // current year Y gives the range Y-100 to Y+1.
                    final int currentYear = Integer.valueOf(year);

                    String timeStr = isStart? startTimeView.getText().toString(): endTimeView.getText().toString();

                    SimpleDateFormat fullDateFormatter = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The field's text is parsed to seed the picker; if it does not match
                    // yyyy-MM-dd HH:mm:ss the ParseException is caught below and no picker is
                    // shown.
                    Date currentTime = fullDateFormatter.parse(timeStr);
                    TimePickerDialog timePickerDialog = new TimePickerDialog(PathActivity.this, currentYear - 100, currentYear + 1,
                            currentTime.getTime(), new TimePickerDialog.OnTimeSetListener(){
                        @Override
                        public void onTimeSet(String yearStr, String monthStr, String dayStr, String hourStr, String minuteStr, String secondStr) {
                            final TextView targetView = isStart? startTimeView: endTimeView;

                            // The chosen parts are joined back into date and time text in
                            // yyyy-MM-dd HH:mm:ss shape, which the query and the next picker
                            // opening parse again.
                            StringBuilder sb = new StringBuilder();
                            sb.append(yearStr);
                            sb.append("-");
                            sb.append(monthStr);
                            sb.append("-");
                            sb.append(dayStr);
                            String date = sb.toString();

                            sb = new StringBuilder();
                            sb.append(date);
                            sb.append(" ");
                            sb.append(hourStr);
                            sb.append(":");
                            sb.append(minuteStr);
                            sb.append(":");
                            sb.append(secondStr);

                            targetView.setText(sb.toString());
                        }
                    });
                    try {
                        if(timePickerDialog.dialog != null) {
                            timePickerDialog.dialog.getWindow();
                            timePickerDialog.dialog.show();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 面板展开收起动画
     * @param expandFlag true展开，false收起
     */
    private void animatePanel(boolean expandFlag){
        // Both animators are built once, on the first call, and reused for every later toggle.
        if(expandAnimator == null){
            int height = ScreenUtil.getScreenHeight();

            int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
            // Full height is the screen minus the status bar minus 50dp; e.g. a 1920 px screen
            // with a 72 px bar at density 3 gives 1920 - 72 - 150 = 1698 px.
            int maxLength = height - statusBarHeight - ScreenUtil.dpToPx(50f);

            // Expand grows the panel from 150dp to maxLength over 200 ms; the collapse animator
            // runs the same range backwards.
            expandAnimator = ValueAnimator.ofFloat(ScreenUtil.dpToPx(150f), maxLength);
            expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated value, truncated to int, into the panel's
                    // layout height and reapplies the params so the layout updates.
                    float value = (Float)valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = bottomPanel.getLayoutParams();
                    layoutParams.height = (int)value;
                    bottomPanel.setLayoutParams(layoutParams);
                }
            });
            expandAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ViewGroup.LayoutParams layoutParams = bottomPanel.getLayoutParams();
                    layoutParams.height = maxLength;
                    bottomPanel.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            expandAnimator.setDuration(200);

            collapseAnimator = ValueAnimator.ofFloat(maxLength, ScreenUtil.dpToPx(150f));
            collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (Float)valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = bottomPanel.getLayoutParams();
                    layoutParams.height = (int)value;
                    bottomPanel.setLayoutParams(layoutParams);
                }
            });
            collapseAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ViewGroup.LayoutParams layoutParams = bottomPanel.getLayoutParams();
                    // Collapse likewise pins the panel at exactly 150dp when it ends.
                    layoutParams.height = ScreenUtil.dpToPx(150f);
                    bottomPanel.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            collapseAnimator.setDuration(200);
        }

        // Each branch flips expanded before starting and does nothing if the panel is already in
        // the asked-for state; rows call animatePanel(false), which collapses only an open panel.
        if(expandFlag){
            if(expanded){
                expanded = false;
                expandAnimator.start();
            }
        }else{
            if(!expanded) {
                expanded = true;
                collapseAnimator.start();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is login and request 1 the member screen. Without a break, case 0 goes on into
        // case 1: after a successful login resultCode is RESULT_OK and the check passes; after a
        // declined login finish() is reached a second time there.
        switch (requestCode){
            case 0:
                if(resultCode == RESULT_OK){
                    if(CommonUtils.isFreeChannel()){
                        Intent i = new Intent(this, MemberActivity.class);
                        i.putExtra("source", MemberActivity.EntrySource.PathActiviy.name());
                        startActivityForResult(i, 1);
                    }
                }else{
                    finish();
                }

            case 1:
                if(resultCode != RESULT_OK){
                    finish();
                }
                break;
        }
    }

    /**
     * Turns the gap between two traces' traceTime values into text with the localized unit
     * strings. Lower units are printed even when zero: 3725 s gives 1 hour 2 min 5 sec, 45 s gives
     * only 45 sec.
     */
    private static String formatDuration(PathActivity requestActivity, Trace left, Trace right){
        String sec = requestActivity.getString(R.string.path_sec);
        String min = requestActivity.getString(R.string.path_min);
        String hour = requestActivity.getString(R.string.path_hour);
        String day = requestActivity.getString(R.string.path_day);

        // Each millisecond time is truncated to whole seconds before subtracting, so the result is
        // the right trace's seconds minus the left's.
        long differ = right.traceTime/1000 - left.traceTime/1000;

        String timeString;
        if(differ < 60){
            timeString = "" + differ + sec;
        }else if(differ < 60*60){
            int minute = (int)(differ/60);
            int second = (int)(differ%60);
            timeString = "" + minute + min + second + sec;
        }else if(differ < 60*60*24){
            int hours = (int)(differ/60/60);
            int minuteLength = (int)(differ - hours*60*60);
            int minute = minuteLength/60;
            int second = minuteLength%60;
            timeString = "" + hours + hour + minute + min + second + sec;
        }else{
            // Over a day, each remainder is peeled off in turn: 90061 s gives days 1, hourLength
            // 3661, hours 1, minuteLength 61, minutes 1, seconds 1.
            int days = (int)(differ/60/60/24);
            int hourLength = (int)(differ - days*60*60*24);
            int hours = hourLength/60/60;
            int minuteLength = hourLength - hours*60*60;
            int minutes = minuteLength/60;
            int seconds = minuteLength - minutes*60;

            timeString = "" + days + day + hours + hour + minutes + min + seconds + sec;
        }
        return timeString;
    }

    /**
     * Runs one trace query for a fixed user and time range. The constructor runs on the caller's
     * thread, the main thread when started from onClick, which is where the loading dialog is
     * shown. run() does the request and list processing on the worker thread and ends by sending
     * one message to uiHandler, whose handling dismisses the dialog.
     */
    final class QueryThread extends Thread{
        private String userId;
        private String startTime;
        private String endTime;

        public QueryThread(String userId, String startTime, String endTime) {
            this.userId = userId;
            this.startTime = startTime;
            this.endTime = endTime;

            loadingDialog.show();
        }

        @Override
        public void run() {
            // The message is taken up front so the success and LocException paths fill the same
            // object before the single sendMessage at the end.
            Message msg = uiHandler.obtainMessage();
            long beginTime;
            long finishTime;
            try {
                try {
                    SimpleDateFormat format = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date startDate = format.parse(startTime);
                    Date endDate = format.parse(endTime);

                    beginTime = startDate.getTime();
                    finishTime = endDate.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();

                    LocateApi.getInstance();
                    String errorMsg = LocateApi.getErrorMessage(e, "");
                    throw new LocException(errorMsg);
                }

                // The history request runs here, off the main thread, with both bounds as
                // millisecond times.
                List<Trace> traces = LocateApi.getInstance().getTraceHistory(userId, beginTime, finishTime);

                // Sorting uses Trace's own ordering; both loops below depend on neighbours in this
                // sorted order.
                Collections.sort(traces);

                List<LatLng> points = new ArrayList<>();
                List<Trace> specialPints = new ArrayList<>();

                //标记一下，跟前面一个点时间间隔是一分钟以内跟一分钟以上
                for(int i = traces.size() - 1; i >= 0; i--){
                    Trace trace = traces.get(i);
                    Trace nextTrace = (i >= 1)? traces.get(i-1): null;

                    if(nextTrace != null){
                        long distance = nextTrace.traceTime - trace.traceTime;
                        trace.sourceType = distance > 1*60*1000? Trace.Mode.MODE_TWO: Trace.Mode.MODE_ONE;
                    }
                }

                // The trace most recently added to the output; later traces at the same
                // coordinates extend its stay instead of adding a point.
                Trace lastKeptTrace = null;
                // This walk also runs from the last index down, so preTrace is the element visited
                // just before. The first visited element has no preTrace and is always kept, which
                // sets lastKeptTrace before the merge test reads it.
                for(int i = traces.size() - 1; i >= 0; i--){
                    Trace trace = traces.get(i);
                    Trace preTrace = (i >= 0 && i <= traces.size() - 2)? traces.get(i + 1): null;
                    int mode = trace.sourceType;

                    //与上一个保留点经纬度一致则合并到该点，并记录停留时长
                    if(preTrace != null && preTrace.sourceType != Trace.Mode.MODE_TWO
                            && trace.lat == lastKeptTrace.lat && trace.lon == lastKeptTrace.lon){
                        // A merge happens when the previously visited element is not MODE_TWO and
                        // this trace's lat and lon equal lastKeptTrace's exactly. The kept trace's
                        // provider then holds the formatted time from it to this trace, replacing
                        // any earlier value, so a run of equal coordinates ends with the span to
                        // its last member.
                        Trace leftTrace = lastKeptTrace;
                        Trace rightTrace = trace;
                        leftTrace.provider = formatDuration(PathActivity.this, leftTrace, rightTrace);

                        // A merged MODE_TWO trace passes that mode to the kept one, so the kept
                        // point is later coloured grey.
                        if(mode == Trace.Mode.MODE_TWO){
                            leftTrace.sourceType = Trace.Mode.MODE_TWO;
                        }
                    }else{
                        // Kept traces are appended to points but inserted at the front of
                        // specialPints, so the two lists run in opposite orders: sorted [A, B, C]
                        // gives points [C, B, A] and specialPints [A, B, C].
                        points.add(new LatLng(trace.lat, trace.lon));
                        specialPints.add(0, trace);
                        lastKeptTrace = trace;
                    }
                }

                final List<LatLng> linePoints = points;

                // colors is filled in the order of points, not of specialPints: index = size - 1 -
                // i reverses the list, so with specialPints [A, B, C], colors[0] belongs to C,
                // which is points[0].
                final int[] colorIndexes = new int[specialPints.size()];
                final int[] colors = new int[specialPints.size()];
                if (specialPints.size() > 0) {
                    for (int i = specialPints.size() - 1; i >= 0; i--) {
                        Trace t = specialPints.get(i);
                        int index = specialPints.size() - 1 - i;
                        // Grey marks kept points tagged MODE_TWO by the loops above; every other
                        // kept point is blue.
                        if (t.sourceType == Trace.Mode.MODE_TWO) {
                            colors[index] = 0xFF999999;
                        } else {
                            colors[index] = 0xFF0066CC;
                        }

                        // point color index, start with 0 (actual color index is colorIndexes[index])
                        colorIndexes[index] = index;

                    }
                }

                // Map and view changes are posted to the main thread; this runnable is queued
                // there ahead of the result message sent at the end of run().
                PathActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The previous query's line is removed first so only one route is on the
                        // map.
                        if (routeLine != null) {
                            routeLine.remove();
                            routeLine = null;
                        }

                        // The camera centres on points[0], the highest-index kept trace of the
                        // sorted list; an empty result leaves the camera and the mask as they
                        // were.
                        if(linePoints.size() > 0){
                            LatLng locationLatLng = linePoints.get(0);
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(locationLatLng);
                            map.moveCamera(cameraUpdate);

                            if(maskView.getVisibility() != View.GONE) {
                                maskView.setVisibility(View.GONE);
                            }
                        }

                        // Each point takes its own colour through colors and colorIndexes; arrows
                        // from the top_arrow.png asset show the line's direction.
                        PolylineOptions options = new PolylineOptions().addAll(linePoints).lineCap(true)
                                .colors(colors, colorIndexes).width(15).arrow(true).arrowSpacing(30).arrowTexture(
                                        BitmapDescriptorFactory.fromAsset("top_arrow.png"));
                        routeLine = map.addPolyline(options);
                    }
                });

                // On success the kept traces, in specialPints order, become the rows
                // HistoryAdapter shows.
                msg.what = MSG_WHAT_QUERY_SUCC;
                msg.obj = specialPints;
            } catch (LocException e) {
                e.printStackTrace();
                msg.what = MSG_WHAT_QUERY_FAIL;
                msg.obj = e.getMessage();
            }
            uiHandler.sendMessage(msg);
        }
    }

    /*
    * UI线程的Handler
    */
    static final class UiHandler extends Handler{
        /**
         * Holds the activity weakly so a pending message does not keep a closed activity in
         * memory; messages are dropped once UiUtils reports the activity unavailable.
         */
        private WeakReference<PathActivity> activityRef;

        public UiHandler(PathActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PathActivity activity = activityRef.get();
            if(UiUtils.isActivityUnavailable(activity)){
                return;
            }

            switch (msg.what){
                case MSG_WHAT_QUERY_FAIL:
                    // Failure: the loading dialog is dismissed and the error text from msg.obj is
                    // shown in a warning dialog with one button.
                    activity.loadingDialog.dismiss();
                    String errorMsg = (String)msg.obj;
                    WarningDialog warningDialog = new WarningDialog(activity, "", errorMsg, activity.getString(R.string.warning_i_know), "");
                    warningDialog.show();
                    break;
                case MSG_WHAT_QUERY_SUCC:{
                    activity.loadingDialog.dismiss();
                    List<Trace> traces = (List<Trace>) msg.obj;
                    // pathPoints is cleared before refilling, so an empty or null result leaves no
                    // trace rows, hides the panel and shows the no-trace toast.
                    activity.pathPoints.clear();
                    if(traces != null && traces.size() > 0){
                        activity.pathPoints.addAll(traces);
                        activity.bottomPanel.setVisibility(View.VISIBLE);
                    }else{
                        activity.bottomPanel.setVisibility(View.GONE);
                        ToastUtil.showToast(activity.getString(R.string.customtoast_no_trace_hint));
                    }

                    // The adapter already exists when onCreate had a current location; otherwise
                    // it is created here on the first successful query.
                    if(activity.historyAdapter == null){
                        activity.historyAdapter = activity.new HistoryAdapter();
                        activity.recyclerView.setAdapter(activity.historyAdapter);
                    }else{
                        activity.historyAdapter.notifyDataSetChanged();
                    }

                    // The list is scrolled back to the top so the new result starts at row 0.
                    activity.recyclerView.scrollToPosition(0);

                    break;
                }
            }
        }
    }

    public final class DividerDecoration extends RecyclerView.ItemDecoration {
        /**
         * Divider stroke width in pixels, also used as the bottom offset reserved under each item.
         */
        private int lineWidth = 1;

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            int childCount = parent.getChildCount();
            // A new Paint is built on every draw pass; #11000000 is black at low alpha, drawn
            // along each visible row's bottom edge, inset 30dp on both sides.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#11000000"));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);

            for (int i = 0; i < childCount; i++) {
                View view = parent.getChildAt(i);
                int left = view.getLeft() + ScreenUtil.dpToPx(30f);
                int right = view.getRight() - ScreenUtil.dpToPx(30f);
                final float top = view.getBottom();
                c.drawLine(left, top, right, top, paint);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets a 1 px bottom offset except the last one, which gets 10dp more. With
            // 5 items the last index is 4, so position 4 gets 1 px plus 10dp; a single item is
            // both first and last and gets only 1 px because of the position == 0 clause.
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount() - 1;
            if (position == 0 || position != itemCount) {
                outRect.set(0, 0, 0, lineWidth);
            } else {
                outRect.set(0, 0, 0, lineWidth + ScreenUtil.dpToPx(10f));
            }
        }
    }

    final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Adapter position of the highlighted row, counting the current-location row when it
         * exists; -1 means none.
         */
        int selectedPos = -1;

        private static final int TYPE_CURRENT = 0;
        private static final int TYPE_HISTORY = 1;

        @Override
        public int getItemViewType(int position) {
            // Row 0 is the current-location row only when the same present-location test as
            // onCreate passes; every other row is a trace.
            return (!TextUtils.isEmpty(loc) && lat >= 0 && lon >= 0)? (position == 0? TYPE_CURRENT: TYPE_HISTORY): TYPE_HISTORY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType){
                case TYPE_CURRENT:{
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_path_current, parent, false);
                    CurrentHolder currentHolder = new CurrentHolder(view);
                    holder = currentHolder;

                    currentHolder.locView.setText("");
                    currentHolder.timeView.setText("");

                    boolean isSmallScreen = ScreenUtil.isSmallScreen();
                    currentHolder.currentPosView.setTextSize(isSmallScreen? 13: 14);
                    currentHolder.locView.setTextSize(isSmallScreen? 13: 14);
                    currentHolder.timeView.setTextSize(isSmallScreen? 12: 13);

                    break;
                }
                case TYPE_HISTORY:
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_path_his, parent, false);
                    HistoryHolder historyHolder = new HistoryHolder(view);
                    holder = historyHolder;

                    historyHolder.locView.setText("");
                    historyHolder.timeView.setText("");
                    historyHolder.stayView.setText("");

                    ColorStateList timeColorStateList = BitmapUtils.createColorStateList(0xFF000000, 0x22000000, android.R.attr.state_pressed);
                    historyHolder.stayView.setTextColor(timeColorStateList);

                    boolean isSmallScreen = ScreenUtil.isSmallScreen();
                    historyHolder.posView.setTextSize(isSmallScreen? 13: 14);
                    historyHolder.locView.setTextSize(isSmallScreen? 13: 14);
                    historyHolder.timeView.setTextSize(isSmallScreen? 12: 13);
                    historyHolder.stayView.setTextSize(isSmallScreen? 12: 13);

                    break;
                }
            }

            // Every row gets a white background that turns 0xF2F2F2F2 when selected; setSelected
            // in onBindViewHolder drives the switch.
            StateListDrawable stateListDrawable = BitmapUtils.createRoundRectStateDrawable(0xFFFFFFFF, 0xF2F2F2F2,
                    null, android.R.attr.state_selected);
            UiUtils.setViewBackground(holder.itemView, stateListDrawable);

            return holder;
        }

        @Override
        public int getItemCount() {
            // Trace count plus one for the current row when present, e.g. 3 traces with a current
            // location give 4 rows.
            return pathPoints.size() + ((!TextUtils.isEmpty(loc) && lat >= 0 && lon >= 0)? 1: 0);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (getItemViewType(position)){
                case TYPE_CURRENT:
                    CurrentHolder currentHolder = (CurrentHolder)viewHolder;
                    currentHolder.locView.setText(loc);
                    // The current row shows the time it was bound, not when the location was
                    // taken.
                    final SimpleDateFormat fullDateFormat = DateUtil.getDateFormatCompat("yyyy-MM-dd HH:mm:ss");
                    final String currentTimeStr = fullDateFormat.format(new Date());
                    currentHolder.timeView.setText(getString(R.string.path_loc_time, currentTimeStr));

                    currentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LatLng location = new LatLng(lat, lon);
                            // The marker is added on the first tap from any row and only
                            // repositioned afterwards.
                            if(locationMarker == null) {
                                locationMarker = map.addMarker(new MarkerOptions().position(location).icon(
                                        BitmapDescriptorFactory.fromResource(R.mipmap.map_current_loc)).anchor(0.5f, 1));
                            }else{
                                locationMarker.setPosition(location);
                            }
                            CameraUpdate cp = CameraUpdateFactory.newLatLng(location);
                            map.moveCamera(cp);

                            // An open panel is collapsed so the marked point on the map can be
                            // seen.
                            animatePanel(false);

                            // Both the new and the old rows are refreshed so the highlight moves;
                            // the old position is used only while it still falls inside the item
                            // count.
                            int lastSelectedPos = selectedPos;
                            selectedPos = 0;

                            getPathActivity().historyAdapter.notifyItemChanged(selectedPos);
                            if(lastSelectedPos >= 0 && lastSelectedPos < getItemCount()){
                                historyAdapter.notifyItemChanged(lastSelectedPos);
                            }
                        }
                    });

                    currentHolder.itemView.setSelected(position == selectedPos);
                    break;
                case TYPE_HISTORY:
                    // Shifts past the current-location row when it exists, e.g. position 3 reads
                    // pathPoints[2].
                    int index = (!TextUtils.isEmpty(loc) && lat >= 0 && lon >= 0)? position -1: position;
                    final Trace trace = pathPoints.get(index);
                    HistoryHolder holder = (HistoryHolder)viewHolder;
                    holder.locView.setText(trace.locationDesc);
                    String timeString = trace.getFormattedTime();
                    holder.timeView.setText(timeString);
                    String stayString = trace.provider == null? "": trace.provider;
                    if(!TextUtils.isEmpty(stayString)) {
                        holder.stayView.setText(getString(R.string.path_stay_time) + ": " + stayString);
                    }else{
                        holder.stayView.setText("");
                    }

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is looked up from the clicked view at tap time; if the
                            // view has none the result is -1, index stays below 0 and the tap is
                            // ignored.
                            int cur = recyclerView.getChildAdapterPosition(view); //当前选中的
                            int index = (getItemViewType(0) == TYPE_CURRENT)? cur - 1: cur;

                            if(index >= 0){
                                Trace trace = pathPoints.get(index);

                                LatLng location = new LatLng(trace.lat, trace.lon);
                                if(locationMarker == null) {
                                    locationMarker = map.addMarker(new MarkerOptions().position(location).icon(
                                            BitmapDescriptorFactory.fromResource(R.mipmap.map_current_loc)).anchor(0.5f, 1));
                                }else{
                                    locationMarker.setPosition(location);
                                }

                                CameraUpdate cp = CameraUpdateFactory.newLatLng(location);
                                map.moveCamera(cp);

                                animatePanel(false);

                                int lastSelectedPos = selectedPos;
                                // selectedPos keeps the adapter position, not the trace index, so
                                // it matches the position == selectedPos test in onBindViewHolder.
                                selectedPos = cur;

                                getPathActivity().historyAdapter.notifyItemChanged(selectedPos);
                                if(lastSelectedPos >= 0 && lastSelectedPos < getItemCount()){
                                    historyAdapter.notifyItemChanged(lastSelectedPos);
                                }
                            }
                        }
                    });

                    holder.itemView.setSelected(position == selectedPos);
                    break;
            }
        }

        /**
         * Returns the outer activity; the historyAdapter reached through it is the same field used
         * directly in the click handlers.
         */
        final PathActivity getPathActivity() {
            return PathActivity.this;
        }

        final class CurrentHolder extends RecyclerView.ViewHolder{
            private TextView currentPosView;
            private TextView locView;
            private TextView timeView;

            /**
             * Child views are looked up once per holder and reused on every bind.
             */
            private CurrentHolder(View itemView) {
                super(itemView);
                currentPosView = (TextView) itemView.findViewById(R.id.tv_current_pos);
                locView = (TextView) itemView.findViewById(R.id.tv_loc);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
            }
        }

        final class HistoryHolder extends RecyclerView.ViewHolder{
            private TextView posView;
            private TextView locView;
            private TextView timeView;
            private TextView stayView;

            /**
             * The history row's views are also looked up once; stayView shows the stay text that
             * the merge loop wrote into provider.
             */
            private HistoryHolder(View itemView) {
                super(itemView);
                posView = (TextView) itemView.findViewById(R.id.tv_his_pos);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                locView = (TextView) itemView.findViewById(R.id.tv_loc);
                stayView = (TextView) itemView.findViewById(R.id.tv_stay);
            }
        }
    }
}
