/*
 * Full-screen ad shown during start-up, counting down from five seconds before opening the login
 * or home page named in the launching intent. A TimerTask polls every 100 ms off the main thread
 * and, for each whole second that has passed, posts a tick to mHandler. The handler lowers
 * mTimerCount, updates the skip label and, at zero, queues the move to the next page. Tapping skip
 * jumps ahead at once, and tapping the image when the ad has a url opens the next page followed by
 * a web page for that url. Every page change goes through mHandler, which stops the timer task and
 * finishes the activity.
 */
package cn.privatra.app.entry.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.model.ItemEntryAd;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityEntryAd extends BaseActivity implements View.OnClickListener {

    private Activity mActivity;

    private ItemEntryAd mItem;
    /**
     * Which page follows the ad; it is read from the intent extra in initVariable and stays fixed
     * for the life of the activity.
     */
    private NextPage mNextPage;

    private ImageView ivAd;
    private View layBottom;
    private View laySkip;
    private TextView tvSkip;

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Start of the second currently being measured; the timer task moves it forward in steps of
     * 1000 instead of resetting it to the current time.
     */
    private long mLastTimerTimeMillis;
    private final int MSG_GO_TO_NEXT = 1001;
    private final int MSG_OPEN_WEB_PAGE = 1002;
    private final int MSG_TIMER_COUNT_CHANGE = 1003;
    /**
     * Seconds left on the countdown, which is also the number shown on the skip label.
     */
    private int mTimerCount = 5;

    private static final String INTENT_NEXT_PAGE = "intent_next_page";
    private static final String INTENT_ITEM = "intent_item";

    /**
     * Passed through the intent as a Serializable extra, which enums support, and read back with
     * getSerializableExtra.
     */
    private enum NextPage {
        Login, Home
    }

    /**
     * The two redirect methods differ only in the NextPage value placed in the intent.
     */
    public static void redirectToActivityLogin(Context context, ItemEntryAd item) {
        Intent intent = new Intent(context, ActivityEntryAd.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_NEXT_PAGE, NextPage.Login);
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    public static void redirectToActivityHome(Context context, ItemEntryAd item) {
        Intent intent = new Intent(context, ActivityEntryAd.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_NEXT_PAGE, NextPage.Home);
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    /**
     * Empty, so the back key cannot leave the ad; skip is the only way out before the countdown
     * ends.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies a fade to the opening transition; finish applies the same fade on close.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_entry_ad);
        ScreenUtils.setFullScreen(this);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;

        mNextPage = (NextPage) getIntent().getSerializableExtra(INTENT_NEXT_PAGE);
        mItem = (ItemEntryAd) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        ivAd = (ImageView) findViewById(R.id.iv_entry_ad);
        layBottom = findViewById(R.id.lay_entry_ad_bottom);
        laySkip = findViewById(R.id.lay_entry_ad_skip);
        tvSkip = (TextView) findViewById(R.id.tv_entry_ad_skip_time);
    }

    private void initListener() {
        laySkip.setOnClickListener(this);
        ivAd.setOnClickListener(this);
    }

    private void bindData() {
        // The bottom area is sized from the screen width, for example 1080 / 4 = 270 pixels. It is
        // set in onCreate, before the first layout pass, so it takes effect without a new layout
        // request.
        layBottom.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) / 4;
        ImageUtils.loadImage(mActivity, mItem.img, ivAd, 0);
        tvSkip.setText(String.valueOf(mTimerCount));

        startTimer();
    }

    private void startTimer() {
        mLastTimerTimeMillis = System.currentTimeMillis();

        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Adding 1000 instead of taking the current time keeps ticks on whole seconds from
                // the start, so small delays in the 100 ms polling do not add up. Example:
                // starting at t, the poll at t+1000 is not past the limit, the poll near t+1100
                // posts a tick and moves the mark to t+1000, and the next tick comes near t+2100.
                if (System.currentTimeMillis() - mLastTimerTimeMillis > 1000) {
                    mLastTimerTimeMillis += 1000;
                    mHandler.sendEmptyMessage(MSG_TIMER_COUNT_CHANGE);
                }
            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 100);
    }

    private void cancelTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER_COUNT_CHANGE:
                    mTimerCount--;
                    // Removing first keeps only one pending move even if extra ticks arrive. The
                    // label is clamped at 0 so it never shows a negative number.
                    if (mTimerCount <= 0) {
                        removeMessages(MSG_GO_TO_NEXT);
                        sendEmptyMessage(MSG_GO_TO_NEXT);
                    }
                    tvSkip.setText(String.valueOf(Math.max(mTimerCount, 0)));
                    break;

                case MSG_GO_TO_NEXT:
                // Skip, countdown end and image tap all share this path; cancelTimer stops further
                // ticks before the screen is left.
                case MSG_OPEN_WEB_PAGE:
                    cancelTimer();
                    if (mNextPage == NextPage.Login) {
                        ActivityEntryLogin.redirectToActivity(mActivity);
                    } else if (mNextPage == NextPage.Home) {
                        ActivityHome.redirectToActivity(mActivity);
                    }
                    // The web page is started after the next page.
                    if (msg.what == MSG_OPEN_WEB_PAGE) {
                        ActivityWeb.redirectToActivity(mActivity, mItem.url, null);
                    }
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Each view disables itself so repeated taps cannot queue another move. Pending ticks and
        // moves are removed so that only the new message is handled.
        if (v == laySkip) {
            laySkip.setEnabled(false);
            mHandler.removeMessages(MSG_TIMER_COUNT_CHANGE);
            mHandler.removeMessages(MSG_GO_TO_NEXT);
            mHandler.sendEmptyMessage(MSG_GO_TO_NEXT);
        } else if (v == ivAd && !TextUtils.isEmpty(mItem.url)) {
            ivAd.setEnabled(false);
            mHandler.removeMessages(MSG_TIMER_COUNT_CHANGE);
            mHandler.removeMessages(MSG_GO_TO_NEXT);
            mHandler.sendEmptyMessage(MSG_OPEN_WEB_PAGE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
