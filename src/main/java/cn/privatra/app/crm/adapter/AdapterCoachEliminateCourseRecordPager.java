/*
 * Supplies a ViewPager with three FragmentCoachEliminateCourseRecord pages for one coach. Each
 * page is built by the fragment's getFragment factory from its page index and the coach id. Both
 * getItem and instantiateItem store the page in mFragments, so the array also holds fragments that
 * the FragmentManager restores without calling getItem. A slot stays null until its page is
 * instantiated.
 */
package cn.privatra.app.crm.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.privatra.app.crm.fragment.FragmentCoachEliminateCourseRecord;

public class AdapterCoachEliminateCourseRecordPager extends FragmentPagerAdapter {
    private int mCoachId;
    public FragmentCoachEliminateCourseRecord[] mFragments;

    public AdapterCoachEliminateCourseRecordPager(FragmentManager fm, int coachId) {
        super(fm);
        mCoachId = coachId;
        mFragments = new FragmentCoachEliminateCourseRecord[getCount()];
    }

    @Override
    public FragmentCoachEliminateCourseRecord getItem(int position) {
        FragmentCoachEliminateCourseRecord fragment = FragmentCoachEliminateCourseRecord
                .getFragment(position, mCoachId);
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        mFragments[position] = (FragmentCoachEliminateCourseRecord) item;
        return item;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
