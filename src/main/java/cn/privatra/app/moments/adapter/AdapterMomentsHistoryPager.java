/*
 * Supplies the two fixed pages of the history screen to a ViewPager.
 */
package cn.privatra.app.moments.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.moments.fragment.FragmentMomentsHistoryCommentList;
import cn.privatra.app.moments.fragment.FragmentMomentsHistoryMomentList;

/**
 * 我的圈子历史：第 0 页为我发布的动态（左侧标签），第 1 页为评论（右侧标签）
 */
public class AdapterMomentsHistoryPager extends FragmentPagerAdapter {

    public AdapterMomentsHistoryPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment is stored for the position, so
        // each call makes a new fragment; every position other than 0 gets the comment list.
        if (position == 0) {
            return new FragmentMomentsHistoryMomentList();
        } else {
            return new FragmentMomentsHistoryCommentList();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
