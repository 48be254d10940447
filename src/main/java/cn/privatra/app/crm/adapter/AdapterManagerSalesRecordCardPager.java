/*
 * Supplies a pager of sales-record fragments, one page per card tab. The number of pages depends
 * on the viewer's role. getItem builds a fragment for the given position and passes it the role
 * and the card type at that index.
 */
package cn.privatra.app.crm.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.crm.fragment.FragmentManagerSalesRecord;
import cn.privatra.app.crm.model.ItemSalesCardType;

public class AdapterManagerSalesRecordCardPager extends FragmentPagerAdapter {
	private int mPageCount;
	private FragmentManagerSalesRecord[] mFragments;
	private ItemSalesCardType mItemCardTypes;
	private ItemUser.RoleType mRoleType;

	public AdapterManagerSalesRecordCardPager(FragmentManager fm,ItemUser.RoleType roleType, ItemSalesCardType itemCardTypes) {
		super(fm);
		mRoleType = roleType;
		mItemCardTypes = itemCardTypes;
		
		// A Director gets one page per card type in the list. Membership, Coach and Receptionist
		// get fixed counts of 3, 2 and 1. Any other role leaves the count at 0, so the pager shows
		// no pages.
		switch (mRoleType) {
		case Director:mPageCount = mItemCardTypes.cards.size();break;
		case Membership:mPageCount = 3;break;
		case Coach:mPageCount = 2;break;
		case Receptionist:mPageCount = 1;break;
		default:break;
		}
		
		mFragments = new FragmentManagerSalesRecord[mPageCount];
	}

	@Override
	public int getCount() {
		return mPageCount;
	}

	@Override
	public FragmentManagerSalesRecord getItem(int position) {
		// A new fragment is created on every call and overwrites the array slot. The card type is
		// taken from cards at the same index, so the list needs at least as many entries as the
		// page count.
		mFragments[position] = FragmentManagerSalesRecord.getFragment(position, mRoleType,mItemCardTypes.cards.get(position));
		return mFragments[position];
	}
}
