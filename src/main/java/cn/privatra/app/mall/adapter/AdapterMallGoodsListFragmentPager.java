/*
 * Supplies one goods-list fragment per sub-category of a single category, built from that
 * category's store id and the sub-category's id. The page count follows the sub-category list read
 * from the category at construction.
 */
package cn.privatra.app.mall.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.mall.fragment.FragmentMallGoodsList;
import cn.privatra.app.mall.model.ItemCategory;
import cn.privatra.app.mall.model.ItemCategorySub;

import java.util.List;

public class AdapterMallGoodsListFragmentPager extends FragmentPagerAdapter {

    private ItemCategory mItem;
    private List<ItemCategorySub> mItems;

    public AdapterMallGoodsListFragmentPager(FragmentManager fm, ItemCategory item) {
        super(fm);
        this.mItem = item;
        // Holds the category's own list by reference, so pages and count follow whatever that list
        // contains.
        this.mItems = item.categorySubs;
    }

    @Override
    public FragmentMallGoodsList getItem(int position) {

        // Page i maps directly to sub-category i of mItems.
        return FragmentMallGoodsList.getFragment(mItem.storeId,mItems.get(position).categorySubId);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
