/*
 * Shows the moments the current user has liked as a footer-paged list through the
 * BaseFooterListFragment hooks. Rows are parsed by ItemMomentsHistory.parseLikedList, cached under
 * a per-user key and opened in the moment detail screen when tapped.
 */
package cn.privatra.app.moments.fragment;

import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.common.adapter.BaseFooterListAdapter;
import cn.privatra.app.common.fragment.BaseFooterListFragment;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.moments.activity.ActivityMomentDetail;
import cn.privatra.app.moments.adapter.AdapterMomentsHistoryList;
import cn.privatra.app.moments.model.ItemMomentsHistory;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMomentsLikedList extends BaseFooterListFragment<ItemMomentsHistory> {

	@Override
	protected BaseFooterListAdapter<ItemMomentsHistory> getAdapter() {
		return new AdapterMomentsHistoryList(mActivity);
	}

	@Override
	protected void onListItemClick(FooterListView l, View v, int position, long id) {
		ItemMomentsHistory item = mAdapter.getItem(position);
		// The clubId and momentId are read from the nested "data" object of each liked entry.
		ActivityMomentDetail.redirectToActivity(mActivity, item.clubId, item.momentId, false);
	}

	@Override
	protected String getDbKey() {
		// Adding the current user id gives each account its own cache entry.
		return "moments_liked_list_zd0" + SPUtils.getInstance().getCurrentUserId();
	}

	@Override
	protected String getUrl() {
		return Constant.getRootUrl() + "app/users/get-up-list";
	}

	@Override
	protected HashMap<String, String> getPostParams(boolean isLoadMore) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
		// Unlike the two history lists, this endpoint takes the page size as "count" rather than
		// "limit", while "start" still follows the adapter count.
		params.put("count", String.valueOf(mDefaultLoadCount));
		return params;
	}

	@Override
	protected List<ItemMomentsHistory> parseList(JSONObject response) throws JSONException {
		return ItemMomentsHistory.parseLikedList(response);
	}
}
