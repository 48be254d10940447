/*
 * Drives the club tab of the home screen from the current club id and role stored in SPUtils.
 * refreshData compares the stored id with mClubId. On a change it clears the old club, redraws and
 * reads the cached club info, then requests fresh info from the server. Both async results are
 * dropped if the club changed meanwhile. refreshPage then shows one of three panels: the join
 * entry, the branch list, or the club details with role tabs and role menu. With no club, it may
 * suggest the nearest club once. Joining a branch stores the new club id and hands the reload to
 * ActivityHome.
 */
package cn.privatra.app.home.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityClubAuthenticationScan;
import cn.privatra.app.club.activity.ActivityDelayCommentDialog;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.club.model.ItemClubBranch;
import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.club.view.DialogHomeClubBranchChoose;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemLocationSearchClub;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.view.DialogJoinNearestClub;
import cn.privatra.app.home.view.ViewHomeClubBottom;
import cn.privatra.app.home.view.ViewHomeClubBranchList;
import cn.privatra.app.home.view.ViewHomeClubRoleContent;
import cn.privatra.app.home.view.ViewHomeClubTop;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 首页-俱乐部
 * <p>
 * 没有俱乐部时显示加入俱乐部的入口（并按定位推荐最近的俱乐部）；
 * 加入的是有分店的总店时显示分店列表供选择；
 * 否则显示俱乐部详情：顶部、角色切换、当前角色的菜单和底部的地址营业时间。
 */
