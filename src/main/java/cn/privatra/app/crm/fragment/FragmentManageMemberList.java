package cn.privatra.app.crm.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.adapter.AdapterManageMemberList;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberDetailToGetContactRecord;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.view.HeaderMemberDetail;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 会员管理列表的一页（位置 0 排序、位置 1 筛选），内容由 ActivityManageMemberList 通过 loadData 指定的
 * 排序/筛选类型和搜索内容决定。点击进入会员详情，详情页返回的修改写回对应的行；打电话回来后读取通话记录，
 * 带着通话时长进入详情页保存维护记录。
 */
public class FragmentManageMemberList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener, AdapterView.OnItemClickListener, AdapterManageMemberList.OnItemCallListener {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_MEMBERSHIP_OR_COACH_ID = "args_membership_or_coach_id";

    private static final int REQUEST_CODE_MEMBER_DETAIL = 2001;

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    private static final int DEFAULT_LOAD_TIME = 1500;
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;
    private static final String VOLLEY_TAG = "volley_tag_manage_member_list";

    private View mView;
    private SwipeRefreshLayout swipe;
    private FooterListView lvMember;
    private EmptyPage layEmpty;

    private RequestQueue mQueue;
    private AdapterManageMemberList mAdapter;
    private List<ItemManageMember> mItems;

    private int mPosition;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private int mMemberShipOrCoachId;
    private String mUrl;

    private int mOrderType;
    private String mSearchContent;
    /**
     * 只有调用过 loadData 之后才会刷新，避免页面还没被选中时就加载
     */
    private boolean mHasLoadRequest;
    private long mRefreshTime;

