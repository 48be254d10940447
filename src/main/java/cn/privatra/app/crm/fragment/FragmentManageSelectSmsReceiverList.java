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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageSelectSmsReceiver;
import cn.privatra.app.crm.adapter.AdapterManageSelectSmsReceiverList;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 选择群发短信对象的一页。勾选变化都会通知 ActivityManageSelectSmsReceiver 合并三页已选的人。
 */
public class FragmentManageSelectSmsReceiverList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener, AdapterView.OnItemClickListener, View.OnClickListener,
        AdapterManageSelectSmsReceiverList.SelectSmsReceiverCallback {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_URL = "args_url";

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    private static final int DEFAULT_LOAD_TIME = 1500;
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;
    private static final String VOLLEY_TAG = "volley_tag_select_sms_receiver";

    private ActivityManageSelectSmsReceiver mActivity;
    private View mView;
    private TextView tvSelectAll;
    private ImageView ivSelectAll;
    private SwipeRefreshLayout swipe;
    private FooterListView lvMember;
    private EmptyPage layEmpty;

    private RequestQueue mQueue;
    private AdapterManageSelectSmsReceiverList mAdapter;
    private List<ItemManageMember> mItems;

    private int mPosition;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private String mUrl;

    private int mOrderType;
    private String mSearchContent;
    private boolean mHasLoadRequest;
    private boolean mIsSelectedAll;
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
                    mAdapter.notifyDataSetChanged(mItems, mOrderType);
                    checkIsEmptyPage();
                    break;
                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyDataSetChangedMore(mItems, mOrderType);
                    checkIsEmptyPage();
                    break;
                case MSG_LOAD_MORE_FAIL:
                    lvMember.setLoadError();
                    break;
            }
        }
    };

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
        mView = inflater.inflate(R.layout.fragment_manage_select_sms_receiver_list, null);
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
        mActivity = (ActivityManageSelectSmsReceiver) getActivity();
        mQueue = mActivity.getRequestQueue();
        mPosition = getArguments().getInt(ARGS_POSITION);
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mUrl = getArguments().getString(ARGS_URL);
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
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvMember = (FooterListView) mView.findViewById(R.id.lv_manage_select_sms_receiver);
        // The indicator's page transformer reads the page index from this tag.
        lvMember.setTag(mPosition);
        lvMember.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 5, this, swipe);
        lvMember.setAdapter(mAdapter);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_select_sms_receiver_empty);
        layEmpty.setText(R.string.txt_data_loaded_empty_info);
        layEmpty.setVisibility(View.GONE);
        refreshSelectAllView();
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        lvMember.setOnItemClickListener(this);
        tvSelectAll.setOnClickListener(this);
        ivSelectAll.setOnClickListener(this);
    }

    /**
     * 按排序/筛选类型和搜索内容重新加载第一页（重新加载会清掉本页的勾选）
     */
    public void loadData(int orderType, String searchContent) {
        mOrderType = orderType;
        mSearchContent = searchContent;
        mHasLoadRequest = true;
        if (mView != null) {
            refresh();
        }
    }

    /**
     * 本页勾选的人；页面还没创建时为空列表
     */
    public List<ItemManageMember> getSelectedItems() {
        if (mAdapter == null) {
            return new ArrayList<>();
        }
        return mAdapter.getSelectedItems();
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
        if (isRefresh) {
            mQueue.cancelAll(VOLLEY_TAG + mPosition);
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        params.put("orderType", String.valueOf(mOrderType));
        params.put("searchKeywords", TextUtils.isEmpty(mSearchContent) ? "" : mSearchContent);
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

    private void refreshSelectAllView() {
        if (ivSelectAll != null) {
            ivSelectAll.setImageResource(mIsSelectedAll ? R.drawable.ic_send_sms_to_person_selected : R.drawable.ic_send_sms_to_person_not_selected);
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
            lvMember.setFooterLoading();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < mAdapter.getCount()) {
            mAdapter.onItemClick(position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvSelectAll || v == ivSelectAll) {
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
        if (mActivity != null) {
            mActivity.checkSelectedItems();
        }
    }
}
