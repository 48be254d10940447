/*
 * Builds the club tab of the home screen for whichever role the signed-in user currently holds.
 * After init wires the views, a plain user gets a menu taken from the club passed to refreshData.
 * Other roles get a header strip, a warning banner and a menu grid fetched from a per-role
 * endpoint: first shown from a local cache, then replaced by the server reply. Both paths fill
 * shared fields and post a message whose handler calls refreshMenu, which redraws the views and
 * hands the summed menu counts to the activity as that role's unread count. Grid and header taps
 * are routed by the current role to the matching screen.
 */
package cn.privatra.app.home.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityClubActivityList;
import cn.privatra.app.club.activity.ActivityClubNews;
import cn.privatra.app.club.activity.ActivityCoachEliminateCourseRecord;
import cn.privatra.app.club.activity.ActivityCoachList;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.MeasuredGridView;
import cn.privatra.app.crm.activity.ActivityCoachUseCoachCardTimes;
import cn.privatra.app.crm.activity.ActivityDirectorAllStoreStatistics;
import cn.privatra.app.crm.activity.ActivityDirectorManageCoach;
import cn.privatra.app.crm.activity.ActivityDirectorManageMemberShip;
import cn.privatra.app.crm.activity.ActivityDirectorQueryStatisticsRecord;
import cn.privatra.app.crm.activity.ActivityManageMemberList;
import cn.privatra.app.crm.activity.ActivityManageQueryMyData;
import cn.privatra.app.crm.activity.ActivityManageSalesRecord;
import cn.privatra.app.crm.activity.ActivityMembershipLocation;
import cn.privatra.app.crm.activity.ActivityReceptionistChargeMoney;
import cn.privatra.app.crm.activity.ActivityReceptionistCourseEliminateRecord;
import cn.privatra.app.crm.activity.ActivityReceptionistCourseEliminateScan;
import cn.privatra.app.crm.activity.ActivityReceptionistMemberScan;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.service.ServiceMembershipLocation;
import cn.privatra.app.gym.activity.ActivityGymDetail;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.adapter.AdapterHomeClubMenuGrid;
import cn.privatra.app.home.model.ItemClubHeaderMenu;
import cn.privatra.app.home.model.ItemClubMenu;
import cn.privatra.app.home.model.ItemClubWarning;
import cn.privatra.app.mall.activity.ActivityMallHome;
import cn.privatra.app.moments.activity.ActivityMomentsList;
import cn.privatra.app.order.activity.ActivityGroupCourseList;
import cn.privatra.app.order.activity.ActivitySchedule;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ViewHomeClubRoleContent extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ActivityHome mActivity;
    private RequestQueue mQueue;
    private OnHeaderMenuItemClick mOnHeaderMenuItemClick;
    private AdapterHomeClubMenuGrid mAdapterMenu;
    /**
     * Prefix of the local cache key; the full key also appends club id, role and user id, so each
     * cached menu belongs to one club, role and user.
     */
    private final String DB_CACHE_ROLE = "db_cache_role324";
    /**
     * What-code of the only message the handler acts on; both the cache and the server path send
     * it after replacing the menu fields.
     */
    private final int MSG_GET_ROLE_MENU_SUCCESS = 0x10c;
    /**
     * Menu endpoint per role. User maps to an empty string because the user menu comes from the
     * club object in refreshData, and refreshRole and bindData never request it for that role.
     */
    private final HashMap<ItemUser.RoleType, String> API_ROLE_MENU = new HashMap<ItemUser.RoleType, String>() {
        {
            put(ItemUser.RoleType.User, "");
            put(ItemUser.RoleType.Coach, Constant.ROOT_URL + "app/club/coache/my-is-coach-list");
            put(ItemUser.RoleType.Membership, Constant.ROOT_URL + "app/club/membership/maintain/get-home");
            put(ItemUser.RoleType.Receptionist, Constant.ROOT_URL + "app/club/membership/receptionist/get-home");
            put(ItemUser.RoleType.Director, Constant.ROOT_URL + "app/club/coache/my-is-manageList");
        }
    };

    public ViewHomeClubRoleContent(Context context) {
        this(context, null);
    }

    public ViewHomeClubRoleContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The constructors only create the layout; nothing is inflated until init is called.
     */
    public ViewHomeClubRoleContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called once, after construction and before any refresh call, since the fields it
     * sets are read by every other method. The order matters: the adapter and role must exist
     * before bindData, and listeners need the views that initView finds.
     */
    public void init(ActivityHome activity, RequestQueue queue) {
        this.mActivity = activity;
        this.mQueue = queue;
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private View layMembershipLocation;
    private ImageView ivMembershipLocationShadow;
    private TextView tvBandStatus;
    private LinearLayout layHeaderMenu;
    private View layMenuDivide;
    private TextView tvWarning;
    private MeasuredGridView gvMenu;

    private void initVariable() {
        mAdapterMenu = new AdapterHomeClubMenuGrid(mActivity);
        mOnHeaderMenuItemClick = new OnHeaderMenuItemClick();
        // Starting role is read from preferences; later changes arrive through refreshRole.
        mCurrentRoleType = SPUtils.getInstance().getCurrentRole();
    }

    private void initView() {
        inflate(mActivity, R.layout.view_home_club_role_content, this);

        layMembershipLocation = findViewById(R.id.lay_home_club_membership_location);
        ivMembershipLocationShadow = (ImageView) findViewById(R.id.iv_home_club_membership_location_shadow);
        tvBandStatus = (TextView) findViewById(R.id.tv_home_club_band_status);
        layHeaderMenu = (LinearLayout) findViewById(R.id.lay_home_club_header_menu);
        layMenuDivide = findViewById(R.id.lay_home_club_menu_divide);
        tvWarning = (TextView) findViewById(R.id.tv_home_club_warning);
        gvMenu = (MeasuredGridView) findViewById(R.id.gv_home_club_menu);

        // The grid is made non-focusable so it does not take focus from the rest of the screen.
        gvMenu.setFocusable(false);
    }

    private void initListener() {
        tvBandStatus.setOnClickListener(this);
        layMembershipLocation.setOnClickListener(this);
        gvMenu.setOnItemClickListener(this);
    }

    /**
     * For non-user roles the cached menu is shown at once, before any server reply; the user role
     * waits for refreshData.
     */
    private void bindData() {
        gvMenu.setAdapter(mAdapterMenu);

        if (mCurrentRoleType != ItemUser.RoleType.User)
            getRoleDataFromCache();
    }

    /**
     * The band status text is only visible when the role is User and mClub.bandInfo is non-null
     * (see refreshBandStatus), so a tap on it always has a club with band info.
     */
    @Override
    public void onClick(View v) {
        if (v == tvBandStatus) {
            ActivityWeb.redirectToActivity(mActivity, mClub.bandInfo.detailUrl, null);
        } else if (v == layMembershipLocation) {
            ActivityMembershipLocation.redirectToActivity(mActivity);
        }
    }

    /**
     * When the role really changes, the old role's lists and views are cleared first so its menu
     * never shows under the new role. The server request runs even if the role is unchanged, which
     * makes this also a plain reload for non-user roles.
     */
    public void refreshRole(ItemUser.RoleType roleType) {
        if (roleType != mCurrentRoleType) {
            mHeaderMenuItems.clear();
            mMenuItems.clear();

            layHeaderMenu.removeAllViews();
            tvWarning.setVisibility(GONE);
            layMenuDivide.setVisibility(GONE);
            mAdapterMenu.notifyDataSetChanged(mMenuItems);

            mCurrentRoleType = roleType;
        }
        if (mCurrentRoleType != ItemUser.RoleType.User)
            getRoleMenuDataFromServer();
    }

    private List<ItemClubHeaderMenu> mHeaderMenuItems = new ArrayList<>();
    private List<ItemClubMenu> mMenuItems = new ArrayList<>();
    private ObjectAnimator mLocationAnim;
    private ItemUser.RoleType mCurrentRoleType;
    private ItemClubWarning mWarningItem;
    private ItemClub mClub;

    /**
     * Only the user role builds its menu here, copying mClub.userMenus into the shared list. Other
     * roles keep the server menu, but every call still updates the location indicator and the band
     * status for the new club.
     */
    public void refreshData(ItemClub club) {
        mClub = club;

        if (mCurrentRoleType == ItemUser.RoleType.User) {
            mHeaderMenuItems.clear();
            tvWarning.setVisibility(GONE);

            mMenuItems.clear();
            mMenuItems.addAll(mClub.userMenus);
            refreshMenu();
        }
        refreshMembershipLocation();
        refreshBandStatus();
    }

    /**
     * Band info is shown only to plain users and only when the club supplies it; any other case
     * hides the text.
     */
    private void refreshBandStatus() {
        if (mCurrentRoleType == ItemUser.RoleType.User && mClub.bandInfo != null) {
            tvBandStatus.setVisibility(VISIBLE);
            tvBandStatus.setText(mClub.bandInfo.desc);
        } else
            tvBandStatus.setVisibility(GONE);
    }

    /**
     * The pulsing location indicator needs all three at once: the Membership role, location
     * sharing switched on, and the location service running. Otherwise it is hidden and its
     * animation cancelled.
     */
    public void refreshMembershipLocation() {
        if (mCurrentRoleType == ItemUser.RoleType.Membership && LocationUtils.getInstance().isShareLocation() && ServiceMembershipLocation.isRunning()) {
            showMembershipLocationAnim(true);
        } else
            showMembershipLocationAnim(false);
    }

    /**
     * The animator is built lazily on first show and reused; hiding cancels it but keeps the
     * object for the next show.
     */
    private void showMembershipLocationAnim(boolean b) {
        if (b) {
            layMembershipLocation.setVisibility(VISIBLE);
            if (null == mLocationAnim) {
                layMembershipLocation.setVisibility(VISIBLE);
                // 29 evenly spaced alpha keyframes give 28 steps; over 2800 ms with a linear
                // interpolator that is 100 ms per step. The shadow stays invisible for 400 ms,
                // fades in over 1000 ms, holds full for 500 ms, then fades to 0.1 over 900 ms
                // before the restart snaps it back to 0.
                mLocationAnim = ObjectAnimator.ofFloat(ivMembershipLocationShadow, "alpha", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.1f);
                mLocationAnim.setDuration(2800);
                mLocationAnim.setInterpolator(new LinearInterpolator());
                mLocationAnim.setRepeatCount(ObjectAnimator.INFINITE);
                mLocationAnim.setRepeatMode(ObjectAnimator.RESTART);
            }
            mLocationAnim.start();
        } else {
            layMembershipLocation.setVisibility(GONE);
            if (mLocationAnim != null)
                mLocationAnim.cancel();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_ROLE_MENU_SUCCESS:
                    refreshMenu();
                    break;
            }
        }

    };

    /**
     * Redraws everything from the shared fields: warning, header strip and grid. It must run on
     * the UI thread; refreshData calls it directly and the data callbacks go through mHandler.
     */
    private void refreshMenu() {
        // The warning appears only for non-user roles whose warning text is non-empty; refreshData
        // hides it for users anyway.
        if (mCurrentRoleType != ItemUser.RoleType.User && null != mWarningItem && !TextUtils.isEmpty(mWarningItem.warning)) {
            tvWarning.setVisibility(VISIBLE);

            if (!TextUtils.isEmpty(mWarningItem.bgColor)) {
                // A color string that fails to parse, or a background that is not a
                // GradientDrawable, is caught here, and the banner keeps its current color.
                try {
                    GradientDrawable gd = (GradientDrawable) tvWarning.getBackground();
                    gd.setColor(Color.parseColor(mWarningItem.bgColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The small text is joined after four spaces. Example: warning "AB" and small "cd"
            // give "AB    cd" (length 8), and the 10dp span covers 2..8, i.e. the spaces and "cd".
            // With no small text the span starts and ends at the same index and changes nothing.
            String tmpWarning = mWarningItem.warning + (!TextUtils.isEmpty(mWarningItem.warningSmall) ? "    " + mWarningItem.warningSmall : "");
            SpannableString spannableString = new SpannableString(tmpWarning);
            spannableString.setSpan(new AbsoluteSizeSpan(10, true), mWarningItem.warning.length(), tmpWarning.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvWarning.setText(spannableString);
        } else
            tvWarning.setVisibility(GONE);

        // An empty header list hides the strip and its divider; otherwise the strip is rebuilt
        // from scratch so repeated refreshes never stack duplicate items.
        if (mHeaderMenuItems.size() == 0) {
            layHeaderMenu.setVisibility(GONE);
            layMenuDivide.setVisibility(GONE);
        } else {
            layHeaderMenu.setVisibility(VISIBLE);
            layMenuDivide.setVisibility(VISIBLE);

            layHeaderMenu.removeAllViews();
            for (int i = 0; i < mHeaderMenuItems.size(); i++) {
                addItemToHeaderMenu(mHeaderMenuItems.get(i));
            }
        }

        // 将菜单计数之和作为当前角色的未读数
        List<ItemClubRole> roles = mActivity.getCurrentUser().roles;
        // Only the first role entry matching the current role is updated, and the activity is
        // asked to redraw its unread markers just then; with no match the count is left as it was.
        for (ItemClubRole role : roles) {
            if (role.role == mCurrentRoleType) {
                int count = 0;
                for (ItemClubMenu menuItem : mMenuItems) {
                    count += menuItem.count;
                }
                role.unreadCount = count;

                mActivity.refreshRoleUnreadStatus();
                break;
            }
        }

        // The adapter is handed the list itself because the data callbacks replace mMenuItems with
        // a new list instead of filling the old one.
        mAdapterMenu.notifyDataSetChanged(mMenuItems);
    }

    @SuppressLint("InflateParams")
    private void addItemToHeaderMenu(ItemClubHeaderMenu headerMenu) {
        // Inflating with a null parent drops the layout params of the XML root, so addView gives
        // the item the container's default LinearLayout params, and weight 1 is set on those
        // afterwards.
        View menuItem = LayoutInflater.from(mActivity).inflate(R.layout.item_club_header_menu, null);
        layHeaderMenu.addView(menuItem);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuItem.getLayoutParams();
        // Equal weight lets the header items share the strip's spare space evenly.
        layoutParams.weight = 1;

        ((TextView) menuItem.findViewById(R.id.tv_club_menu_count)).setText(String.valueOf(headerMenu.count));
        ((TextView) menuItem.findViewById(R.id.tv_club_menu_name)).setText(String.valueOf(headerMenu.name));

        // Only the listed header types, and only for Membership and Director, get the entry arrow,
        // a tag and a click listener; all other items are display only.
        boolean canClick = false;

        if (mCurrentRoleType == ItemUser.RoleType.Membership) {
            switch (headerMenu.type) {
                case "addVipUser":
                case "addPotentialUser":
                    canClick = true;
                    break;
            }
        }
        if (mCurrentRoleType == ItemUser.RoleType.Director) {
            switch (headerMenu.type) {
                case "addVipUserCount":
                case "spendClassCount":
                case "admissionCount":
                    canClick = true;
                    break;
            }
        }

        // Since only clickable items get a tag and a listener, the tag read in
        // OnHeaderMenuItemClick is never missing.
        if (canClick) {
            menuItem.findViewById(R.id.iv_club_menu_entry).setVisibility(VISIBLE);
            menuItem.setTag(headerMenu);
            menuItem.setOnClickListener(mOnHeaderMenuItemClick);
        }
    }

    /**
     * Reads the role at click time. This matches the role the item was built for, because a role
     * change removes all header views in refreshRole.
     */
    private class OnHeaderMenuItemClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            ItemClubHeaderMenu headerMenu = (ItemClubHeaderMenu) v.getTag();
            if (mCurrentRoleType == ItemUser.RoleType.Membership) {
                switch (headerMenu.type) {
                    case "addVipUser":
                        // Membership header taps open the member list in its check-new-additions
                        // mode, either members or potential customers, with a title from string
                        // resources.
                        ActivityManageMemberList.redirectToActivityAndCheckNewAdd(mActivity, ItemUser.RoleType.Membership, ItemMemberListRelatedType.MemberRole.Member, mActivity.getString(R.string.txt_membership_maintenance_member_list_title));
                        break;
                    case "addPotentialUser":
                        ActivityManageMemberList.redirectToActivityAndCheckNewAdd(mActivity, ItemUser.RoleType.Membership, ItemMemberListRelatedType.MemberRole.PotentialCustomer, mActivity.getString(R.string.txt_director_manage_coach_dialog_item_potential_customer));
                        break;
                }
            } else if (mCurrentRoleType == ItemUser.RoleType.Director) {
                switch (headerMenu.type) {
                    case "addVipUserCount":
                        // Director header taps open one statistics screen, using the header's own
                        // name as its title and passing the kind of record to list.
                        ActivityDirectorQueryStatisticsRecord.redirectToActivity(mActivity, headerMenu.name, ItemMemberListRelatedType.DirectorLookMemberType.NewIncreaseMember);
                        break;
                    case "spendClassCount":
                        ActivityDirectorQueryStatisticsRecord.redirectToActivity(mActivity, headerMenu.name, ItemMemberListRelatedType.DirectorLookMemberType.PersonalTrainingEliminateLesson);
                        break;
                    case "admissionCount":
                        ActivityDirectorQueryStatisticsRecord.redirectToActivity(mActivity, headerMenu.name, ItemMemberListRelatedType.DirectorLookMemberType.MemberComeToday);
                        break;
                }
            }
        }
    }

    /**
     * Fills the shared fields from the last successful server reply saved for this club, role and
     * user. An empty entry, a non-zero cn or a JSON error leaves the current fields untouched.
     */
    private void getRoleDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_ROLE + SPUtils.getInstance().getCurrentClubId() + mCurrentRoleType + SPUtils.getInstance().getCurrentUserId(), new GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(data);
                        if (response.cn == 0) {
                            // The fields are replaced with new lists rather than filled, and
                            // refreshMenu then hands the new menu list to the adapter.
                            mHeaderMenuItems = ItemClubHeaderMenu.parseList(JsonParserBase.getJSONArray(response.data, "header"));
                            mWarningItem = ItemClubWarning.parseItem(response.data);
                            mMenuItems = ItemClubMenu.parseList(JsonParserBase.getJSONArray(response.data, "list"));

                            mHandler.sendEmptyMessage(MSG_GET_ROLE_MENU_SUCCESS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts the base parameters to the role's endpoint. On cn 0 it replaces the shared fields,
     * schedules a redraw and caches the raw reply under the same key the cache reader builds; a
     * non-zero cn shows the server's message, and a parse or network failure shows a generic
     * network toast.
     */
    private void getRoleMenuDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        VolleyUtils.post(mQueue, API_ROLE_MENU.get(mCurrentRoleType), params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseItem = ItemResponseBase.parse(response);
                    if (responseItem.cn == 0) {
                        mHeaderMenuItems = ItemClubHeaderMenu.parseList(JsonParserBase.getJSONArray(responseItem.data, "header"));
                        mWarningItem = ItemClubWarning.parseItem(responseItem.data);
                        mMenuItems = ItemClubMenu.parseList(JsonParserBase.getJSONArray(responseItem.data, "list"));

                        mHandler.sendEmptyMessage(MSG_GET_ROLE_MENU_SUCCESS);

                        // Only replies with cn 0 are written, so the cache read in
                        // getRoleDataFromCache always holds a reply that was once accepted.
                        DBCacheUtils.saveData(DB_CACHE_ROLE + SPUtils.getInstance().getCurrentClubId() + mCurrentRoleType + SPUtils.getInstance().getCurrentUserId(), response);
                    } else
                        ToastUtils.show(responseItem.message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    /**
     * Taps are routed by the role at tap time; a role missing from this chain does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemClubMenu menu = mAdapterMenu.getItem(position);
        if (mCurrentRoleType == ItemUser.RoleType.User) {
            onUserMenuItemClick(menu);
        } else if (mCurrentRoleType == ItemUser.RoleType.Coach) {
            onCoachMenuItemClick(menu);
        } else if (mCurrentRoleType == ItemUser.RoleType.Membership) {
            onMembershipMenuItemClick(menu);
        } else if (mCurrentRoleType == ItemUser.RoleType.Receptionist) {
            onReceptionistMenuItemClick(menu);
        } else if (mCurrentRoleType == ItemUser.RoleType.Director) {
            onDirectorMenuItemClick(menu);
        }
    }

    /**
     * User menus are matched on key, not type. "feedback", "onlineCard" and every unknown key all
     * open the item's link in the web screen, so a new server-side entry still works if it carries
     * a link.
     */
    private void onUserMenuItemClick(ItemClubMenu menu) {
        switch (menu.key) {
            case "syllabus":
                ActivityGroupCourseList.redirectToActivityByOrder(mActivity, menu.name);
                break;
            case "coach":
                ActivityCoachList.redirectToActivity(mActivity, menu.name);
                break;
            case "feedback":
                ActivityWeb.redirectToActivity(mActivity, menu.link, menu.name);
                break;
            case "invite":
                ActivityClubActivityList.redirectToActivity(mActivity, menu.name);
                break;
            case "news":
                ActivityClubNews.redirectToActivity(mActivity, menu.name);
                break;
            case "circle":
                ActivityMomentsList.redirectToActivity(mActivity, menu.name);
                break;
            case "onlineCard":
                ActivityWeb.redirectToActivity(mActivity, menu.link, menu.name);
                break;
            case "mall":
                ActivityMallHome.redirectToActivity(mActivity, menu.storeId, menu.storeName, menu.storePhone);
                break;
            case "VenueDetailsType":
                // The venue detail uses the id of the club last given to refreshData, not a field
                // of the menu item.
                ActivityGymDetail.redirectToActivity(mActivity, mClub.id);
                break;
            default:
                ActivityWeb.redirectToActivity(mActivity, menu.link, menu.name);
                break;
        }
    }

    /**
     * Staff menus are matched on type; an unknown type is ignored for Coach, Membership,
     * Receptionist and Director alike.
     */
    private void onCoachMenuItemClick(ItemClubMenu menu) {
        switch (menu.type) {
            case "CoachTimeTableModels":
                ActivitySchedule.redirectToActivity(mActivity);
                break;
            case "LinkModel":
                ActivityCoachUseCoachCardTimes.redirectToActivity(mActivity);
                break;
            case "PersonalTrainerSpendRecordModel":
                ActivityCoachEliminateCourseRecord.redirectToActivity(mActivity);
                break;
            // The three member-list cases differ only in the member kind passed on: members,
            // potential members or potential customers.
            case "MemberList":
                ActivityManageMemberList.redirectToActivity(mActivity, ItemUser.RoleType.Coach, ItemMemberListRelatedType.MemberRole.Member, menu.name);
                break;
            case "potentialuser":
                ActivityManageMemberList.redirectToActivity(mActivity, ItemUser.RoleType.Coach, ItemMemberListRelatedType.MemberRole.PotentialMember, menu.name);
                break;
            case "potentialCustomers":
                ActivityManageMemberList.redirectToActivity(mActivity, ItemUser.RoleType.Coach, ItemMemberListRelatedType.MemberRole.PotentialCustomer, menu.name);
                break;
            case "SyllabusRecordList":
                ActivityGroupCourseList.redirectToActivityByManage(mActivity, menu.name);
                break;
            case "MyData":
                ActivityManageQueryMyData.redirectToActivityByCoach(mActivity, menu.name);
                break;
            case "dataquery":
                ActivityManageSalesRecord.redirectToActivity(mActivity, menu.name, ItemUser.RoleType.Coach);
                break;
            default:
                break;
        }
    }

    private void onMembershipMenuItemClick(ItemClubMenu menu) {
        switch (menu.type) {
            case "memberMaintain":
                ActivityManageMemberList.redirectToActivity(mActivity, ItemUser.RoleType.Membership, ItemMemberListRelatedType.MemberRole.Member, menu.name);
                break;
            case "potentialCustomers":
                ActivityManageMemberList.redirectToActivity(mActivity, ItemUser.RoleType.Membership, ItemMemberListRelatedType.MemberRole.PotentialCustomer, menu.name);
                break;
            case "MyData":
                ActivityManageQueryMyData.redirectToActivityByMemberShip(mActivity, menu.name);
                break;
            case "dataquery":
                ActivityManageSalesRecord.redirectToActivity(mActivity, menu.name, ItemUser.RoleType.Membership);
                break;
            // Leads to the same screen as a tap on the location indicator.
            case "gps":
                ActivityMembershipLocation.redirectToActivity(mActivity);
                break;
            default:
                break;
        }
    }

    /**
     * The scan and record screens get the menu name as their title; the charge and course scan
     * screens take none.
     */
    private void onReceptionistMenuItemClick(ItemClubMenu menu) {
        switch (menu.type) {
            case "memberSearch":
                ActivityReceptionistMemberScan.redirectToActivity(mActivity, menu.name);
                break;
            case "valueCardCash":
                ActivityReceptionistChargeMoney.redirectToActivity(mActivity);
                break;
            case "courseCounsum":
                ActivityReceptionistCourseEliminateScan.redirectToActivity(mActivity);
                break;
            case "consumeRecords":
                ActivityReceptionistCourseEliminateRecord.redirectToActivity(mActivity, menu.name);
                break;
            case "dataquery":
                ActivityManageSalesRecord.redirectToActivity(mActivity, menu.name, ItemUser.RoleType.Receptionist);
                break;
            default:
                break;
        }
    }

    private void onDirectorMenuItemClick(ItemClubMenu menu) {
        switch (menu.type) {
            // Web-linked director items pass an empty title, unlike the user menu, which passes
            // the item name.
            case "dashboard":
                ActivityWeb.redirectToActivity(mActivity, menu.link, "");
                break;
            case "allmembers":
                ActivityManageMemberList.redirectToActivity(mActivity, ItemUser.RoleType.Director, ItemMemberListRelatedType.MemberRole.Member, menu.name);
                break;
            case "coachMange":
                ActivityDirectorManageCoach.redirectToActivity(mActivity, menu.name);
                break;
            case "membershipManage":
                ActivityDirectorManageMemberShip.redirectToActivity(mActivity, menu.name);
                break;
            case "statistics":
                ActivityDirectorAllStoreStatistics.redirectToActivity(mActivity, menu.name);
                break;
            case "dataquery":
                // Only the director's data query passes the item's sales card type, through its
                // own entry method.
                ActivityManageSalesRecord.redirectToActivityByDirector(mActivity, menu.name, menu.itemSalesCardType);
                break;
            case "feedbackManage":
                ActivityWeb.redirectToActivity(mActivity, menu.link, "");
                break;
            case "SyllabusRecordList":
                ActivityGroupCourseList.redirectToActivityByManage(mActivity, menu.name);
                break;
            case "gps":
                ActivityMembershipLocation.redirectToActivity(mActivity);
                break;
            default:
                break;
        }
    }
}
