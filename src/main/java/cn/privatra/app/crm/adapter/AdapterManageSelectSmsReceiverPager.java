/*
 * Supplies a three-page pager whose pages are lists for choosing SMS receivers, each built from
 * the source role, target role and URL given to the constructor. getItem creates a page's fragment
 * the first time that position is asked for, keeps it in an array and returns the same instance on
 * later calls.
 */
package cn.privatra.app.crm.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.crm.fragment.FragmentManageSelectSmsReceiverList;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

public class AdapterManageSelectSmsReceiverPager extends FragmentPagerAdapter {
	/**
	 * One cached fragment per page, sized to match the fixed count of three that getCount returns.
	 */
	private FragmentManageSelectSmsReceiverList[] mFragments;
	
	private ItemUser.RoleType mSourceMemberRole;
	private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
	private String mUrl;
	
	public AdapterManageSelectSmsReceiverPager(FragmentManager fm,ItemUser.RoleType sourceMemberRole, ItemMemberListRelatedType.MemberRole targetMemberRole,String url) {
		super(fm);
		mFragments = new FragmentManageSelectSmsReceiverList[3];
		mSourceMemberRole = sourceMemberRole;
		mTargetMemberRole = targetMemberRole;
		mUrl = url;
	}
	
	@Override
	public int getCount() {
		return 3;
	}
	
	@Override
	public FragmentManageSelectSmsReceiverList getItem(int position) {
		// Lazy creation: the position is passed on so the fragment can tell which of the three
		// pages it is.
		if(mFragments[position] == null) mFragments[position] = FragmentManageSelectSmsReceiverList.getFragment(position, mSourceMemberRole, mTargetMemberRole,mUrl);
		return mFragments[position];
	}
	
}
