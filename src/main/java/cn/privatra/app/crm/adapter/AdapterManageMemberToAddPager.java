/*
 * Provides a two-page pager of add-member list fragments, one per page index, all built with the
 * same role pair, url and warning text.
 */
package cn.privatra.app.crm.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.crm.fragment.FragmentManageMemberToAddList;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

public class AdapterManageMemberToAddPager extends FragmentPagerAdapter {

    /**
     * Filled lazily by getItem and kept here, so repeated calls for a position return the same
     * instance. Its size matches the count of 2, and it is public so callers can reach a page's
     * fragment.
     */
    public FragmentManageMemberToAddList[] mFragments = new FragmentManageMemberToAddList[2];
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private String mUrl;
    private String mWarningContent;

    public AdapterManageMemberToAddPager(FragmentManager fm, ItemUser.RoleType sourceUserRole, ItemMemberListRelatedType.MemberRole targetMemberRole, String url, String warningContent) {
        super(fm);
        mSourceUserRole = sourceUserRole;
        mTargetMemberRole = targetMemberRole;
        mUrl = url;
        mWarningContent = warningContent;
    }

    @Override
    public FragmentManageMemberToAddList getItem(int position) {
        // The page position is passed to getFragment as the fragment's index.
        if (mFragments[position] == null) {
            mFragments[position] = FragmentManageMemberToAddList.getFragment(position, mSourceUserRole, mTargetMemberRole, mUrl, mWarningContent);
        }
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return 2;
    }

}
