/*
 * Runs a circular-reveal cover over an Activity's decor view. fullActivity makes a builder that
 * holds the activity, the trigger view and a colour or drawable resource, and go runs the whole
 * sequence. A full-size ImageView cover is added invisible, and the reveal starts in a post so
 * that the cover has been laid out. When the reveal ends, the listener is called; after
 * DURATION_KEEP the cover fades out and is removed from the decor view.
 * ViewAnimationUtils.createCircularReveal needs API 21 or later.
 */
package cn.privatra.app.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 水波纹转场动画: 从触发的View中心向外扩散一个圆, 铺满整个Activity后回调,
 * 一般在回调里打开下一个页面; 之后覆盖层会淡出并移除。
 * 用法: RippleAnim.fullActivity(activity, view).colorOrImageRes(R.color.xxx).go(listener);
 */
public class RippleAnim {
    // 扩散时长
    private static final long DURATION_RIPPLE = 500;
    // 回调之后覆盖层保留的时长(等下一个页面盖上来)
    private static final long DURATION_KEEP = 1000;
    // 覆盖层淡出时长
    private static final long DURATION_FADE_OUT = 300;

    /**
     * 动画结束监听
     */
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * 铺满整个Activity的扩散动画
     *
     * @param activity    所在Activity
     * @param triggerView 扩散的起点(取其中心)
     */
    public static FullActivityBuilder fullActivity(Activity activity, View triggerView) {
        return new FullActivityBuilder(activity, triggerView);
    }

    public static class FullActivityBuilder {
        private Activity mActivity;
        private View mTriggerView;
        /**
         * Used when colorOrImageRes is not called, so the cover is white.
         */
        private int mColorOrImageRes = android.R.color.white;

        private FullActivityBuilder(Activity activity, View triggerView) {
            mActivity = activity;
            mTriggerView = triggerView;
        }

        /**
         * 铺满时的颜色或图片资源(R.color.x 或 R.drawable.x)
         */
        public FullActivityBuilder colorOrImageRes(int colorOrImageRes) {
            mColorOrImageRes = colorOrImageRes;
            return this;
        }

        /**
         * 开始动画
         */
        public void go(final OnAnimationEndListener listener) {
            final ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
            // 页面还没显示出来(没有尺寸)时不做动画, 直接回调
            if (mActivity.isFinishing() || mTriggerView.getWidth() == 0 || decorView.getWidth() == 0
                    || mTriggerView.getWindowToken() == null) {
                // The listener is optional here and in the reveal callback.
                if (listener != null) listener.onAnimationEnd();
                return;
            }

            int[] triggerLocation = new int[2];
            mTriggerView.getLocationInWindow(triggerLocation);
            int[] decorLocation = new int[2];
            decorView.getLocationInWindow(decorLocation);
            // The centre is in decor-view coordinates. For example, a trigger at (100, 200) that
            // is 80x40, in a decor view at (0, 0), gives (140, 220).
            final int centerX = triggerLocation[0] - decorLocation[0] + mTriggerView.getWidth() / 2;
            final int centerY = triggerLocation[1] - decorLocation[1] + mTriggerView.getHeight() / 2;
            // 扩散到最远的角
            int maxX = Math.max(centerX, decorView.getWidth() - centerX);
            int maxY = Math.max(centerY, decorView.getHeight() - centerY);
            // For example, a 1080x1920 decor view with centre (140, 220) gives maxX 940, maxY 1700
            // and a radius of about 1943.6, so the circle's edge passes the farthest corner.
            final float finalRadius = (float) Math.hypot(maxX, maxY) + 1;
            // Half the shorter side, so the circle starts inside the trigger view.
            final float startRadius = Math.min(mTriggerView.getWidth(), mTriggerView.getHeight()) / 2f;

            final ImageView ivCover = new ImageView(mActivity);
            Resources resources = mActivity.getResources();
            // Any resource type other than color is loaded as an image.
            if ("color".equals(resources.getResourceTypeName(mColorOrImageRes))) {
                ivCover.setBackgroundColor(ContextCompat.getColor(mActivity, mColorOrImageRes));
            } else {
                ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivCover.setImageResource(mColorOrImageRes);
            }
            // 动画期间吃掉点击, 防止重复触发
            ivCover.setClickable(true);
            // Hidden until the reveal starts, so the full cover never shows before the circle
            // grows.
            ivCover.setVisibility(View.INVISIBLE);
            decorView.addView(ivCover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The post runs after the cover has been added and laid out, so the reveal is built on
            // a sized view.
            ivCover.post(new Runnable() {
                @Override
                public void run() {
                    Animator animator = ViewAnimationUtils.createCircularReveal(ivCover, centerX, centerY,
                            startRadius, finalRadius);
                    animator.setDuration(DURATION_RIPPLE);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The listener runs as soon as the cover fills the screen; the cover
                            // then stays DURATION_KEEP ms before fading.
                            if (listener != null) listener.onAnimationEnd();
                            ivCover.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ivCover.animate().alpha(0f).setDuration(DURATION_FADE_OUT)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    // Removing the cover after the fade leaves the decor
                                                    // view as it was before go.
                                                    decorView.removeView(ivCover);
                                                }
                                            });
                                }
                            }, DURATION_KEEP);
                        }
                    });
                    // Shown just before start, so the first visible frame is the circle at
                    // startRadius.
                    ivCover.setVisibility(View.VISIBLE);
                    animator.start();
                }
            });
        }
    }
}
