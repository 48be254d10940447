/*
 * Shows the to-do list of the member-management screen. The list comes from an endpoint chosen by
 * the viewer's role and is filtered by search text, member kind and, optionally, one membership or
 * coach id. The arguments carry the roles and the id; initVariable resolves queue, adapter and
 * endpoint, and initView binds the list. The base class then drives loading through
 * getDataFromServer, parseData and the notify methods. loadData swaps the search text and asks for
 * a fresh first page, and a status change reported by the adapter reloads the list and makes the
 * host re-count unread to-dos.
 */
package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.adapter.AdapterManageMemberTodo;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberTodo;

import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员管理列表的第三页：待办事项。修改了待办的完成状态后重新加载，并刷新顶部待办未读数。
 */
public class FragmentManageMemberTodo extends BaseCrmListFragment implements AdapterManageMemberTodo.TodoStatusListener {

    /**
     * Argument keys shared by getFragment and initVariable.
     */
    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_MEMBERSHIP_OR_COACH_ID = "args_membership_or_coach_id";

    /**
     * 待办页在 ViewPager 中的位置
     */
    private static final int PAGE_POSITION = 2;

    private static final String VOLLEY_TAG = "volley_tag_manage_member_todo";

    private FooterListView lvTodo;

    private AdapterManageMemberTodo mAdapter;
    /**
     * Replaced, not appended, on every parse, so it only ever holds the rows of the latest
     * response.
     */
    private List<ItemMemberTodo> mItems;

    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    /**
     * 0 means no id was given, and then no membershipId parameter is sent.
     */
    private int mMemberShipOrCoachId;
    private String mUrl;

    /**
     * Null until loadData is first called; a null value is sent as an empty keyword.
     */
    private String mSearchContent;

    public static FragmentManageMemberTodo getFragment(ItemUser.RoleType sourceUserRole,
                                                       ItemMemberListRelatedType.MemberRole targetMemberRole, int memberShipOrCoachId) {
        FragmentManageMemberTodo fragment = new FragmentManageMemberTodo();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_SOURCE_USER_ROLE, sourceUserRole);
        args.putSerializable(ARGS_TARGET_MEMBER_ROLE, targetMemberRole);
        args.putInt(ARGS_MEMBERSHIP_OR_COACH_ID, memberShipOrCoachId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initVariable creates the adapter and queue that initView needs, and the
        // refresh request comes last, once the swipe layout and list are bound.
        mView = inflater.inflate(R.layout.fragment_manage_member_todo, null);
        initVariable();
        initView();
        refreshIfRequested();
        return mView;
    }

    private void initVariable() {
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mMemberShipOrCoachId = getArguments().getInt(ARGS_MEMBERSHIP_OR_COACH_ID);
        // Shares ActivityManageMemberList's queue when hosted there; any other host gets a
        // separate queue.
        if (getActivity() instanceof ActivityManageMemberList) {
            mQueue = ((ActivityManageMemberList) getActivity()).getRequestQueue();
        } else {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        // The adapter receives the shared queue, both roles, the id and this fragment as its
        // status listener. InTodoList marks these rows as shown in the to-do list.
        mAdapter = new AdapterManageMemberTodo(getActivity(), mQueue, mSourceUserRole, mTargetMemberRole, mMemberShipOrCoachId,
                ItemMemberListRelatedType.MemberTodoItemType.InTodoList, this);
        mItems = new ArrayList<>();
        // Same stems as the to-do counts in ActivityManageMemberList.
        if (mSourceUserRole == ItemUser.RoleType.Director) {
            mUrl = "app/club/charge/get-todo-list";
        } else if (mSourceUserRole == ItemUser.RoleType.Coach) {
            mUrl = "app/club/coache/get-coach-todo-list";
        } else {
            mUrl = "app/club/membership/maintain/get-membership-todo-list";
        }
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_manage_member_todo);
        lvTodo = (FooterListView) mView.findViewById(R.id.lv_manage_member_list);
        // The indicator's page transformer reads the page index from this tag.
        lvTodo.setTag(PAGE_POSITION);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_member_todo_empty);
        initListView(lvTodo, mAdapter, 5);
    }

    /**
     * 按搜索内容重新加载第一页
     */
    public void loadData(String searchContent) {
        // The text is stored before requestRefresh so that the new first-page request already
        // carries it.
        mSearchContent = searchContent;
        requestRefresh();
    }

    @Override
    protected void getDataFromServer(boolean isRefresh) {
        if (isRefresh) {
            // A single fixed tag is enough because only one to-do page exists. A refresh drops any
            // pending page so that stale rows cannot follow the new first page.
            mQueue.cancelAll(VOLLEY_TAG);
        }
        HashMap<String, String> params = getPageParams(isRefresh);
        // Null and empty search text both send "". The type line that follows sends potentialUser
        // when either potential-customer check holds for the role pair, and vipUser otherwise.
        params.put("searchKeywords", TextUtils.isEmpty(mSearchContent) ? "" : mSearchContent);
        // The filters below follow the to-do count request of ActivityManageMemberList.
        params.put("type", ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)
                || ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole) ? "potentialUser" : "vipUser");
        // A nonzero id restricts the list to that one person; for example, 12 sends
        // membershipId=12. The key stays membershipId even when the id is a coach's.
        if (mMemberShipOrCoachId != 0) {
            params.put("membershipId", String.valueOf(mMemberShipOrCoachId));
        }
        // Adds whatever role-specific parameter the base helper derives from the two roles.
        putPersonVipParam(params, mSourceUserRole, mTargetMemberRole);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mUrl, params, new ListResponseListener(isRefresh), VOLLEY_TAG);
    }

    /**
     * 解析要用到 Activity；Activity 已经不在时按加载失败处理
     */
    @Override
    protected boolean parseData(JSONObject data, boolean isRefresh) throws JSONException {
        if (getActivity() == null) {
            return false;
        }
        // The parsed rows replace mItems outright, and both notify methods hand that list to the
        // adapter.
        mItems = ItemMemberTodo.parseList(getActivity(), data);
        return true;
    }

    @Override
    protected void notifyRefreshData() {
        mAdapter.notifyDataChange(mItems);
    }

    @Override
    protected void notifyMoreData() {
        mAdapter.notifyMoreDataChange(mItems);
    }

    @Override
    protected int getLoadedCount() {
        // Counts only the rows of the latest response, not all rows shown.
        return mItems.size();
    }

    @Override
    public void updateTodoStatusListener() {
        // The list reloads only while its view exists, but the unread count is refreshed whenever
        // the host is ActivityManageMemberList.
        if (mView != null) {
            refresh();
        }
        if (getActivity() instanceof ActivityManageMemberList) {
            ((ActivityManageMemberList) getActivity()).loadUnreadTodoCountFromServer();
        }
    }
}
