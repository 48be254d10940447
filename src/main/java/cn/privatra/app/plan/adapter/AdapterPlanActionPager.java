/*
 * Pager adapter with a fixed three pages, each a fragment created by
 * FragmentPlanActionPager.getFragment for its position, 0 to 2.
 */
package cn.privatra.app.plan.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.plan.fragment.FragmentPlanActionPager;

public class AdapterPlanActionPager extends FragmentPagerAdapter {
    public AdapterPlanActionPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public FragmentPlanActionPager getItem(int position) {
        return FragmentPlanActionPager.getFragment(position);
    }

    @Override
    public int getCount() {
        return 3;
    }

}
