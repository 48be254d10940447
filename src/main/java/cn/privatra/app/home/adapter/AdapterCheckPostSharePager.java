/*
 * Single-page pager adapter that caches its share-page fragment so that updateData and the share
 * calls can reach it directly.
 */
package cn.privatra.app.home.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.privatra.app.home.fragment.FragmentCheckPostSharePage;

public class AdapterCheckPostSharePager extends FragmentPagerAdapter {

    /**
     * The array length is 1, matching getCount, so only position 0 is valid.
     */
    private FragmentCheckPostSharePage[] mFragments;

    public AdapterCheckPostSharePager(FragmentManager fm) {
        super(fm);
        mFragments = new FragmentCheckPostSharePage[1];
    }

    @Override
    public FragmentCheckPostSharePage getItem(int position) {
        if (mFragments[position] == null) {
            mFragments[position] = FragmentCheckPostSharePage.getFragment(position);
        }
        return mFragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records whatever fragment the FragmentManager hands back, which after recreation can be
        // a restored instance rather than one built by getItem. This keeps the cache pointing at
        // the live fragment.
        Object item = super.instantiateItem(container, position);
        mFragments[position] = (FragmentCheckPostSharePage) item;
        return item;
    }

    @Override
    public int getCount() {
        return 1;
    }

    public void updateData() {
        // Null slots are skipped, so calling this before the page exists does nothing.
        for (FragmentCheckPostSharePage page : mFragments) {
            if (page != null) {
                page.updateData();
            }
        }
    }

    /**
     * position must be 0, and the pager must already have instantiated the page; otherwise the slot is
     * null and this throws.
     */
    public void shareToWechat(int position) {
        // Calls the fragment's shareToCircle.
        mFragments[position].shareToCircle();
    }

    /**
     * The same slot rule as shareToWechat applies.
     */
    public void shareToWeibo(int position) {
        mFragments[position].shareToWeibo();
    }
}
