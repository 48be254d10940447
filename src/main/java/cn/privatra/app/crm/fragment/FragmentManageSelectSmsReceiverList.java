/*
 * Shows one page of possible SMS receivers, with a check mark on each row and a select-all toggle.
 * The page must be hosted by ActivityManageSelectSmsReceiver. It shares that activity's request
 * queue and tells it of every selection change, so the activity can gather getSelectedItems from
 * all pages. The adapter owns the selection: row and toggle clicks are forwarded to it, and it
 * calls back with the select-all state, which this fragment only mirrors in its icon. Loading
 * follows the base list fragment, with requests tagged by page position.
 */
package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageSelectSmsReceiver;
import cn.privatra.app.crm.adapter.AdapterManageSelectSmsReceiverList;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择群发短信对象的一页。勾选变化都会通知 ActivityManageSelectSmsReceiver 合并三页已选的人；
 * loadData 重新加载会清掉本页的勾选。
 */
public class FragmentManageSelectSmsReceiverList extends BaseCrmMemberListFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterManageSelectSmsReceiverList.SelectSmsReceiverCallback {

    /**
     * Argument keys shared by getFragment and initVariable.
     */
    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_URL = "args_url";

    /**
     * Used with mPosition appended, so each page cancels only its own requests.
     */
    private static final String VOLLEY_TAG = "volley_tag_select_sms_receiver";

    /**
     * The host activity, set in initVariable. Selection callbacks check it for null before
     * reporting.
     */
    private ActivityManageSelectSmsReceiver mActivity;
    private TextView tvSelectAll;
    private ImageView ivSelectAll;
    private FooterListView lvMember;

    private AdapterManageSelectSmsReceiverList mAdapter;

    private int mPosition;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private String mUrl;

    /**
     * Mirrors the adapter's select-all state. It changes only through onSelectedAllStatusChanged,
     * never directly on click.
     */
    private boolean mIsSelectedAll;

    public static FragmentManageSelectSmsReceiverList getFragment(int position, ItemUser.RoleType sourceUserRole,
                                                                  ItemMemberListRelatedType.MemberRole targetMemberRole, String url) {
        FragmentManageSelectSmsReceiverList fragment = new FragmentManageSelectSmsReceiverList();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putSerializable(ARGS_SOURCE_USER_ROLE, sourceUserRole);
        args.putSerializable(ARGS_TARGET_MEMBER_ROLE, targetMemberRole);
        args.putString(ARGS_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the adapter comes from initVariable, listeners need the views found in
        // initView, and the first load starts last.
        mView = inflater.inflate(R.layout.fragment_manage_select_sms_receiver_list, null);
        initVariable();
        initView();
        initListener();
        refreshIfRequested();
        return mView;
    }

    private void initVariable() {
        // This page must be hosted by ActivityManageSelectSmsReceiver, because the cast is
        // unconditional and any other host fails here.
        mActivity = (ActivityManageSelectSmsReceiver) getActivity();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION);
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mUrl = getArguments().getString(ARGS_URL);
        // The adapter survives view recreation, so its selection and getSelectedItems persist;
        // only the row list mItems starts over empty.
        if (mAdapter == null) {
            mAdapter = new AdapterManageSelectSmsReceiverList(mActivity, mSourceUserRole, mTargetMemberRole, this);
        }
        mItems = new ArrayList<>();
    }

    private void initView() {
        tvSelectAll = (TextView) mView.findViewById(R.id.tv_manage_select_sms_receiver_select_all);
        tvSelectAll.setText(R.string.txt_select_receive_person_select_all);
        ivSelectAll = (ImageView) mView.findViewById(R.id.iv_manage_select_sms_receiver_select_all);
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_manage_select_sms_receiver);
        lvMember = (FooterListView) mView.findViewById(R.id.lv_manage_select_sms_receiver);
        // The indicator's page transformer reads the page index from this tag.
        lvMember.setTag(mPosition);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_select_sms_receiver_empty);
        initListView(lvMember, mAdapter, 5);
        // Applies the stored select-all flag to the newly found icon, so a recreated view shows
        // the same state.
        refreshSelectAllView();
    }

    private void initListener() {
        lvMember.setOnItemClickListener(this);
        tvSelectAll.setOnClickListener(this);
        ivSelectAll.setOnClickListener(this);
    }

    /**
     * 本页勾选的人；页面还没创建时为空列表
     */
    public List<ItemManageMember> getSelectedItems() {
        // Before the first onCreateView there is no adapter yet, so the activity gets an empty
        // list rather than null.
        if (mAdapter == null) {
            return new ArrayList<>();
        }
        return mAdapter.getSelectedItems();
    }

    @Override
    protected void getDataFromServer(boolean isRefresh) {
        // A page with no endpoint loads nothing, and its spinner is stopped so it does not keep
        // turning.
        if (mUrl == null) {
            swipe.setRefreshing(false);
            return;
        }
        // A refresh cancels only this page's pending requests, so a stale response cannot follow
        // the new first page.
        if (isRefresh) {
            mQueue.cancelAll(VOLLEY_TAG + mPosition);
        }
        HashMap<String, String> params = getMemberListParams(isRefresh);
        // Adds the role-specific parameter that the base helper derives from the two roles.
        putPersonVipParam(params, mSourceUserRole, mTargetMemberRole);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mUrl, params, new ListResponseListener(isRefresh), VOLLEY_TAG + mPosition);
    }

    @Override
    protected void notifyRefreshData() {
        mAdapter.notifyDataSetChanged(mItems, mOrderType);
    }

    @Override
    protected void notifyMoreData() {
        mAdapter.notifyDataSetChangedMore(mItems, mOrderType);
    }

    private void refreshSelectAllView() {
        // A select-all callback can arrive before initView has found the icon. The flag is still
        // stored, and initView applies it later.
        if (ivSelectAll != null) {
            ivSelectAll.setImageResource(mIsSelectedAll ? R.drawable.ic_send_sms_to_person_selected : R.drawable.ic_send_sms_to_person_not_selected);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on positions beyond the adapter's rows, such as a footer, are ignored.
        if (position < mAdapter.getCount()) {
            mAdapter.onItemClick(position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvSelectAll || v == ivSelectAll) {
            // Asks for the opposite of the current state. The icon updates only when the adapter
            // answers through onSelectedAllStatusChanged.
            mAdapter.selectAll(!mIsSelectedAll);
        }
    }

    @Override
    public void onSelectedAllStatusChanged(boolean selectedAll) {
        mIsSelectedAll = selectedAll;
        refreshSelectAllView();
    }

    @Override
    public void onSelectedItemsChanged() {
        // Every selection change is reported so the activity can re-merge the selections of all
        // pages.
        if (mActivity != null) {
            mActivity.checkSelectedItems();
        }
    }
}
