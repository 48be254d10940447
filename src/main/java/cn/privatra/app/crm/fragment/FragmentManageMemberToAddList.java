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
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageMemberToAdd;
import cn.privatra.app.crm.adapter.AdapterManageMemberToAddList;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 添加会员（会员池）列表的一页。接口地址和顶部提示语由 ActivityManageMemberToAdd 按角色选好后传入，
 * 排序/筛选类型和搜索内容通过 loadData 指定。
 */
public class FragmentManageMemberToAddList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener, AdapterManageMemberToAddList.OnAddItemListener {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_URL = "args_url";
    private static final String ARGS_WARNING_CONTENT = "args_warning_content";

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    private static final int DEFAULT_LOAD_TIME = 1500;
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;
    private static final String VOLLEY_TAG = "volley_tag_manage_member_to_add";

    private View mView;
    private TextView tvWarning;
    private SwipeRefreshLayout swipe;
    private FooterListView lvMember;
    private EmptyPage layEmpty;

    private RequestQueue mQueue;
    private AdapterManageMemberToAddList mAdapter;
    private List<ItemManageMember> mItems;

    private int mPosition;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private String mUrl;
    private String mWarningContent;

    private int mOrderType;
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

    public static FragmentManageMemberToAddList getFragment(int position, ItemUser.RoleType sourceUserRole,
                                                            ItemMemberListRelatedType.MemberRole targetMemberRole,
                                                            String url, String warningContent) {
        FragmentManageMemberToAddList fragment = new FragmentManageMemberToAddList();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putSerializable(ARGS_SOURCE_USER_ROLE, sourceUserRole);
        args.putSerializable(ARGS_TARGET_MEMBER_ROLE, targetMemberRole);
        args.putString(ARGS_URL, url);
        args.putString(ARGS_WARNING_CONTENT, warningContent);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_manage_member_to_add_list, null);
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
        mPosition = getArguments().getInt(ARGS_POSITION);
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mUrl = getArguments().getString(ARGS_URL);
        mWarningContent = getArguments().getString(ARGS_WARNING_CONTENT);
        if (getActivity() instanceof ActivityManageMemberToAdd) {
            mQueue = ((ActivityManageMemberToAdd) getActivity()).getRequestQueue();
        } else {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        mAdapter = new AdapterManageMemberToAddList(getActivity(), mSourceUserRole, mTargetMemberRole, this);
        mItems = new ArrayList<>();
    }

    private void initView() {
        tvWarning = (TextView) mView.findViewById(R.id.tv_manage_member_to_add_warning);
        tvWarning.setText(mWarningContent);
        tvWarning.setVisibility(TextUtils.isEmpty(mWarningContent) ? View.GONE : View.VISIBLE);
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_manage_member_to_add);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvMember = (FooterListView) mView.findViewById(R.id.lv_manage_member_to_add);
        // The indicator's page transformer reads the page index from this tag.
        lvMember.setTag(mPosition);
        lvMember.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 5, this, swipe);
        lvMember.setAdapter(mAdapter);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_member_to_add_empty);
        layEmpty.setText(R.string.txt_data_loaded_empty_info);
        layEmpty.setVisibility(View.GONE);
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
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
        if (isRefresh) {
            mQueue.cancelAll(VOLLEY_TAG + mPosition);
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        params.put("orderType", String.valueOf(mOrderType));
        params.put("searchKeywords", TextUtils.isEmpty(mSearchContent) ? "" : mSearchContent);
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

    /**
     * 适配器已经移除了添加成功的那一行，这里刷新列表
     */
    @Override
    public void onAddItemSuccess() {
        mAdapter.notifyDataSetChanged();
        if (mView != null) {
            layEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
