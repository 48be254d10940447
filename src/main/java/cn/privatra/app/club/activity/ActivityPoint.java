/*
 * Shows the user's points balance on a spinning circle, with a number that counts up to it.
 * onCreate reads the starting value passed through redirectToActivity and sizes the circle and
 * icons from the screen width. It plays the count-up after 300 ms, then posts to the points
 * endpoint. A successful reply replaces mPoint, toggles the earn-points entry and replays the
 * count from the number currently shown. The two animators are created once and reused, so each
 * replay cancels a running animation before restarting it.
 */
package cn.privatra.app.club.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

/** 积分页 */
public class ActivityPoint extends BaseActivity implements View.OnClickListener {
    /** 启动该Activity的Intent参数 - 积分 */
    private static final String INTENT_POINT = "intent_point";

    private Activity mActivity;
    /** 请求队列 */
    private RequestQueue mQueue;// 请求队列

    /**
     * Target the counter animates toward; starts as the intent extra (0 if absent) and is
     * overwritten by a successful server reply.
     */
    private int mPoint;

    private View ivBack;
    private ImageView ivCircle;
    private TextView tvPoint;

    private View layPointRecord;
    private View ivPointRecord;
    private View layGetPoint;
    private View ivGetPoint;

    /** 数字变化的动画 */
    private ValueAnimator mCircleAnimator;
    /** 消失的动画 */
    private ObjectAnimator mAlphaAnimator;

    /**
     * 跳转到该 Activity 的唯一方式
     * @param context 上下文
     */
    public static void redirectToActivity(Context context, int point) {
        Intent intent = new Intent(context, ActivityPoint.class);
        intent.putExtra(INTENT_POINT, point);
        // NEW_TASK lets callers start this screen from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue created in initVariable, which this screen owns.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mPoint = getIntent().getIntExtra(INTENT_POINT, 0);
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        ivCircle = (ImageView) findViewById(R.id.iv_point_circle);
        tvPoint = (TextView) findViewById(R.id.tv_point_point);

        layPointRecord = findViewById(R.id.lay_point_point_record);
        ivPointRecord = findViewById(R.id.iv_point_point_record);
        layGetPoint = findViewById(R.id.lay_point_get_point);
        ivGetPoint = findViewById(R.id.iv_point_get_point);

        // Circle is 70% and each icon 26% of the screen width, all square; a 1000 px wide screen
        // gives about a 700 px circle and 260 px icons.
        int screenWidth = ScreenUtils.getScreenWidth(mActivity);
        View layCircle = findViewById(R.id.lay_point_circle);
        layCircle.getLayoutParams().width = (int) (screenWidth * 0.7);
        layCircle.getLayoutParams().height = (int) (screenWidth * 0.7);
        ivPointRecord.getLayoutParams().width = (int) (screenWidth * 0.26);
        ivPointRecord.getLayoutParams().height = (int) (screenWidth * 0.26);
        ivGetPoint.getLayoutParams().width = (int) (screenWidth * 0.26);
        ivGetPoint.getLayoutParams().height = (int) (screenWidth * 0.26);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvPoint.setOnClickListener(this);
        ivPointRecord.setOnClickListener(this);
        ivGetPoint.setOnClickListener(this);
    }

    private void bindData() {
        // First count runs from the label's current text to the intent value after 300 ms; the
        // server reply, when it comes, restarts it with no delay.
        changePoint(300);
        getDataFromServer();
    }

    /** 设置积分，同时合理的设置积分字号 */
    private void changePoint(long delay) {
        // Font shrinks as the digit count grows so the number fits the circle: 123456 has 6 digits
        // and gets 58.333 sp, while four digits or fewer get 70.
        int length = String.valueOf(mPoint).length();
        if (length > 7) {
            tvPoint.setTextSize(43.75f);
        } else if (length == 7) {
            tvPoint.setTextSize(50);
        } else if (length == 6) {
            tvPoint.setTextSize(58.333f);
        } else {
            tvPoint.setTextSize(70);
        }
        startAnimation(delay);
    }

    /**
     * 获取数据接口
     */
    private void getDataFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/points/index", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The record entry is revealed only once the request finishes, on success and on
                // error alike.
                layPointRecord.setVisibility(View.VISIBLE);
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // cn 0 marks success; any other code leaves the intent's points and the
                    // earn-points entry as they are.
                    if (base.cn == 0) {//成功
                        mPoint = JsonParserBase.getInt(base.data, "points");
                        // isShowGetPoints equal to 1 shows the earn-points entry; any other value
                        // hides it.
                        layGetPoint.setVisibility(JsonParserBase.getInt(base.data, "isShowGetPoints") == 1 ? View.VISIBLE : View.GONE);
                        // No delay: the count continues from whatever number the first animation
                        // has reached, because startAnimation reads the label.
                        changePoint(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                layPointRecord.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 启动动画效果 */
    private void startAnimation(long startDelayTime) {
        if (mCircleAnimator == null) {
            // Built once: runs from 0 to 1 over 1600 ms, eased at both ends, and that fraction
            // drives both the counter and the rotation.
            mCircleAnimator = new ValueAnimator().setDuration(1600);
            mCircleAnimator.setFloatValues(0f, 1f);
            mCircleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        if (mCircleAnimator.isRunning()) {// 如果正在执行，那么取消
            mCircleAnimator.cancel();
        }

        final int duration = 2000;
        // The start value comes from the label, so a replay or a server update counts from the
        // number on screen rather than from zero.
        final int startPoint = Integer.parseInt(tvPoint.getText().toString());

        mCircleAnimator.setStartDelay(startDelayTime);
        // Removing old listeners leaves only the one bound to this call's startPoint; otherwise
        // earlier listeners would keep writing their own values.
        mCircleAnimator.removeAllUpdateListeners();
        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // Linear step by the eased fraction: counting from 0 toward 500, fraction 0.5
                // shows 250.
                tvPoint.setText(String.valueOf((int) (startPoint + (mPoint - startPoint) * fraction)));
                // Fraction 1 gives 720 degrees, two full turns.
                ivCircle.setRotation(360 * fraction * 2);
            }
        });
        mCircleAnimator.start();

        // =========================== 消失的动画 ===========================
        if (mAlphaAnimator == null) {
            // The fade lasts duration / 5 = 400 ms.
            mAlphaAnimator = ObjectAnimator.ofFloat(ivCircle, "alpha", 1f, 0f).setDuration(duration / 5);
        }
        if (mAlphaAnimator.isRunning()) {
            mAlphaAnimator.cancel();
        }
        // Full opacity is restored first so a replay starts visible even after an earlier fade.
        ivCircle.setAlpha(1f);
        // The fade starts 1200 ms after the start delay; with the first 300 ms delay it runs from
        // 1500 to 1900 ms, ending as the 1600 ms spin ends.
        mAlphaAnimator.setStartDelay(startDelayTime + duration * 3 / 5);
        mAlphaAnimator.start();
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            this.finish();
        } else if (v == tvPoint) {
            startAnimation(0);
        } else if (v == ivPointRecord) {
            ActivityPointRecord.redirectToActivity(mActivity);
        } else if (v == ivGetPoint) {
            ActivityPointGetPoint.redirectToActivity(mActivity);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations removes the closing transition.
        mActivity.overridePendingTransition(0, 0);
    }
}
