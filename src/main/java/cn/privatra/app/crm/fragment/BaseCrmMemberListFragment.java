/*
 * Shared base for the member-list pages. loadData stores the order or filter type and the search
 * text, then calls the inherited requestRefresh. getMemberListParams adds both values to the
 * paging parameters that subclasses send. parseData keeps each returned page as ItemManageMember
 * rows.
 */
package cn.privatra.app.crm.fragment;

import android.text.TextUtils;

import cn.privatra.app.crm.model.ItemManageMember;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员列表的一页（会员管理 FragmentManageMemberList、添加会员 FragmentManageMemberToAddList、
 * 选择短信接收人 FragmentManageSelectSmsReceiverList）共用的部分：由 Activity 通过 loadData 指定排序/筛选类型
 * 和搜索内容，返回的一页是 ItemManageMember 列表。
 */
public abstract class BaseCrmMemberListFragment extends BaseCrmListFragment {

    /**
     * Holds only the most recently parsed page, not the whole list, and must be non-null before
     * getLoadedCount runs.
     */
    protected List<ItemManageMember> mItems;

    protected int mOrderType;
    protected String mSearchContent;

    /**
     * 按排序/筛选类型和搜索内容重新加载第一页
     */
    public void loadData(int orderType, String searchContent) {
        mOrderType = orderType;
        mSearchContent = searchContent;
        requestRefresh();
    }

    /**
     * 分页参数加上排序/筛选类型和搜索内容
     */
    protected HashMap<String, String> getMemberListParams(boolean isRefresh) {
        HashMap<String, String> params = getPageParams(isRefresh);
        params.put("orderType", String.valueOf(mOrderType));
        // A null search is sent as an empty string, so the key is always present.
        params.put("searchKeywords", TextUtils.isEmpty(mSearchContent) ? "" : mSearchContent);
        return params;
    }

    @Override
    protected boolean parseData(JSONObject data, boolean isRefresh) throws JSONException {
        mItems = ItemManageMember.parseList(data);
        return true;
    }

    @Override
    protected int getLoadedCount() {
        return mItems.size();
    }
}
