/*
 * Shows a step-count screen with a ranking of friends by today's steps. Once the permission
 * request runs its first callback, the activity starts and binds a step-counting service. On
 * connection it reads today's count and sums the stored daily totals into a cumulative figure,
 * which is shown in the list header. If the logged-in flag is set, a worker thread loads friends,
 * adds a self entry, sorts everyone by today's steps and posts the result to a handler that
 * refreshes the list. The fields totalSteps, currentSteps, rankList and stepBinder are written by
 * the connection and the handler, and read by the adapter and the thread.
 */
package com.obvetro.loc.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.Trace;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.step.StepFormatter;
import com.obvetro.loc.util.step.StepService;
import com.obvetro.loc.util.step.TodayStepData;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Delivers LoadRankThread results on the main thread: what 0 carries the sorted contact list,
     * and what 1 carries an error message.
     */
    private UiHandler handler;
    /**
     * Shown in the LoadRankThread constructor and dismissed in both UiHandler cases, so each
     * started load is paired with one dismissal when a message arrives.
     */
    private LoadingDialog progressDialog;

    private RecyclerView recyclerView;
    private TextView stepValueText;
    private RankAdapter rankAdapter;

    /**
     * Stays null until onServiceConnected runs, and is also read from the worker thread to build
     * the self entry.
     */
    private StepService.StepBinder stepBinder;
    private boolean stepBound;
    /**
     * totalSteps is the cumulative figure and currentSteps is today's count from the binder; the
     * header binding reads both.
     */
    private long totalSteps;
    private long currentSteps;

    /**
     * Backs every row after the header; adapter position n maps to index n - 1. It is replaced
     * only in UiHandler on the main thread.
     */
    private List<TrackedContact> rankList = new ArrayList<>();

    private ServiceConnection stepConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            stepBinder = (StepService.StepBinder) service;

            //累计步数 = 数据库中存贮的每天步数之和 + offset 步数 - 基准步数
            currentSteps = stepBinder.getCurrentSteps();
            stepValueText.setText(String.valueOf(currentSteps));

            // This local shadows the field and is copied into it once the sum is complete.
            // Example: stored days of 3000 and 4500, an offset of 200 and a base of 100 give 7600.
            long totalSteps = 0;
            // The database uses the service as its Context and is closed after the stored daily
            // rows are summed.
            MessageDatabase db = new MessageDatabase(stepBinder.getService());
            db.open();
            List<TodayStepData> steps = db.getAllSteps();
            for (int i = 0; i < steps.size(); i++) {
                totalSteps += steps.get(i).step;
            }
            totalSteps += StepService.getStepOffset();
            totalSteps -= StepService.getStepBase(stepBinder.getService());
            db.close();

            SportActivity.this.totalSteps = totalSteps;
            // Only position 0 is rebound, because the header is the only row that reads totalSteps
            // and currentSteps.
            rankAdapter.notifyItemChanged(0);

            // Without the logged-in flag no ranking is requested, so the list shows only the
            // header.
            if (AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")) {
                new LoadRankThread().start();
            }
        }

        // Nothing is reset here; stepBinder keeps its last reference until onDestroy clears it.
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport);

        handler = new UiHandler(this);
        progressDialog = new LoadingDialog(this);

        // Request code 0 links this call to case 0 in onActivityResult and
        // onRequestPermissionsResult. The first Runnable starts and binds the step service, and
        // the second is empty.
        PermissionHelper.requestPermissions(this, 0,
                null, new String[]{"android.permission.ACTIVITY_RECOGNITION"}, new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure of startForegroundService is swallowed, so the plain startService
                    // and bindService below still run.
                    Intent stepIntent = new Intent(SportActivity.this, StepService.class);
                    ContextCompat.startForegroundService(SportActivity.this, stepIntent);
                } catch (Exception ignored) {
                }

                Intent intent = new Intent(SportActivity.this, StepService.class);
                startService(intent);
                // The binding is made on the application context, so unbindService in onDestroy
                // must use that same context. stepBound records whether bindService returned true.
                stepBound = getApplicationContext().bindService(intent, stepConnection, Context.BIND_AUTO_CREATE);
            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });

        boolean hasNotch = ScreenUtil.hasNotch(this, 0xFFFFFF);
        ScreenUtil.setTransparentStatusBar(this, true);
        // On a notched screen the v_adjust spacer is sized to the status bar height, so content
        // starts below the transparent status bar.
        if (hasNotch) {
            View statusBarAdjust = this.findViewById(R.id.v_adjust);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(SportActivity.this);
            statusBarAdjust.getLayoutParams().height = statusBarHeight;
        }

        TextView titleText = (TextView) findViewById(R.id.tv_title);
        // The same mipmap is passed for both drawable states, so the close icon looks the same
        // whether pressed or not.
        StateListDrawable drawable = BitmapUtils.createStateDrawable(0, 0, R.mipmap.sport_close, R.mipmap.sport_close, android.R.attr.state_pressed);
        ImageView closeImg = (ImageView) findViewById(R.id.iv_close);
        closeImg.setImageDrawable(drawable);
        closeImg.setOnClickListener(this);
        CommonUtils.setBoldText(titleText);

        stepValueText = findViewById(R.id.tv_stepValue);
        TextView stepName = findViewById(R.id.tv_stepName);

        recyclerView = findViewById(R.id.rcv);
        StepDecoration itemDecoration = new StepDecoration();
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rankAdapter = new RankAdapter();
        recyclerView.setAdapter(rankAdapter);

        // setTextSize(float) takes scaled pixels, so these sizes follow the user's font scale.
        boolean isSmallScreen = ScreenUtil.isSmallScreen();
        stepValueText.setTextSize(isSmallScreen ? 28 : 30);
        stepName.setTextSize(isSmallScreen ? 10 : 12);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
        }
    }

    /**
     * Draws a divider under each attached child except the one at child index 0, inset 40dp on the
     * left and 15dp on the right. Child index 0 is the header only when the list is scrolled to
     * the top.
     */
    public final class StepDecoration extends RecyclerView.ItemDecoration {
        /**
         * Used both as the stroke width and as the bottom offset for middle rows, so each divider
         * drawn at a child's bottom falls in that reserved gap.
         */
        private int lineWidth = 1;

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(canvas, parent, state);
            final int childCount = parent.getChildCount();
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#11000000"));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final int left = child.getLeft() + ScreenUtil.dpToPx(40);
                final int right = child.getRight() - ScreenUtil.dpToPx(15);
                final float y = child.getBottom();
                canvas.drawLine(left, y, right, y, paint);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // A view being removed can report position -1; it matches neither the first nor the
            // last case and gets the middle-row offsets.
            int position = parent.getChildAdapterPosition(view);
            int count = parent.getAdapter().getItemCount();
            final int margin = ScreenUtil.dpToPx(20);
            // The header gets 20dp above and 8dp below, and the last rank row gets 15dp below.
            // When the list holds only the header, count - 1 is 0 and the header branch applies.
            if (position == 0) {
                outRect.set(margin, ScreenUtil.dpToPx(20), margin, ScreenUtil.dpToPx(8));
            } else if (position == count - 1) {
                outRect.set(margin, 0, margin, ScreenUtil.dpToPx(15));
            } else {
                outRect.set(margin, 0, margin, lineWidth);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stepBound is set when bindService succeeds, so the binding is released even if the
        // connection has not been delivered yet.
        if (stepBound) {
            stepBound = false;
            getApplicationContext().unbindService(stepConnection);
            stepBinder = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Hands request code 0 back to PermissionHelper so it can re-check the permissions
            // still pending.
            case 0:
                PermissionHelper.checkPendingPermissions(this, requestCode);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
            }
        }
    }

    /**
     * Position 0 is always the header (type 0); every other position is a rank row (type 1).
     */
    final class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_sport_head, parent, false);
                    HeadViewHolder iHolder = new HeadViewHolder(itemView);
                    holder = iHolder;

                    // Each of the three header tiles gets its own left-to-right gradient, built
                    // once per inflated header rather than on every bind.
                    GradientDrawable drawable = BitmapUtils.createGradientDrawable(new int[]{0xFFF24E1F, 0xFFF75833, 0xFFFD674A, 0xFFFF7663, 0xFFFF7D70}, new float[]{ScreenUtil.dpToPx(10)}, GradientDrawable.Orientation.LEFT_RIGHT);
                    UiUtils.setViewBackground(iHolder.stepLayout, drawable);
                    drawable = BitmapUtils.createGradientDrawable(new int[]{0xFF00C700, 0xFF00CC00, 0xFF00D700, 0xFF00E11D, 0xFF00E42E}, new float[]{ScreenUtil.dpToPx(10)}, GradientDrawable.Orientation.LEFT_RIGHT);
                    UiUtils.setViewBackground(iHolder.kmLayout, drawable);
                    drawable = BitmapUtils.createGradientDrawable(new int[]{0xFFF7AF00, 0xFFFCB300, 0xFFFFB700, 0xFFFFBC00, 0xFFFFBE00}, new float[]{ScreenUtil.dpToPx(10)}, GradientDrawable.Orientation.LEFT_RIGHT);
                    UiUtils.setViewBackground(iHolder.calorieLayout, drawable);
                    // Placeholder text, shown until onBindViewHolder overwrites it.
                    iHolder.totalStepValue.setText("0");
                    iHolder.totalKmValue.setText("0km");
                    iHolder.totalKmValue.setText("0kcal");

                    boolean isSmallScreen = ScreenUtil.isSmallScreen();
                    iHolder.totalStepName.setTextSize(isSmallScreen ? 11 : 13);
                    iHolder.totalStepValue.setTextSize(isSmallScreen ? 18 : 20);
                    iHolder.totalKmName.setTextSize(isSmallScreen ? 11 : 13);
                    iHolder.totalKmValue.setTextSize(isSmallScreen ? 16 : 18);
                    iHolder.totalCalorieName.setTextSize(isSmallScreen ? 11 : 13);
                    iHolder.totalCalorieValue.setTextSize(isSmallScreen ? 16 : 18);
                    iHolder.rankTitle.setTextSize(isSmallScreen ? 12 : 14);
                }
                break;
                case 1: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_sport_rank, parent, false);
                    RankViewHolder iHolder = new RankViewHolder(itemView);
                    boolean isSmallScreen = ScreenUtil.isSmallScreen();
                    iHolder.rankText.setTextSize(isSmallScreen ? 12 : 14);
                    iHolder.nameText.setTextSize(isSmallScreen ? 10 : 12);
                    holder = iHolder;
                }
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            // The extra item is the header, so the count is never zero, even when rankList is
            // empty.
            return rankList.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            int type = getItemViewType(position);
            switch (type) {
                case 0: {
                    HeadViewHolder iHolder = (HeadViewHolder) h;
                    // The step tile shows the cumulative total, while distance and calories are
                    // both derived from today's count through StepFormatter.
                    iHolder.totalStepValue.setText(String.valueOf(totalSteps));
                    String distance = StepFormatter.formatDistance(currentSteps);
                    String calorie = StepFormatter.formatCalories(currentSteps);
                    iHolder.totalKmValue.setText(distance + "km");
                    iHolder.totalCalorieValue.setText(calorie + "kcal");
                }
                break;
                case 1: {
                    // p is the rankList index, and the displayed rank is p + 1. For example,
                    // adapter position 3 gives p = 2 and rank "3".
                    int p = position - 1;
                    TrackedContact contact = rankList.get(p);
                    RankViewHolder iHolder = (RankViewHolder) h;
                    iHolder.rankText.setText(String.valueOf(p + 1));
                    String headUrl = contact.getHeadImgUrl();
                    // The image tag holds the URL requested for this holder. An empty URL sets the
                    // tag to "", so any load still pending for a recycled holder fails the
                    // callback's check and is dropped.
                    if (TextUtils.isEmpty(headUrl)) {
                        iHolder.headImg.setTag("");
                        iHolder.headImg.setVisibility(View.GONE);
                        iHolder.headLayout.setVisibility(View.VISIBLE);
                    } else {
                        String tag = (String) iHolder.headImg.getTag();
                        // Skips reloading when the holder is rebound with a URL it has already
                        // requested.
                        if (tag == null || !tag.equals(headUrl)) {
                            iHolder.headImg.setTag(headUrl);
                            ImageView headImg = iHolder.headImg;
                            RelativeLayout defaultLayout = iHolder.headLayout;
                            ImageLoader2.getInstance().loadBitmap(headUrl, new ImageLoader2.BitmapCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap, String savePath, String url) {
                                    String tag = (String) headImg.getTag();
                                    // The callback can arrive after the holder has been rebound to
                                    // another contact; the tag comparison drops such stale
                                    // bitmaps.
                                    if (!TextUtils.isEmpty(tag) && tag.equals(url)) {
                                        int bSize = ScreenUtil.dpToPx(40);
                                        // Scales to 40dp wide while keeping the aspect ratio. For
                                        // example, with 40dp = 120px, a 240x300 bitmap gives a
                                        // ratio of 0.5 and becomes 120x150 before toCircleBitmap.
                                        float ratio = bSize * 1.0f / bitmap.getWidth();
                                        bitmap = Bitmap.createScaledBitmap(bitmap, bSize, (int) (ratio * bitmap.getHeight()), false);
                                        bitmap = BitmapUtils.toCircleBitmap(bitmap);
                                        headImg.setImageBitmap(bitmap);
                                        defaultLayout.setVisibility(View.GONE);
                                        headImg.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onError() {
                                    defaultLayout.setVisibility(View.VISIBLE);
                                    headImg.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    iHolder.nameText.setText(contact.getDisplayName());
                    Trace trace = contact.trace;
                    // A contact without a trace shows 0 steps, the same value the sort comparator
                    // uses.
                    int step = 0;
                    if (trace != null) {
                        step = trace.todayMovingSteps;
                    }
                    iHolder.stepText.setText(String.valueOf(step));

                    // Rank 1 (p == 0) and rank 2 (p == 1) get their own colours, and every other
                    // rank is grey.
                    int bgColor = 0x88CFCFCF;
                    int circleColor = 0xFFCFCFCF;
                    if (p == 0) {
                        bgColor = 0x88FFCB00;
                        circleColor = 0xFFFFCB00;
                    } else if (p == 1) {
                        bgColor = 0x88DCA800;
                        circleColor = 0xFFDCA800;
                    }
                    GradientDrawable drawable = BitmapUtils.createOvalDrawable(bgColor);
                    UiUtils.setViewBackground(iHolder.rankLayout, drawable);
                    drawable = BitmapUtils.createOvalDrawable(circleColor);
                    UiUtils.setViewBackground(iHolder.rankCircle, drawable);
                    boolean isSmallScreen = ScreenUtil.isSmallScreen();
                    // Each branch sets size, colour and bold, because holders are recycled.
                    // Without the final branch, a holder reused from rank 1 or 2 would keep their
                    // styling.
                    if (p == 0) {
                        iHolder.stepText.setTextSize(isSmallScreen ? 22 : 20);
                        iHolder.stepText.setTextColor(0xFFFFCB00);
                        iHolder.stepText.getPaint().setFakeBoldText(true);
                    } else if (p == 1) {
                        iHolder.stepText.setTextSize(isSmallScreen ? 22 : 20);
                        iHolder.stepText.setTextColor(Color.BLACK);
                        iHolder.stepText.getPaint().setFakeBoldText(true);
                    } else {
                        iHolder.stepText.setTextSize(isSmallScreen ? 14 : 16);
                        iHolder.stepText.setTextColor(0xFF474747);
                        iHolder.stepText.getPaint().setFakeBoldText(false);
                    }
                }
            }
        }


        /**
         * Caches the header's tile layouts and text views so binding does not repeat findViewById.
         */
        final class HeadViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout stepLayout;
            private LinearLayout kmLayout;
            private LinearLayout calorieLayout;

            private TextView totalStepName;
            private TextView totalStepValue;
            private TextView totalKmName;
            private TextView totalKmValue;
            private TextView totalCalorieName;
            private TextView totalCalorieValue;
            private TextView rankTitle;

            private HeadViewHolder(View itemView) {
                super(itemView);
                this.stepLayout = itemView.findViewById(R.id.ll_step);
                this.kmLayout = itemView.findViewById(R.id.ll_km);
                this.calorieLayout = itemView.findViewById(R.id.ll_calorie);
                this.totalStepName = itemView.findViewById(R.id.tv_totalStepName);
                this.totalStepValue = itemView.findViewById(R.id.tv_totalStepValue);
                this.totalKmName = itemView.findViewById(R.id.tv_totalKmName);
                this.totalKmValue = itemView.findViewById(R.id.tv_totalKmValue);
                this.totalCalorieName = itemView.findViewById(R.id.tv_totalCalorieName);
                this.totalCalorieValue = itemView.findViewById(R.id.tv_totalCalorieValue);
                this.rankTitle = itemView.findViewById(R.id.tv_rank);
            }
        }

        /**
         * headLayout is the default avatar container, shown in place of headImg whenever no loaded
         * avatar is displayed.
         */
        final class RankViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rankLayout;
            private RelativeLayout headLayout;
            private View rankCircle;
            private ImageView defaultImg;
            private ImageView headImg;
            private TextView rankText;
            private TextView nameText;
            private TextView stepText;

            private RankViewHolder(View itemView) {
                super(itemView);
                this.rankLayout = itemView.findViewById(R.id.rl_rank);
                this.headLayout = itemView.findViewById(R.id.rl_head);
                this.rankCircle = itemView.findViewById(R.id.v_rank);
                this.defaultImg = itemView.findViewById(R.id.iv_default);
                this.headImg = itemView.findViewById(R.id.iv_headUrl);
                this.rankText = itemView.findViewById(R.id.tv_rank);
                this.nameText = itemView.findViewById(R.id.tv_name);
                this.stepText = itemView.findViewById(R.id.tv_step);
            }
        }
    }

    /**
     * The constructor runs on the thread that creates the thread object (the main thread in
     * onServiceConnected), so the dialog appears before any network work starts in run().
     */
    final class LoadRankThread extends Thread {
        public LoadRankThread() {
            progressDialog.show();
        }

        public void run() {
            // The message is obtained before the try block and filled in by exactly one branch:
            // what 0 with contacts, or what 1 with the error text.
            Message msg = handler.obtainMessage();
            try {
                List<String> errors = new ArrayList<>();
                List<TrackedContact> contacts = LocateApi.getInstance().loadFriends(errors);
                // Only the first reported error is raised, and it becomes the text of the warning
                // dialog.
                if (errors.size() > 0) {
                    throw new LocException(errors.get(0));
                }
                // A self entry is added only while the service is bound, with today's count taken
                // from the binder. Errors from loadAccount go into a throwaway list and are not
                // checked, so a failed lookup leaves the avatar URL unset.
                if (stepBinder != null) {
                    TrackedContact selfContact = new TrackedContact();
                    int todaySteps = stepBinder.getCurrentSteps();
                    Trace trace = new Trace();
                    selfContact.trace = trace;
                    trace.todayMovingSteps = todaySteps;
                    UserSession account = LocateApi.getInstance().loadAccount(new ArrayList<String>());
                    if (account != null) {
                        selfContact.headImgUrl = account.headImgUrl;
                    }
                    selfContact.nickName = MyApplication.getInstance().getString(R.string.map_myself);
                    contacts.add(selfContact);
                }
                // Sorts by today's steps in descending order, with a missing trace counting as 0.
                // For example, compare(5000, 8000) returns 3000, so the 8000-step contact comes
                // first.
                Collections.sort(contacts, new Comparator<TrackedContact>() {
                    @Override
                    public int compare(TrackedContact o1, TrackedContact o2) {
                        Trace trace1 = o1.trace;
                        int step1 = 0;
                        if (trace1 != null) {
                            step1 = trace1.todayMovingSteps;
                        }
                        Trace trace2 = o2.trace;
                        int step2 = 0;
                        if (trace2 != null) {
                            step2 = trace2.todayMovingSteps;
                        }
                        return step2 - step1;
                    }
                });
                msg.what = 0;
                msg.obj = contacts;
            } catch (LocException e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * reachable. The availability check drops messages that arrive after the activity has gone.
     */
    static final class UiHandler extends Handler {
        private WeakReference<SportActivity> activityRef;

        private UiHandler(SportActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SportActivity activity = activityRef.get();
            if (UiUtils.isActivityUnavailable(activity)) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    activity.progressDialog.dismiss();
                    List<TrackedContact> rankList = (List<TrackedContact>) msg.obj;
                    // The old list is cleared first, so a null or empty result leaves only the
                    // header visible.
                    activity.rankList.clear();
                    if (rankList != null && rankList.size() > 0) {
                        activity.rankList.addAll(rankList);
                    }
                    activity.rankAdapter.notifyDataSetChanged();
                }
                break;
                case 1: {
                    activity.progressDialog.dismiss();
                    // The error text from msg.obj is shown in a WarningDialog with an empty title.
                    String errorInfo = (String) msg.obj;
                    new WarningDialog(activity, "", errorInfo, activity.getString(R.string.warning_i_know), "").show();
                }
            }
        }
    }

}
