/*
 * Serves a fixed list of prebuilt page views to a ViewPager.
 */
package cn.privatra.app.moments.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 表情面板的分页：每页是一个已经建好的表情网格 View
 */
public class AdapterMomentDetailInputPager extends PagerAdapter {

    private List<View> mViews;

    public AdapterMomentDetailInputPager(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key object is the view itself, so identity is the test.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view comes straight from the list, so the list must hold one view per page, in page
        // order.
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only detaches the view; it stays in the list and is added again when its page comes
        // back.
        container.removeView((View) object);
    }
}
