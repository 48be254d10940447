/*
 * Moves an indicator view sideways while ViewPager pages scroll, by rewriting the left margin of
 * its LinearLayout params on each transform callback.
 */
package cn.privatra.app.common.widget;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Desc:横幅动画
 */

public class PagerIndicatorTransformer implements ViewPager.PageTransformer{

    private LinearLayout.LayoutParams mParams;
    private View mIndicator;
    private int mWidth;
    private int mPagerRes;
    public PagerIndicatorTransformer(View indicator, int width,int pagerRes) {
        mIndicator = indicator;
        mWidth = width;
        mParams = (LinearLayout.LayoutParams) mIndicator.getLayoutParams();
        mPagerRes = pagerRes;
    }
    @Override
    public void transformPage(@NonNull View view, float position) {
        // The child with id mPagerRes must carry an Integer tag holding the page index, or the
        // unboxing cast fails.
        int pos = (int) view.findViewById(mPagerRes).getTag();
        if(pos % 2 == 1){
            // Only pages with an odd tag drive the margin. For example, pos 1 at position 0.25
            // gives a margin of 0.75 × mWidth.
            mParams.leftMargin = (int) ((pos - position) * mWidth);
            mIndicator.setLayoutParams(mParams);
        }
    }
}
