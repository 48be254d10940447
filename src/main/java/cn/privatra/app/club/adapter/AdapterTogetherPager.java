/*
 * Backs a ViewPager with ready-made views: instantiateItem adds the stored view to the container
 * and returns that same view as the page key, isViewFromObject compares by identity, and
 * destroyItem removes it again. Swapping in a new list redraws every page.
 */
package cn.privatra.app.club.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AdapterTogetherPager extends PagerAdapter {
    List<View> mItems = new ArrayList<>();

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on each refresh, so a replaced
        // view list always takes effect.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mItems.get(position));
        return mItems.get(position);
    }

    /**
     * Replaces the page views before calling the base refresh, so getCount and instantiateItem see
     * the new list.
     */
    public void notifyDataSetChanged(List<View> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }
}
