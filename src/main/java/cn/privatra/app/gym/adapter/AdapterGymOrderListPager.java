/*
 * Supplies a view pager with four order-list fragments, each built by
 * FragmentGymOrderList.getFragment from its page position and the gym id held here.
 */
package cn.privatra.app.gym.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.gym.fragment.FragmentGymOrderList;

public class AdapterGymOrderListPager extends FragmentPagerAdapter {
    /**
     * 场馆ID
     */
    private int mGymId;

    public AdapterGymOrderListPager(FragmentManager fm, int gymId) {
        super(fm);
        mGymId = gymId;
    }

    @Override
    public FragmentGymOrderList getItem(int position) {
        return FragmentGymOrderList.getFragment(position, mGymId);
    }

    @Override
    public int getCount() {
        // The page count is fixed, so getItem only ever sees positions 0 to 3.
        return 4;
    }
}
