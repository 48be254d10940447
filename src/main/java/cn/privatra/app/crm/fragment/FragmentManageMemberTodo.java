package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.adapter.AdapterManageMemberTodo;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberTodo;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 会员管理列表的第三页：待办事项。修改了待办的完成状态后重新加载，并刷新顶部待办未读数。
 */
public class FragmentManageMemberTodo extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener, AdapterManageMemberTodo.TodoStatusListener {

    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_MEMBERSHIP_OR_COACH_ID = "args_membership_or_coach_id";

    /**
     * 待办页在 ViewPager 中的位置
     */
    private static final int PAGE_POSITION = 2;

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    private static final int DEFAULT_LOAD_TIME = 1500;
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;
    private static final String VOLLEY_TAG = "volley_tag_manage_member_todo";

    private View mView;
    private SwipeRefreshLayout swipe;
    private FooterListView lvTodo;
    private EmptyPage layEmpty;

    private RequestQueue mQueue;
    private AdapterManageMemberTodo mAdapter;
    private List<ItemMemberTodo> mItems;

    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private int mMemberShipOrCoachId;
    private String mUrl;

    private String mSearchContent;
    private boolean mHasLoadRequest;
    private long mRefreshTime;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mView == null) return;
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataChange(mItems);
                    checkIsEmptyPage();
                    break;
                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyMoreDataChange(mItems);
                    checkIsEmptyPage();
                    break;
                case MSG_LOAD_MORE_FAIL:
                    lvTodo.setLoadError();
                    break;
            }
        }
    };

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
        mView = inflater.inflate(R.layout.fragment_manage_member_todo, null);
        initVariable();
        initView();
        initListener();
        if (mHasLoadRequest) {
            refresh();
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    private void initVariable() {
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mMemberShipOrCoachId = getArguments().getInt(ARGS_MEMBERSHIP_OR_COACH_ID);
        if (getActivity() instanceof ActivityManageMemberList) {
            mQueue = ((ActivityManageMemberList) getActivity()).getRequestQueue();
        } else {
            mQueue = Volley.newRequestQueue(getActivity());
        }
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
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvTodo = (FooterListView) mView.findViewById(R.id.lv_manage_member_list);
        // The indicator's page transformer reads the page index from this tag.
        lvTodo.setTag(PAGE_POSITION);
        lvTodo.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 5, this, swipe);
        lvTodo.setAdapter(mAdapter);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_member_todo_empty);
        layEmpty.setText(R.string.txt_data_loaded_empty_info);
        layEmpty.setVisibility(View.GONE);
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
    }

    /**
     * 按搜索内容重新加载第一页
     */
    public void loadData(String searchContent) {
        mSearchContent = searchContent;
        mHasLoadRequest = true;
        if (mView != null) {
            refresh();
        }
    }

    private void refresh() {
        swipe.setRefreshing(true);
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
    }

    private void getDataFromServer(final boolean isRefresh) {
        if (isRefresh) {
            mQueue.cancelAll(VOLLEY_TAG);
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        params.put("searchKeywords", TextUtils.isEmpty(mSearchContent) ? "" : mSearchContent);
        // The filters below follow the to-do count request of ActivityManageMemberList.
        params.put("type", ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)
                || ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole) ? "potentialUser" : "vipUser");
        if (mMemberShipOrCoachId != 0) {
            params.put("membershipId", String.valueOf(mMemberShipOrCoachId));
        }
        if (ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            params.put("personVip", "1");
        } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole)) {
            params.put("personVip", "0");
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    if (response.cn == 0 && getActivity() != null) {
                        mItems = ItemMemberTodo.parseList(getActivity(), response.data);
                        if (isRefresh) {
                            sendMsgDelay(MSG_REFRESH_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }
                        return;
                    } else if (response.cn != 0) {
                        ToastUtils.show(response.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        }, VOLLEY_TAG);
    }

    private void checkIsEmptyPage() {
        lvTodo.setHasMore(mItems.size() >= DEFAULT_LOAD_MESSAGE_COUNT / 2);
        layEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void sendMsgDelay(int what) {
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @Override
    public void onRefresh() {
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        if (status != FooterListView.FooterStatus.LOADING) {
            lvTodo.setFooterLoading();
        }
    }

    @Override
    public void updateTodoStatusListener() {
        if (mView != null) {
            refresh();
        }
        if (getActivity() instanceof ActivityManageMemberList) {
            ((ActivityManageMemberList) getActivity()).loadUnreadTodoCountFromServer();
        }
    }
}
