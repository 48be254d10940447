/*
 * Pages through two fragments, each built by FragmentActionFilterPager.getFragment from its page
 * index, 0 or 1; the page count is fixed at two.
 */
package cn.privatra.app.plan.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.plan.fragment.FragmentActionFilterPager;

public class AdapterActionFilterPager extends FragmentPagerAdapter {

    public AdapterActionFilterPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public FragmentActionFilterPager getItem(int position) {
        return FragmentActionFilterPager.getFragment(position);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
