/*
 * Supplies fragment pages, each built by FragmentMallOrderList.getFragment from its page position
 * and the store id given at construction.
 */
package cn.privatra.app.mall.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.mall.fragment.FragmentMallOrderList;

public class AdapterMallOrderListPager extends FragmentPagerAdapter {

    private int mStoreId;

    public AdapterMallOrderListPager(FragmentManager fm, int storeId) {
        super(fm);
        mStoreId = storeId;
    }

    @Override
    public FragmentMallOrderList getItem(int position) {
        return FragmentMallOrderList.getFragment(position, mStoreId);
    }

    @Override
    public int getCount() {
        // Fixed page count, so getItem is only asked for positions 0 to 4.
        return 5;
    }
}