    /**
     * 点击进入详情的行，详情页返回时据此更新
     */
    private int mClickedPosition = -1;
    /**
     * 拨打电话的行和开始时间；开始时间为 0 表示没有待处理的通话
     */
    private int mCallPosition = -1;
    private long mCallStartTime;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mView == null) return;
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataChange(mItems, mOrderType);
                    checkIsEmptyPage();
                    break;
                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyMoreDataChange(mItems, mOrderType);
                    checkIsEmptyPage();
                    break;
                case MSG_LOAD_MORE_FAIL:
                    lvMember.setLoadError();
                    break;
            }
        }
    };

    public static FragmentManageMemberList getFragment(int position, ItemUser.RoleType sourceUserRole,
                                                       ItemMemberListRelatedType.MemberRole targetMemberRole, int memberShipOrCoachId) {
        FragmentManageMemberList fragment = new FragmentManageMemberList();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putSerializable(ARGS_SOURCE_USER_ROLE, sourceUserRole);
        args.putSerializable(ARGS_TARGET_MEMBER_ROLE, targetMemberRole);
        args.putInt(ARGS_MEMBERSHIP_OR_COACH_ID, memberShipOrCoachId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_manage_member_list, null);
        initVariable();
        initView();
        initListener();
        // loadData may have been called before the view was created.
        if (mHasLoadRequest) {
            refresh();
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkCallRecord();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    private void initVariable() {
        mPosition = getArguments().getInt(ARGS_POSITION);
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mMemberShipOrCoachId = getArguments().getInt(ARGS_MEMBERSHIP_OR_COACH_ID);
        if (getActivity() instanceof ActivityManageMemberList) {
            mQueue = ((ActivityManageMemberList) getActivity()).getRequestQueue();
        } else {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        mAdapter = new AdapterManageMemberList(getActivity(), mSourceUserRole, mTargetMemberRole, this);
        mItems = new ArrayList<>();
        mUrl = getListUrl(mSourceUserRole, mTargetMemberRole);
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_manage_member_list);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvMember = (FooterListView) mView.findViewById(R.id.lv_manage_member_list);
        // The indicator's page transformer reads the page index from this tag.
        lvMember.setTag(mPosition);
        lvMember.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 5, this, swipe);
        lvMember.setAdapter(mAdapter);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_member_list_empty);
        layEmpty.setText(R.string.txt_data_loaded_empty_info);
        layEmpty.setVisibility(View.GONE);
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        lvMember.setOnItemClickListener(this);
    }

    /**
     * 会员列表的接口，按当前角色和目标会员类型选择
     */
    private static String getListUrl(ItemUser.RoleType sourceRole, ItemMemberListRelatedType.MemberRole targetRole) {
        if (ItemMemberListRelatedType.isDirectorToManageAllMember(sourceRole, targetRole)) {
            return "app/club/charge/get-vip-user-list";
        } else if (ItemMemberListRelatedType.isManageMember(sourceRole, targetRole)) {
            return "app/club/membership/maintain/get-vip-user-list";
        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(sourceRole, targetRole)) {
            return "app/club/membership/maintain/get-potential-user-list";
        } else if (ItemMemberListRelatedType.isCoachToManageMember(sourceRole, targetRole)
                || ItemMemberListRelatedType.isCoachToManagePotentialMember(sourceRole, targetRole)) {
            return "app/club/coache/get-coach-vip-user-list";
        } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(sourceRole, targetRole)) {
            return "app/club/coache/get-potential-user-list";
        }
        return null;
    }

    /**
     * 按排序/筛选类型和搜索内容重新加载第一页
     */
    public void loadData(int orderType, String searchContent) {
        mOrderType = orderType;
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
        if (mUrl == null) {
            swipe.setRefreshing(false);
            return;
        }
        // A new first-page request replaces one still in flight, so fast typing shows only the
        // latest search.
        if (isRefresh) {
            mQueue.cancelAll(VOLLEY_TAG + mPosition);
        }
        final int orderType = mOrderType;
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        params.put("orderType", String.valueOf(orderType));
        params.put("searchKeywords", TextUtils.isEmpty(mSearchContent) ? "" : mSearchContent);
        // Same rules as the to-do count in ActivityManageMemberList.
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
                    if (response.cn == 0) {
                        mItems = ItemManageMember.parseList(response.data);
                        if (isRefresh) {
                            sendMsgDelay(MSG_REFRESH_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }
                        return;
                    } else {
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
        }, VOLLEY_TAG + mPosition);
    }

    private void checkIsEmptyPage() {
        lvMember.setHasMore(mItems.size() >= DEFAULT_LOAD_MESSAGE_COUNT / 2);
        layEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void sendMsgDelay(int what) {
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    /**
     * 详情页和通话记录使用的用户 id：潜在客户用 potentialUserId，其余用 vipUserId
     */
    private int getUserId(ItemManageMember item) {
        if (mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
            return item.potentialUserId;
        }
        return item.vipUserId;
    }

    private int getMemberShipOrCoachId(ItemManageMember item) {
        return mMemberShipOrCoachId != 0 ? mMemberShipOrCoachId : item.coachMembershipId;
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
            lvMember.setFooterLoading();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= mAdapter.getCount()) return;
        ItemManageMember item = mAdapter.getItem(position);
        mClickedPosition = position;
        ActivityManageMemberDetail.redirectToActivityInMemberList(this, getActivity(), mSourceUserRole, mTargetMemberRole,
                getUserId(item), getMemberShipOrCoachId(item), REQUEST_CODE_MEMBER_DETAIL, item.chargeId);
    }

    @Override
    public void onCallListener(int position) {
        if (position >= mAdapter.getCount()) return;
        ItemManageMember item = mAdapter.getItem(position);
        if (TextUtils.isEmpty(item.userPhone)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + item.userPhone));
        startActivity(intent);
        mCallPosition = position;
        mCallStartTime = System.currentTimeMillis();
    }

    /**
     * 从拨号界面回来时，读取最近一次通话；确实拨打过则带着通话时长进入详情页，由详情页保存电话维护记录
     */
    private void checkCallRecord() {
        if (mCallStartTime == 0 || mCallPosition < 0 || mCallPosition >= mAdapter.getCount()) {
            return;
        }
        final ItemManageMember item = mAdapter.getItem(mCallPosition);
        final int callPosition = mCallPosition;
        final long callStartTime = mCallStartTime;
        // Cleared first so a second resume does not ask again for the same call.
        mCallStartTime = 0;
        mCallPosition = -1;
        if (!(getActivity() instanceof BaseActivity)) return;
        ((BaseActivity) getActivity()).performCodeWithPermission(new BaseActivity.PermissionCallback() {
            @Override
            public void hasPermission() {
                if (getActivity() == null) return;
                ItemMemberDetailToGetContactRecord callRecord = ItemMemberDetailToGetContactRecord
                        .getContactRecord(getActivity(), item.userPhone, callStartTime);
                if (callRecord.userHasCall) {
                    mClickedPosition = callPosition;
                    ActivityManageMemberDetail.redirectToActivityAfterTheCall(FragmentManageMemberList.this, getActivity(),
                            mSourceUserRole, mTargetMemberRole, getUserId(item), getMemberShipOrCoachId(item),
                            callRecord.callDuration, REQUEST_CODE_MEMBER_DETAIL, item.chargeId);
                }
            }

            @Override
            public void noPermission() {
                ToastUtils.show(R.string.toast_membership_maintenance_member_list_read_call_no_permission);
            }
        }, Manifest.permission.READ_CALL_LOG);
    }

    /**
     * 详情页关闭时总是返回 RESULT_OK，附带在详情页里做过的修改
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MEMBER_DETAIL && resultCode == Activity.RESULT_OK && data != null && mClickedPosition >= 0) {
            mAdapter.updateSingleItemStatus(mClickedPosition,
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_FOCUS),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_LABEL),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_UNBIND),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_NAME),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_GENDER));
            mClickedPosition = -1;
            if (mView != null) {
                layEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