public class FragmentHomeClub extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        ViewHomeClubTop.OnShowBranchDialog, ViewHomeClubBranchList.OnBranchClubClick,
        DialogHomeClubBranchChoose.OnBranchDialogClick {

    /**
     * The club-info path. Constant.ROOT_URL plus this path plus the current club id also forms the
     * cache key.
     */
    private static final String URL_CLUB_INFO = "app/clubs/info2";
    /**
     * 按定位搜索最近的俱乐部
     */
    private static final String URL_NEAREST_CLUB = "app/clubs/get-nearest-club";

    private View mView;
    private ActivityHome mActivity;
    /**
     * Request queue borrowed from ActivityHome and handed to layRoleContent in bindData.
     */
    private RequestQueue mQueue;

    private SwipeRefreshLayout swipeClub;
    private View layContent;
    private ViewHomeClubTop layTop;
    private LinearLayout layRoles;
    private ViewHomeClubRoleContent layRoleContent;
    private ViewHomeClubBottom layBottom;
    private ViewHomeClubBranchList layBranchList;
    private View layEmpty;
    private View btnEmptyScan;
    private View btnEmptyTrial;

    /**
     * Shown while a branch join is in flight and dismissed on success or error.
     */
    private Dialog dialogWait;

    /**
     * Last parsed info for mClubId, or null while none has arrived. The cache may fill it only
     * while it is null, so cached data never replaces a server result.
     */
    private ItemClub mClub;
    /**
     * 当前显示的俱乐部ID，-1 表示还没有加载
     */
    private int mClubId = -1;
    /**
     * 每次进入首页最多推荐一次最近的俱乐部
     */
    private boolean mHasCheckedNearestClub;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_home_club, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 回到本页时刷新当前角色的菜单计数
        if (!hidden && mView != null && SPUtils.getInstance().getCurrentClubId() != 0) {
            // Only the role menu is refreshed on return, not the club info; with club id 0 nothing
            // is done.
            layRoleContent.refreshRole(SPUtils.getInstance().getCurrentRole());
        }
    }

    private void initVariable() {
        mActivity = (ActivityHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        // Created once and reused for every join attempt.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initView() {
        swipeClub = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_home_club);
        swipeClub.setColorSchemeColors(Constant.BASE_COLOR_1);

        layContent = mView.findViewById(R.id.lay_home_club_content);
        layTop = (ViewHomeClubTop) mView.findViewById(R.id.lay_home_club_top);
        layRoles = (LinearLayout) mView.findViewById(R.id.lay_home_club_roles);
        layRoleContent = (ViewHomeClubRoleContent) mView.findViewById(R.id.lay_home_club_role_content);
        layBottom = (ViewHomeClubBottom) mView.findViewById(R.id.lay_home_club_bottom);
        layBranchList = (ViewHomeClubBranchList) mView.findViewById(R.id.lay_home_club_branch_list);
        layEmpty = mView.findViewById(R.id.lay_home_club_empty);
        btnEmptyScan = mView.findViewById(R.id.btn_home_club_empty_scan);
        btnEmptyTrial = mView.findViewById(R.id.btn_home_club_empty_trial);
    }

    private void initListener() {
        swipeClub.setOnRefreshListener(this);
        btnEmptyScan.setOnClickListener(this);
        btnEmptyTrial.setOnClickListener(this);
    }

    private void bindData() {
        // layRoleContent needs the activity and queue before refreshRole or refreshData run, so
        // init comes first.
        layRoleContent.init(mActivity, mQueue);
        refreshRoleTabs();
        refreshData();
    }

    /**
     * 重新加载俱乐部信息和当前角色的菜单
     */
    public void refreshData() {
        // 视图还没创建时由 onCreateView 加载
        if (mView == null) {
            return;
        }
        // An id of 0 means no club; any other value is a club whose info is requested below.
        int clubId = SPUtils.getInstance().getCurrentClubId();
        // Example: the first call with stored id 42 and mClubId -1 sets mClubId to 42, redraws and
        // reads the cache. A later pull-to-refresh with 42 skips this block and only hits the
        // server. Because mClubId starts at -1, even a stored id of 0 counts as a change the first
        // time.
        if (clubId != mClubId) {
            // 切换了俱乐部：清掉旧俱乐部的显示，先显示新俱乐部的缓存
            mClubId = clubId;
            mClub = null;
            // With mClub null, refreshPage hides both the details and the branch list, so the old
            // club's data never shows under the new id.
            refreshPage();
            getDataFromCache();
        }
        if (clubId == 0) {
            // No server request is made without a club, so the pull spinner is stopped here.
            swipeClub.setRefreshing(false);
            checkNearestClub();
            return;
        }
        getDataFromServer();
        // The role menu refresh runs alongside the info request and does not wait for its
        // response.
        layRoleContent.refreshRole(SPUtils.getInstance().getCurrentRole());
    }

    @Override
    public void onRefresh() {
        refreshData();
        // A pull-to-refresh also reloads user data through the activity, besides the club info.
        mActivity.getUserDataFromServer();
    }

    /**
     * 用户角色改变后重建角色标签；已选角色被重置时同时刷新菜单
     */
    public void refreshRoles() {
        if (mView == null) {
            return;
        }
        refreshRoleTabs();
        // The menu is reset for the stored role first; club-dependent parts are redrawn only when
        // club info is known.
        layRoleContent.refreshRole(SPUtils.getInstance().getCurrentRole());
        if (mClub != null) {
            layRoleContent.refreshData(mClub);
        }
    }

    /**
     * 角色标签：只有一个角色时不显示；显示角色图标、名称和未读数，当前角色为选中状态
     */
    @SuppressLint("InflateParams")
    public void refreshRoleTabs() {
        if (mView == null) {
            return;
        }
        // Tabs are rebuilt from scratch on every call, so old tab views and their listeners are
        // removed first.
        List<ItemClubRole> roles = mActivity.getCurrentUser().roles;
        layRoles.removeAllViews();
        // With one role or none there is nothing to switch, so the row stays empty and hidden.
        if (roles.size() <= 1) {
            layRoles.setVisibility(View.GONE);
            return;
        }
        layRoles.setVisibility(View.VISIBLE);
        ItemUser.RoleType currentRole = SPUtils.getInstance().getCurrentRole();
        for (ItemClubRole role : roles) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_home_club_role, null);
            ((ImageView) view.findViewById(R.id.iv_home_club_role_item)).setImageResource(role.roleImgRes);
            ((TextView) view.findViewById(R.id.tv_home_club_role_item)).setText(role.roleTextRes);
            ((BadgeView) view.findViewById(R.id.tv_home_club_role_item_unread)).setCount(role.unreadCount);
            // The selected state highlights the current role's tab. The tag carries the role
            // object that mRoleClickListener reads back.
            view.setSelected(role.role == currentRole);
            view.setTag(role);
            view.setOnClickListener(mRoleClickListener);
            layRoles.addView(view);
            // 所有角色平分宽度
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.width = 0;
            params.weight = 1;
            view.setLayoutParams(params);
        }
    }

    public void refreshMembershipLocation() {
        if (mView != null) {
            layRoleContent.refreshMembershipLocation();
        }
    }

    /**
     * 按是否有俱乐部、是否需要选择分店显示对应的部分
     */
    private void refreshPage() {
        boolean hasClub = SPUtils.getInstance().getCurrentClubId() != 0;
        // Example: clubType 0 with two branches shows the branch list; clubType 0 with an empty or
        // null branch list shows the details instead.
        boolean chooseBranch = hasClub && mClub != null && mClub.clubType == 0
                && mClub.branches != null && mClub.branches.size() > 0;

        layEmpty.setVisibility(hasClub ? View.GONE : View.VISIBLE);
        layBranchList.setVisibility(chooseBranch ? View.VISIBLE : View.GONE);
        // Details show only with a club set, its info loaded and no branch choice pending. While
        // info for a club is still loading, all three panels are hidden.
        layContent.setVisibility(hasClub && mClub != null && !chooseBranch ? View.VISIBLE : View.GONE);

        // Visibility is updated even without data, but the child views are bound only once info
        // exists.
        if (mClub == null) {
            return;
        }
        if (chooseBranch) {
            layBranchList.setData(mClub, this);
        } else if (hasClub) {
            layTop.setData(mClub, this);
            layRoleContent.refreshData(mClub);
            layBottom.setData(mClub);
        }
    }

    /**
     * 与“切换俱乐部”页面使用同一缓存
     */
    private String getCacheKey() {
        // The club id is the suffix, so each club keeps its own cached copy, e.g. club 42 and club
        // 43 never share an entry.
        return Constant.ROOT_URL + URL_CLUB_INFO + SPUtils.getInstance().getCurrentClubId();
    }

    private void getDataFromCache() {
        // Captured now so the callback can tell whether the club changed while the read was
        // pending.
        final int clubId = SPUtils.getInstance().getCurrentClubId();
        if (clubId == 0) {
            return;
        }
        DBCacheUtils.getData(getCacheKey(), new GetDbData() {
            @Override
            public void getData(String data) {
                // 服务器数据已经先到时不再用缓存覆盖
                if (TextUtils.isEmpty(data) || mClub != null || clubId != SPUtils.getInstance().getCurrentClubId()) {
                    return;
                }
                // Cached text goes through the same parse as a server reply. Only a cn of 0 is
                // used; other codes are ignored silently.
                try {
                    ItemResponseBase response = ItemResponseBase.parse(data);
                    if (response.cn == 0) {
                        mClub = ItemClub.parseItem(response.data);
                        refreshPage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer() {
        // Captured so a reply for a club the user has since left can be discarded.
        final int clubId = SPUtils.getInstance().getCurrentClubId();
        VolleyUtils.post(mQueue, Constant.ROOT_URL + URL_CLUB_INFO, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                // The spinner stops before the stale check, so even a discarded reply ends the
                // refresh animation.
                swipeClub.setRefreshing(false);
                // 请求期间切换了俱乐部，结果作废
                if (clubId != SPUtils.getInstance().getCurrentClubId()) {
                    return;
                }
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    if (response.cn == 0) {
                        mClub = ItemClub.parseItem(response.data);
                        refreshPage();
                        // Raw text is cached only after it parsed with cn 0, so a failed reply
                        // never reaches the cache.
                        DBCacheUtils.saveData(getCacheKey(), result);
                        // 课后延时评价：标签在返回数据的 tags 中
                        if (mClub.hasDelayComment) {
                            // The dialog receives the comment id, the coach info as text and the
                            // whole response data as a string.
                            ActivityDelayCommentDialog.redirectToActivity(mActivity, mClub.delayCommentId,
                                    String.valueOf(mClub.coachInfoObject), response.data.toString());
                        }
                    } else {
                        // A non-zero cn shows the server's own message.
                        ToastUtils.show(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures and any exception while binding show the generic network
                    // error.
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                swipeClub.setRefreshing(false);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    /**
     * 没有俱乐部时按上次定位查找最近的俱乐部，找到后提示加入
     */
    private void checkNearestClub() {
        if (mHasCheckedNearestClub) {
            return;
        }
        // Without a saved location nothing is sent and the flag stays false, so a later refresh
        // can try again.
        LatLng location = SPUtils.getInstance().getLastLocation();
        if (location == null) {
            return;
        }
        // Set before the request, so repeated refreshes with no club send at most one request,
        // even if it fails.
        mHasCheckedNearestClub = true;

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("lat", String.valueOf(location.latitude));
        params.put("lng", String.valueOf(location.longitude));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + URL_NEAREST_CLUB, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    // The reply can arrive after the user joined a club or the fragment was
                    // detached, so both are rechecked before any dialog.
                    if (response.cn == 0 && SPUtils.getInstance().getCurrentClubId() == 0 && isAdded()) {
                        ItemLocationSearchClub item = ItemLocationSearchClub.parseItem(response.data);
                        // An empty auth code means no joinable club was returned, so no dialog is
                        // shown.
                        if (!TextUtils.isEmpty(item.authCode)) {
                            DialogJoinNearestClub dialog = new DialogJoinNearestClub(mActivity, mQueue);
                            dialog.setData(item);
                            dialog.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are silent, and because the flag is already set this fragment instance does
            // not retry.
            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * 凭分店授权码加入分店，成功后由首页重新加载俱乐部相关数据
     */
    private void joinBranch(ItemClubBranch branch) {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The real name is read from the saved user name, or sent empty if none is saved.
        params.put("realname", SPUtils.getInstance().getString("user_name", ""));
        params.put("authCode", branch.authCode);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/clubs/join-club", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    if (response.cn == 0) {
                        // Success needs both cn 0 and a non-zero clubId; anything else falls
                        // through to the server's message.
                        int clubId = JsonParserBase.getInt(response.data, "clubId");
                        if (clubId != 0) {
                            // The new id is stored before ActivityHome.checkDataChanged runs, so
                            // it is in place for whatever that reload reads.
                            SPUtils.getInstance().putInt("user_club_id", clubId);
                            mActivity.checkDataChanged();
                            return;
                        }
                    }
                    ToastUtils.show(response.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_club_authentication_authenticate_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    /**
     * Tapping the role already selected does nothing. Otherwise the role is saved first, so the
     * menu and tabs below read the new value.
     */
    private View.OnClickListener mRoleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemClubRole role = (ItemClubRole) v.getTag();
            if (role.role == SPUtils.getInstance().getCurrentRole()) {
                return;
            }
            SPUtils.getInstance().setCurrentRole(role.role);
            layRoleContent.refreshRole(role.role);
            // 普通用户的菜单、手环状态与定位标志都随角色变化，由 refreshData 刷新
            if (mClub != null) {
                layRoleContent.refreshData(mClub);
            }
            // Tabs are rebuilt last, so the highlight follows the role just stored.
            refreshRoleTabs();
        }
    };

    @Override
    public void onClick(View v) {
        if (v == btnEmptyScan) {
            ActivityClubAuthenticationScan.redirectToActivity(mActivity);
        } else if (v == btnEmptyTrial) {
            ActivityWeb.redirectToActivity(mActivity, Constant.HOME_JOIN_CLUB_TRIAL_URL, null);
        }
    }

    @Override
    public void onShowBranchDialogClick() {
        // Rechecks the branches, so an unloaded club or one without branches never opens an empty
        // dialog.
        if (mClub != null && mClub.branches != null && mClub.branches.size() > 0) {
            new DialogHomeClubBranchChoose(mActivity, mClub, this).show();
        }
    }

    @Override
    public void onJoinBranchClick(ItemClubBranch branch) {
        // The branch list and the branch dialog both join through joinBranch, with the same
        // request and wait dialog.
        joinBranch(branch);
    }

    @Override
    public void onBranchDialogItemClick(ItemClubBranch item) {
        joinBranch(item);
    }
}
