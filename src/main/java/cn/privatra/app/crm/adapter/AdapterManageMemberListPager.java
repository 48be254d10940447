/*
 * Supplies a fixed set of three pages to a fragment pager. Positions 0 and 1 are member-list
 * fragments built with their own position, and position 2 is a to-do fragment; all three receive
 * the same roles and id given at construction. Each fragment is created on first request and then
 * reused from mFragments.
 */
package cn.privatra.app.crm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.crm.fragment.FragmentManageMemberList;
import cn.privatra.app.crm.fragment.FragmentManageMemberTodo;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

public class AdapterManageMemberListPager extends FragmentPagerAdapter {
    public AdapterManageMemberListPager(FragmentManager fm, ItemUser.RoleType role
            , ItemMemberListRelatedType.MemberRole memberRole
            , int mMemberShipOrCoachId) {
        super(fm);
        mSourceUserRole = role;
        mTargetMemberRole = memberRole;
        this.mMemberShipOrCoachId = mMemberShipOrCoachId;
    }

    /**
     * Its length must match getCount; getItem indexes it directly by position.
     */
    public Fragment[] mFragments = new Fragment[3];
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private int mMemberShipOrCoachId;


    @Override
    public Fragment getItem(int position) {
        // Creates a page only on first request, so later calls for the same position return the
        // cached fragment.
        if (mFragments[position] == null) {
            if (position == 2) {
                mFragments[position] = FragmentManageMemberTodo.getFragment(mSourceUserRole, mTargetMemberRole, mMemberShipOrCoachId);
            } else {
                mFragments[position] = FragmentManageMemberList.getFragment(position, mSourceUserRole, mTargetMemberRole, mMemberShipOrCoachId);

            }
        }
        return mFragments[position];
    }


    @Override
    public int getCount() {
        // Must stay equal to the length of mFragments, and position 2 must remain the to-do page.
        return 3;
    }
}
