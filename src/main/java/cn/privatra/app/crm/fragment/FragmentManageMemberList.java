/*
 * Loads one tab of a member list from an endpoint chosen once from the viewer's role and the
 * target member kind, adding the membership or coach id to the shared member-list parameters. Two
 * pieces of pending state outlive other screens. mClickedPosition is set by a row tap or a
 * detected call and used in onActivityResult to patch that row with the edits the detail page
 * returns. mCallPosition and mCallStartTime are set when the dialler opens and used in onResume,
 * where checkCallRecord reads the call log under READ_CALL_LOG. If the number really was called,
 * the detail page opens with the call duration.
 */
package cn.privatra.app.crm.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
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

import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 会员管理列表的一页（位置 0 排序、位置 1 筛选），内容由 ActivityManageMemberList 通过 loadData 指定的
 * 排序/筛选类型和搜索内容决定。点击进入会员详情，详情页返回的修改写回对应的行；打电话回来后读取通话记录，
 * 带着通话时长进入详情页保存维护记录。
 */
public class FragmentManageMemberList extends BaseCrmMemberListFragment implements AdapterView.OnItemClickListener,
        AdapterManageMemberList.OnItemCallListener {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_MEMBERSHIP_OR_COACH_ID = "args_membership_or_coach_id";

    /**
     * One request code for both ways of opening the detail page, so onActivityResult handles a tap
     * and a post-call visit the same way.
     */
    private static final int REQUEST_CODE_MEMBER_DETAIL = 2001;

    /**
     * The tab position is appended where the tag is used, so each tab on a shared queue cancels
     * only its own requests.
     */
    private static final String VOLLEY_TAG = "volley_tag_manage_member_list";

    private FooterListView lvMember;

    private AdapterManageMemberList mAdapter;

    /**
     * Tab position; it is also the list view's tag and part of the request tag.
     */
    private int mPosition;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    /**
     * 0 means no fixed id, so no membershipId is sent.
     */
    private int mMemberShipOrCoachId;
    /**
     * null when no endpoint matches the role pair; getDataFromServer then requests nothing.
     */
    private String mUrl;

    /**
     * 点击进入详情的行，详情页返回时据此更新
     */
    private int mClickedPosition = -1;
    /**
     * 拨打电话的行和开始时间；开始时间为 0 表示没有待处理的通话
     */
    private int mCallPosition = -1;
    private long mCallStartTime;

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
        refreshIfRequested();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but it acts only after onCallListener has set a start time.
        checkCallRecord();
    }

    private void initVariable() {
        mPosition = getArguments().getInt(ARGS_POSITION);
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mMemberShipOrCoachId = getArguments().getInt(ARGS_MEMBERSHIP_OR_COACH_ID);
        if (getActivity() instanceof ActivityManageMemberList) {
            // Shares the activity's queue when hosted by ActivityManageMemberList; elsewhere a
            // private queue is made.
            mQueue = ((ActivityManageMemberList) getActivity()).getRequestQueue();
        } else {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        mAdapter = new AdapterManageMemberList(getActivity(), mSourceUserRole, mTargetMemberRole, this);
        // Empty until the first reply, so getLoadedCount never dereferences null.
        mItems = new ArrayList<>();
        mUrl = getListUrl(mSourceUserRole, mTargetMemberRole);
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_manage_member_list);
        lvMember = (FooterListView) mView.findViewById(R.id.lv_manage_member_list);
        // The indicator's page transformer reads the page index from this tag.
        lvMember.setTag(mPosition);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_member_list_empty);
        initListView(lvMember, mAdapter, 5);
    }

    private void initListener() {
        lvMember.setOnItemClickListener(this);
    }

    /**
     * 会员列表的接口，按当前角色和目标会员类型选择
     */
    private static String getListUrl(ItemUser.RoleType sourceRole, ItemMemberListRelatedType.MemberRole targetRole) {
        // Checked in this order and the first match wins, so the director-all-members case is
        // decided before the general member case. Coach views of members and of potential members
        // share one endpoint.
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

    @Override
    protected void getDataFromServer(boolean isRefresh) {
        if (mUrl == null) {
            // Without an endpoint the spinner is stopped and nothing is requested.
            swipe.setRefreshing(false);
            return;
        }
        // A new first-page request replaces one still in flight, so fast typing shows only the
        // latest search.
        if (isRefresh) {
            mQueue.cancelAll(VOLLEY_TAG + mPosition);
        }
        HashMap<String, String> params = getMemberListParams(isRefresh);
        // Same rules as the to-do count in ActivityManageMemberList.
        if (mMemberShipOrCoachId != 0) {
            params.put("membershipId", String.valueOf(mMemberShipOrCoachId));
        }
        putPersonVipParam(params, mSourceUserRole, mTargetMemberRole);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mUrl, params, new ListResponseListener(isRefresh), VOLLEY_TAG + mPosition);
    }

    @Override
    protected void notifyRefreshData() {
        // The current order type is passed to the adapter along with the rows, on both refresh and
        // load-more.
        mAdapter.notifyDataChange(mItems, mOrderType);
    }

    @Override
    protected void notifyMoreData() {
        mAdapter.notifyMoreDataChange(mItems, mOrderType);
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
        // A non-zero fragment-level id wins; 0 falls back to the row's own coachMembershipId.
        return mMemberShipOrCoachId != 0 ? mMemberShipOrCoachId : item.coachMembershipId;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= mAdapter.getCount()) return;
        ItemManageMember item = mAdapter.getItem(position);
        // Remembered so the detail page's result is applied to this row.
        mClickedPosition = position;
        ActivityManageMemberDetail.redirectToActivityInMemberList(this, getActivity(), mSourceUserRole, mTargetMemberRole,
                getUserId(item), getMemberShipOrCoachId(item), REQUEST_CODE_MEMBER_DETAIL, item.chargeId);
    }

    @Override
    public void onCallListener(int position) {
        if (position >= mAdapter.getCount()) return;
        ItemManageMember item = mAdapter.getItem(position);
        // A row without a phone number does nothing and leaves any earlier pending call untouched.
        if (TextUtils.isEmpty(item.userPhone)) {
            return;
        }
        Intent intent = new Intent();
        // ACTION_DIAL only opens the dialler with the number filled in and the user places the
        // call, so whether a call happened is checked later in the call log.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + item.userPhone));
        startActivity(intent);
        mCallPosition = position;
        // Taken right after opening the dialler; checkCallRecord passes it to getContactRecord
        // together with the phone number.
        mCallStartTime = System.currentTimeMillis();
    }

    /**
     * 从拨号界面回来时，读取最近一次通话；确实拨打过则带着通话时长进入详情页，由详情页保存电话维护记录
     */
    private void checkCallRecord() {
        // The stored row may no longer exist if the list was reloaded in the meantime; an
        // out-of-range position skips the check on this resume.
        if (mCallStartTime == 0 || mCallPosition < 0 || mCallPosition >= mAdapter.getCount()) {
            return;
        }
        final ItemManageMember item = mAdapter.getItem(mCallPosition);
        // Copied into finals because the fields are cleared below, before the permission callback
        // runs.
        final int callPosition = mCallPosition;
        final long callStartTime = mCallStartTime;
        // Cleared first so a second resume does not ask again for the same call.
        mCallStartTime = 0;
        mCallPosition = -1;
        // Outside a BaseActivity the call is not looked up, and the pending state is already
        // cleared.
        if (!(getActivity() instanceof BaseActivity)) return;
        ((BaseActivity) getActivity()).performCodeWithPermission(new BaseActivity.PermissionCallback() {
            @Override
            public void hasPermission() {
                if (getActivity() == null) return;
                ItemMemberDetailToGetContactRecord callRecord = ItemMemberDetailToGetContactRecord
                        .getContactRecord(getActivity(), item.userPhone, callStartTime);
                // Only a call actually found in the log leads to the detail page; otherwise
                // nothing happens.
                if (callRecord.userHasCall) {
                    // Points the later onActivityResult at the called row, the same way a tap
                    // would.
                    mClickedPosition = callPosition;
                    ActivityManageMemberDetail.redirectToActivityAfterTheCall(FragmentManageMemberList.this, getActivity(),
                            mSourceUserRole, mTargetMemberRole, getUserId(item), getMemberShipOrCoachId(item),
                            callRecord.callDuration, REQUEST_CODE_MEMBER_DETAIL, item.chargeId);
                }
            }

            @Override
            public void noPermission() {
                // Without call-log access the user is only told. The pending call is already
                // cleared, so it is not asked about again on the next resume.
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
        // All four conditions must hold; a null Intent or no remembered row leaves the list as it
        // is.
        if (requestCode == REQUEST_CODE_MEMBER_DETAIL && resultCode == Activity.RESULT_OK && data != null && mClickedPosition >= 0) {
            mAdapter.updateSingleItemStatus(mClickedPosition,
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_FOCUS),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_LABEL),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_UNBIND),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_NAME),
                    data.getStringExtra(HeaderMemberDetail.INTENT_MEMBER_GENDER));
            // Reset so a later result without a new tap or call does not patch the same row.
            mClickedPosition = -1;
            if (mView != null) {
                // The empty page is set again from the adapter count after the row update, and
                // this is skipped when the view is gone.
                showEmptyPage(mAdapter.getCount() == 0);
            }
        }
    }
}
