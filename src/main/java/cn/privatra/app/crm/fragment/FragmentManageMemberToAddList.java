/*
 * Shows one page of members that can be added, loaded page by page from the endpoint given in the
 * arguments, with an optional warning banner above the list. getFragment packs position, roles,
 * endpoint and warning into arguments, and onCreateView reads them back, builds the adapter and
 * binds the views. It then hands the list to the base class, which drives loading through
 * getDataFromServer and the two notify methods. Requests carry a tag built from the page position,
 * so each page cancels only its own. When the adapter reports a successful add, the list redraws
 * and the empty page appears once no rows remain.
 */
package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageMemberToAdd;
import cn.privatra.app.crm.adapter.AdapterManageMemberToAddList;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;

import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 添加会员（会员池）列表的一页。接口地址和顶部提示语由 ActivityManageMemberToAdd 按角色选好后传入，
 * 排序/筛选类型和搜索内容通过 loadData 指定。
 */
public class FragmentManageMemberToAddList extends BaseCrmMemberListFragment implements AdapterManageMemberToAddList.OnAddItemListener {

    /**
     * Argument keys. getFragment writes these and initVariable reads them back, so both must use
     * the same constants.
     */
    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_SOURCE_USER_ROLE = "args_source_user_role";
    private static final String ARGS_TARGET_MEMBER_ROLE = "args_target_member_role";
    private static final String ARGS_URL = "args_url";
    private static final String ARGS_WARNING_CONTENT = "args_warning_content";

    /**
     * Used with mPosition appended, which gives each page its own tag; for example, page 1 tags
     * its requests "volley_tag_manage_member_to_add1".
     */
    private static final String VOLLEY_TAG = "volley_tag_manage_member_to_add";

    private TextView tvWarning;
    private FooterListView lvMember;

    private AdapterManageMemberToAddList mAdapter;

    /**
     * Index of this page among its sibling pages. It serves both as the list's view tag and as the
     * request-tag suffix.
     */
    private int mPosition;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private String mUrl;
    private String mWarningContent;

    /**
     * The values travel in the arguments Bundle rather than in fields, so the framework restores
     * them when it recreates the fragment. Both roles must therefore be Serializable.
     */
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
        // Inflated without a parent, hence the lint suppression. The order below matters:
        // initVariable builds the adapter and queue that initView passes to initListView, and the
        // refresh request comes last, once swipe and list exist.
        mView = inflater.inflate(R.layout.fragment_manage_member_to_add_list, null);
        initVariable();
        initView();
        refreshIfRequested();
        return mView;
    }

    private void initVariable() {
        mPosition = getArguments().getInt(ARGS_POSITION);
        mSourceUserRole = (ItemUser.RoleType) getArguments().getSerializable(ARGS_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getArguments().getSerializable(ARGS_TARGET_MEMBER_ROLE);
        mUrl = getArguments().getString(ARGS_URL);
        mWarningContent = getArguments().getString(ARGS_WARNING_CONTENT);
        // Shares the host's request queue when the host is ActivityManageMemberToAdd; any other
        // host gets a queue of its own.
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
        // A null or empty warning hides the banner instead of leaving a blank strip above the
        // list.
        tvWarning.setVisibility(TextUtils.isEmpty(mWarningContent) ? View.GONE : View.VISIBLE);
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_manage_member_to_add);
        lvMember = (FooterListView) mView.findViewById(R.id.lv_manage_member_to_add);
        // The indicator's page transformer reads the page index from this tag.
        lvMember.setTag(mPosition);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_manage_member_to_add_empty);
        initListView(lvMember, mAdapter, 5);
    }

    @Override
    protected void getDataFromServer(boolean isRefresh) {
        // A page with no endpoint loads nothing. Stopping the spinner here keeps a pull-to-refresh
        // from spinning with no request behind it.
        if (mUrl == null) {
            swipe.setRefreshing(false);
            return;
        }
        // Only a refresh cancels this page's pending requests, so an older page cannot land after
        // the new first page. Load-more requests are left running.
        if (isRefresh) {
            mQueue.cancelAll(VOLLEY_TAG + mPosition);
        }
        HashMap<String, String> params = getMemberListParams(isRefresh);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mUrl, params, new ListResponseListener(isRefresh), VOLLEY_TAG + mPosition);
    }

    @Override
    protected void notifyRefreshData() {
        mAdapter.notifyDataChange(mItems, mOrderType);
    }

    @Override
    protected void notifyMoreData() {
        mAdapter.notifyMoreDataChange(mItems, mOrderType);
    }

    /**
     * 适配器已经移除了添加成功的那一行，这里刷新列表
     */
    @Override
    public void onAddItemSuccess() {
        mAdapter.notifyDataSetChanged();
        // This callback can arrive after the view is destroyed. In that case only the adapter is
        // notified, and the empty page is left untouched.
        if (mView != null) {
            showEmptyPage(mAdapter.getCount() == 0);
        }
    }
}
