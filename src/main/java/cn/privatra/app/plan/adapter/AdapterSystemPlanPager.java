/*
 * Pager adapter with a fixed four pages, each a fragment created by
 * FragmentSystemPlanPager.getFragment for its position, 0 to 3.
 */
package cn.privatra.app.plan.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.plan.fragment.FragmentSystemPlanPager;

public class AdapterSystemPlanPager extends FragmentPagerAdapter {
    public AdapterSystemPlanPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public FragmentSystemPlanPager getItem(int position) {
        return FragmentSystemPlanPager.getFragment(position);
    }

    @Override
    public int getCount() {
        return 4;
    }

}
