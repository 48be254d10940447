/*
 * Shows the people a managing role looks after, across three pager tabs: two list tabs with sort
 * or filter options, and a to-do tab whose label carries an unread count. The static redirect
 * methods pack the roles, an optional membership or coach id, a title and a check-new-add flag
 * into the intent. onCreate reads these back, builds views and listeners, then bindData picks
 * server endpoints and option lists from the source and target role pair. The chosen option for
 * each list tab is kept both in mLastMenuPositions and in SPUtils under a key built from both
 * roles. Search edits, tab clicks, page swipes and filter picks all end in loadData on the current
 * fragment, with mOrderType and mSearchContent.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterManageMemberListPager;
import cn.privatra.app.crm.fragment.FragmentManageMemberList;
import cn.privatra.app.crm.fragment.FragmentManageMemberTodo;
import cn.privatra.app.crm.model.ItemManageFilterMenu;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemPopWindowMenu;
import cn.privatra.app.crm.model.ManageOrderType;
import cn.privatra.app.crm.view.DialogManageFilterMenu;
import cn.privatra.app.crm.view.DialogManageMemberListMenu;
import cn.privatra.app.crm.view.ViewManageIndicator;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

public class ActivityManageMemberList extends BaseActivity implements View.OnClickListener, ViewManageIndicator.OnIndicatorTabClickListener, ViewPager.OnPageChangeListener,
        TextWatcher, DialogManageFilterMenu.OnMenuItemClickListener
{
    /**
     * Intent extra keys shared by redirectToActivity, which writes them, and initVariable, which
     * reads them back.
     */
    private static final String INTENT_SOURCE_USER_ROLE = "intent_source_user_role";
    private static final String INTENT_TARGET_MEMBER_ROLE = "intent_target_user_role";
    private static final String INTENT_MEMBERSHIP_OR_COACH_ID = "intent_source_user_id";
    private static final String INTENT_TITLE = "intent_tag_title";
    private static final String INTENT_CHECK_NEW_ADD = "intent_check_new_add";

    /**
     * Role of the signed-in manager. Together with mTargetMemberRole it picks the endpoints, the
     * option lists and the preference keys.
     */
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;// 代表的是顶部三个 tab 对应 需要展示 的 用户类别
    /**
     * Zero when the list belongs to the signed-in user. A non-zero id hides the title menu and is
     * sent as membershipId in the to-do count request.
     */
    private int mMembershipOrCoachId;
    private String mTitle;
    private View ivBack;
    private View ivMenu;
    private TitleView layTitle;
    private EditText etSearch;
    private View laySearchHint;
    private ViewManageIndicator layIndicator;
    private ViewPager vpMembers;
    private AdapterManageMemberListPager mAdapter;
    private Activity mActivity;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen. The enum roles go into
     * the intent as serializable extras, and initVariable reads them back with
     * getSerializableExtra.
     */
    private static void redirectToActivity(Context context, ItemUser.RoleType sourceUserRole, int membershipOrCoachId, ItemMemberListRelatedType.MemberRole targetRole, String title, boolean isCheckNewAdd)
    {
        Intent intent = new Intent(context, ActivityManageMemberList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_SOURCE_USER_ROLE, sourceUserRole);
        intent.putExtra(INTENT_MEMBERSHIP_OR_COACH_ID, membershipOrCoachId);
        intent.putExtra(INTENT_TARGET_MEMBER_ROLE, targetRole);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_CHECK_NEW_ADD, isCheckNewAdd);
        context.startActivity(intent);
    }

    /**
     * Opens the screen on the filter tab, preset to the "added this month" option (see
     * initVariable).
     */
    public static void redirectToActivityAndCheckNewAdd(Context context, ItemUser.RoleType sourceUserRole, ItemMemberListRelatedType.MemberRole targetRole, String title)
    {
        redirectToActivity(context, sourceUserRole, 0, targetRole, title, true);
    }

    public static void redirectToActivity(Context context, ItemUser.RoleType sourceUserRole, ItemMemberListRelatedType.MemberRole targetRole, String title)
    {
        redirectToActivity(context, sourceUserRole, 0, targetRole, title, false);
    }

    /**
     * Use a non-zero id to view another person's list. That hides the "..." menu and scopes the
     * to-do count request by membershipId.
     */
    public static void redirectToActivityByDirector(Context context, ItemUser.RoleType sourceUserRole, int membershipOrCoachId, ItemMemberListRelatedType.MemberRole targetRole, String title)
    {
        redirectToActivity(context, sourceUserRole, membershipOrCoachId, targetRole, title, false);
    }

    /**
     * The order matters. initView needs the roles and id read by initVariable, initListener needs
     * the views found by initView, and bindData needs both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_member_list);
        initVariable();
        initView();
        initListener();
        bindData();

    }

    private RequestQueue mQueue;

    private boolean mIsCheckNewAdd;

    /**
     * Runs on every return to the foreground, so the right-hand menu and the to-do badge are
     * fetched again each time.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        loadRightTitleMenuFromServer();
        loadUnreadTodoCountFromServer();
    }

    /**
     * Stops this screen's Volley queue before teardown, so queued requests are no longer
     * dispatched.
     */
    @Override
    protected void onDestroy()
    {
        if (mQueue != null)
        {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable()
    {
        mActivity =this;
        mQueue = Volley.newRequestQueue(mActivity);
        // Casts back the enum extras that redirectToActivity stored.
        mSourceUserRole = (ItemUser.RoleType) getIntent().getSerializableExtra(INTENT_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getIntent().getSerializableExtra(INTENT_TARGET_MEMBER_ROLE);
        mMembershipOrCoachId = getIntent().getIntExtra(INTENT_MEMBERSHIP_OR_COACH_ID, 0);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);

        // For a check-new-add launch, tab 1's stored choice is overwritten before the loop below
        // copies the stored choices. Index 1 of the potential-customer filter list and index 4 of
        // every member filter list are both AddThisMonth. So either way the tab opens on "added
        // this month".
        mIsCheckNewAdd = getIntent().getBooleanExtra(INTENT_CHECK_NEW_ADD, false);
        if (mIsCheckNewAdd)
        {
        	setSelectFilterPosition(1, mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer ? 1 : 4);
        }
        // Fills the in-memory copy from preferences. A key never saved yields 0, the first option.
        for(int i =0;i<MENU_COUNT;i++)
        {
        	mLastMenuPositions[i] = getSelectFilterPosition(i);
        }
    }

    private ImageView btnAddPotential;

    private void initView()
    {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        // The button is always created, and only its visibility changes. This keeps ivMenu
        // non-null for initListener and for loadRightTitleMenuFromServer.
        ivMenu = layTitle.addImageButton(false, R.drawable.ic_main_certified_club_more, ScreenUtils.dip2px(mActivity, 6.5f));
        if (mSourceUserRole == ItemUser.RoleType.Coach || mSourceUserRole == ItemUser.RoleType.Membership ) {//只有VIP教练或VIP会籍顾问可以看到 "..."
        	 if (mMembershipOrCoachId == 0) {
        		 ivMenu.setVisibility(View.VISIBLE);
			}else {
				ivMenu.setVisibility(View.GONE);
			}
		}else {//在老板端，不需要显示“...”按钮
			ivMenu.setVisibility(View.GONE);
		}

        etSearch = (EditText) findViewById(R.id.et_manage_member_list_search);
        laySearchHint = findViewById(R.id.lay_manage_member_list_search_hint);

        layIndicator = (ViewManageIndicator) findViewById(R.id.lay_manage_member_list_indicator);
        vpMembers = (ViewPager) findViewById(R.id.vp_manage_member_list);
        // With three pages and a limit of 3, every tab's fragment stays alive while you swipe.
        vpMembers.setOffscreenPageLimit(3);

        btnAddPotential = (ImageView) findViewById(R.id.iv_manage_member_list_add_potential);

    }

    private void initListener()
    {
        ivBack.setOnClickListener(this);
        ivMenu.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        vpMembers.addOnPageChangeListener(this);
        btnAddPotential.setOnClickListener(this);
    }

    private String mTodoCountUrl;
    private String mRightTitleMenuUrl;

    private List<ItemPopWindowMenu> mRightTitleMenus;

    private static final int MSG_SHOW_ADD_POTENTIAL_CUSTOMER = 100;
    /**
     * Created on the main thread, so handleMessage runs there. The network callback only posts a
     * message, and the button is changed here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == MSG_SHOW_ADD_POTENTIAL_CUSTOMER)
            {
                // Hidden first, so a fresh menu that lacks the entry also clears a button that was
                // shown before.
                btnAddPotential.setVisibility(View.GONE);
                // 通过顶部的更多按钮对应的 取决于 是否显示 添加潜在会员 按钮
                if (mRightTitleMenus == null || mRightTitleMenus.size() == 0)
                {
                    return;
                }
                else
                {
                    for (int i = 0;i<mRightTitleMenus.size();i++)
                    {
                        // Compares the string form of menuType. Showing the button needs a
                        // matching entry, a Coach or Membership manager, and potential customers
                        // as the target role.
                        if ("addpotential".equals(mRightTitleMenus.get(i).menuType.toString()))
                        {
                        	//当前是vip会籍或者私人教练，然后目标是潜在会员
                        	 if ((mSourceUserRole == ItemUser.RoleType.Coach //管理者为私人教练
                             		|| mSourceUserRole ==  ItemUser.RoleType.Membership )   //管理者为VIP会籍
                        	 	&&(mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) //管理的类型为潜在会员
                             	)
                        	{
                        		btnAddPotential.setVisibility(View.VISIBLE);
                                return;
                        	}
                        }
                    }
                    return;
                }
            }
        }
    };

    /**
     * Prefix of the per-tab keys. The full key appends the string forms of both roles and the tab
     * index, so each role pair keeps its own choices.
     */
    private static final String SP_FILTER_MENU_POSITION = "sp_filter_menu_position" + "9fk1";

    /**
     * Cleared after the first click that finds no menu data, and never set back here. Later clicks
     * with empty data just return.
     */
    private boolean isLoadRightMenuOnce = true;//仅在第一次弹窗无数据时请求 一次，免得用户频繁点击导致频繁请求网络

    /**
     * Returns 0, the first option, when nothing has been stored for this role pair and tab.
     */
    private int getSelectFilterPosition(int tabPosition)
    {
        return SPUtils.getInstance().getInt(SP_FILTER_MENU_POSITION + mSourceUserRole + mTargetMemberRole + tabPosition, 0);
    }

    private void setSelectFilterPosition(int tabPosition, int position)
    {
        SPUtils.getInstance().putInt(SP_FILTER_MENU_POSITION + mSourceUserRole + mTargetMemberRole + tabPosition, position);
    }

    /**
     * Index i of dialogFilterMenus, mTabMenuItems and mLastMenuPositions all refer to list tab i
     * (0 or 1). Tab 2 is the to-do tab and has no filter menu.
     */
    private List<DialogManageFilterMenu> dialogFilterMenus = new ArrayList<DialogManageFilterMenu>();
    private List<List<ItemManageFilterMenu>> mTabMenuItems = new ArrayList<List<ItemManageFilterMenu>>();
    /**
     * The data value of the chosen option. It is passed to FragmentManageMemberList.loadData as
     * the sort or filter code.
     */
    private int mOrderType;
    private static final int MENU_COUNT = 2;
	private int[] mLastMenuPositions = {0, 0};
    
    /**
     * The first matching role predicate sets the to-do count URL, the right-menu URL and both
     * option lists. The director branch sets no right-menu URL, which is why
     * loadRightTitleMenuFromServer skips that case. Potential-customer branches offer 2 sort and 6
     * filter options. Member branches offer 5 sort options and 9 or 10 filters, with CoachMember
     * only for director and membership managers.
     */
    private void bindData()
    {
        layTitle.setTitle(mTitle);
        ManageOrderType[] menuArray1 = new ManageOrderType[0];
        ManageOrderType[] menuArray2 = new ManageOrderType[0];

        if(ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole)){
            mTodoCountUrl = ("app/club/charge/get-todo-count");

            menuArray1 = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
                    ManageOrderType.RecentlySignIn,
                    ManageOrderType.FarthestSignIn,
                    ManageOrderType.RecentlyAdd
            };

            menuArray2 = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.DueToSoon,
                    ManageOrderType.HasDue,
                    ManageOrderType.RecentlyBirthday,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
                    ManageOrderType.CoachMember,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };

        }else if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)){
            mTodoCountUrl = ("app/club/membership/maintain/get-membership-todo-count");
            mRightTitleMenuUrl = "app/club/membership/maintain/get-vip-user-right-menu";
            menuArray1 = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
                    ManageOrderType.RecentlySignIn,
                    ManageOrderType.FarthestSignIn,
                    ManageOrderType.RecentlyAdd
            };
            menuArray2 = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.DueToSoon,
                    ManageOrderType.HasDue,
                    ManageOrderType.RecentlyBirthday,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
                    ManageOrderType.CoachMember,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };
        }else if(ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)){
            mTodoCountUrl = ("app/club/membership/maintain/get-membership-todo-count");
            mRightTitleMenuUrl = "app/club/membership/maintain/get-potential-user-right-menu";
            menuArray1 = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance
            };
            menuArray2 = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };
        }else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole,mTargetMemberRole)) {
        	 mTodoCountUrl = ("app/club/coache/get-coach-todo-count");
        	 mRightTitleMenuUrl = "app/club/coache/get-vip-user-right-menu";
        	 menuArray1 = new ManageOrderType[]{
                     ManageOrderType.RecentlyMaintenance,
                     ManageOrderType.FarthestMaintenance,
                     ManageOrderType.RecentlySignIn,
                     ManageOrderType.FarthestSignIn,
                     ManageOrderType.RecentlyAdd
             };
             menuArray2 = new ManageOrderType[]{
                     ManageOrderType.UnMaintenanceThisMonth,
                     ManageOrderType.DueToSoon,
                     ManageOrderType.HasDue,
                     ManageOrderType.RecentlyBirthday,
                     ManageOrderType.AddThisMonth,
                     ManageOrderType.AllotThisMonth,
                     ManageOrderType.FocusHigh,
                     ManageOrderType.FocusNormal,
                     ManageOrderType.FocusLow
             };
		}else if (ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
			mTodoCountUrl = ("app/club/coache/get-coach-todo-count");
			mRightTitleMenuUrl = "app/club/coache/get-potential-user-right-menu";
			menuArray1 = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
                    ManageOrderType.RecentlySignIn,
                    ManageOrderType.FarthestSignIn,
                    ManageOrderType.RecentlyAdd
            };
			menuArray2 = new ManageOrderType[]{
					ManageOrderType.UnMaintenanceThisMonth,
					ManageOrderType.DueToSoon,
                    ManageOrderType.HasDue,
                    ManageOrderType.RecentlyBirthday,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };
		}else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
			 mTodoCountUrl = ("app/club/coache/get-coach-todo-count");
			 mRightTitleMenuUrl = "app/club/coache/get-potential-customer-right-menu";
			 menuArray1 = new ManageOrderType[]{
                     ManageOrderType.RecentlyMaintenance,
                     ManageOrderType.FarthestMaintenance
             };
			 menuArray2 = new ManageOrderType[]{
					 ManageOrderType.UnMaintenanceThisMonth,
					 ManageOrderType.AddThisMonth,
					 ManageOrderType.AllotThisMonth,
					 ManageOrderType.FocusHigh,
					 ManageOrderType.FocusNormal,
					 ManageOrderType.FocusLow
			 };
		}

        // The adapter receives the same roles and id, so its fragments can scope their own
        // requests.
        mAdapter = new AdapterManageMemberListPager(getSupportFragmentManager(), mSourceUserRole, mTargetMemberRole, mMembershipOrCoachId);
        vpMembers.setAdapter(mAdapter);

        HashSet<Integer> countTabIndices = new HashSet<Integer>();
        countTabIndices.add(2);
        // Three tabs. Index 2, the last tab, shows a count badge in place of the arrow.
        layIndicator.init(3, countTabIndices, vpMembers, R.id.lv_manage_member_list, this, ScreenUtils.dip2px(mActivity, 20));

        // Each of the three tabs is a third of the screen wide. A dialog is centred under its tab
        // at screenWidth/6 + i*screenWidth/3 minus half its width. For example, at 1080 px wide
        // with a 300 px dialog: tab 0 gives 180 - 150 = 30, and tab 1 gives 180 + 360 - 150 = 390.
        int screenWidth = ScreenUtils.getScreenWidth(mActivity);
        int dialogFilterMenuWidth = ScreenUtils.dip2px(mActivity, 100);
        // 40 dp times 3 plus 13 dp, which is 133 dp. It is passed right after the x offset.
        int dialogFilterMenuHeight = ScreenUtils.dip2px(mActivity, 40 * 3 + 13);

		mTabMenuItems.add(ItemManageFilterMenu.parseList(mActivity, menuArray1));
        mTabMenuItems.add(ItemManageFilterMenu.parseList(mActivity, menuArray2));
        for (int i = 0; i < MENU_COUNT; i++) {
            // The tab label shows the text of its remembered option. The stored index was saved
            // under the same role pair that chose this list, so it indexes the same list.
            layIndicator.setTabName(i, mTabMenuItems.get(i).get(mLastMenuPositions[i]).content);
        	dialogFilterMenus.add(DialogManageFilterMenu.build(mActivity, i).setOnItemClickListener(this).setData(mTabMenuItems.get(i))
            .setLayoutAttributes(Gravity.TOP | Gravity.START, screenWidth / 6 + i * screenWidth / 3 - dialogFilterMenuWidth / 2, dialogFilterMenuHeight, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	dialogFilterMenus.get(i).setSelectedPosition(mLastMenuPositions[i]);
		}
        // A check-new-add launch starts on tab 1, where initVariable preset the filter. Otherwise
        // it starts on tab 0.
        final int defaultPosition = mIsCheckNewAdd ? 1 : 0; // 默认选中哪一个 Tab
        mOrderType = (Integer) mTabMenuItems.get(defaultPosition).get(dialogFilterMenus.get(defaultPosition).getSelectedPosition()).data;
        // Deferred to the indicator's message queue, so it runs after onCreate finishes rather
        // than during it. The first load uses an empty search string.
        layIndicator.post(new Runnable()
        {
            @Override
            public void run()
            {
                layIndicator.setTabName(2, getString(R.string.txt_membership_maintenance_member_list_column_to_do));
                layIndicator.setChosenTabPosition(defaultPosition);
                vpMembers.setCurrentItem(defaultPosition, false);
                ((FragmentManageMemberList) mAdapter.getItem(defaultPosition)).loadData(mOrderType, "");
            }
        });
    }

    // 在顶部的待办 Tab 上 显示 未处理的待办事项 的数量
    public void loadUnreadTodoCountFromServer()
    {
        // type is potentialUser for either potential-customer case and vipUser otherwise.
        // personVip is sent only for the two coach cases, 1 for potential members and 0 for VIP
        // members.
        HashMap parms = VolleyUtils.getBaseHttpParams();
        parms.put("type", ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole,mTargetMemberRole)||
                ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole,mTargetMemberRole)?"potentialUser":"vipUser");
        if (mMembershipOrCoachId!=0){
            parms.put("membershipId",mMembershipOrCoachId+"");
        }
        if (ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole,mTargetMemberRole)){ //私人教练查看自己的潜在会员
            parms.put("personVip","1");
        }else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole,mTargetMemberRole)){ //私人教练查看自己的VIP会员
            parms.put("personVip","0");
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + mTodoCountUrl, parms, new VolleyUtils.OnResponseListener()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    // The badge is updated only when cn is 0. A failed, malformed or error
                    // response leaves the previous count.
                    if (responseBase.cn == 0)
                    {
                        int unreadCount = JsonParserBase.getInt(responseBase.data, "count");
                        layIndicator.setTabCount(2, unreadCount);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error)
            {

            }
        });
    }

    private void loadRightTitleMenuFromServer()
    {
        // The button is disabled while the request is in flight, and both callbacks enable it
        // again. Enabling it before parsing keeps it usable even if the JSON is bad.
        if(!ItemMemberListRelatedType.isDirectorToManageAllMember(mSourceUserRole, mTargetMemberRole)){ // 老板端不加载顶部更多菜单
            HashMap parms = VolleyUtils.getBaseHttpParams();
            ivMenu.setEnabled(false);
            VolleyUtils.post(mQueue, Constant.ROOT_URL + mRightTitleMenuUrl, parms, new VolleyUtils.OnResponseListener()
            {
                @Override
                public void onSuccess(String response)
                {
                    ivMenu.setEnabled(true);
                    try
                    {
                        ItemResponseBase responseBase = ItemResponseBase.parse(response);
                        if (responseBase.cn == 0)
                        {
                            // Replaces the cached menu that onClick shows. The handler message
                            // then decides whether the add button is visible.
                            mRightTitleMenus = ItemPopWindowMenu.parserRightTitleMenuItems(responseBase.data);
                            mHandler.sendEmptyMessage(MSG_SHOW_ADD_POTENTIAL_CUSTOMER);
                        }
                        else
                        {
                            // Shows the server's message when cn is not 0. The cached menu from an
                            // earlier load is kept.
                            ToastUtils.show(responseBase.message);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error)
                {
                    ivMenu.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }
    /**
     * Back finishes the screen. The menu button either opens the menu or retries the load. The add
     * button opens the add screen for the current potential-customer mode.
     */
    @Override
    public void onClick(View v)
    {
        if (v == ivBack)
        {
            finish();
        }
        else if (v == ivMenu)
        {
        	//菜单数据可能没有及时装载完成，此时没有数据，再次装载
            if (mRightTitleMenus == null ||mRightTitleMenus.isEmpty())
            {
            	if (isLoadRightMenuOnce) { //仅在第一次弹窗无数据时请求 一次，免得用户频繁点击导致频繁请求网络
            		loadRightTitleMenuFromServer();
				}
            	isLoadRightMenuOnce = false;
                return;
            }
            // The dialog is built once and reused. Its items are refreshed from the latest cache
            // on every open.
            if (mTitleRightMenu == null)
            {
                mTitleRightMenu = DialogManageMemberListMenu.create(mActivity).setCurrentRole(mSourceUserRole, mTargetMemberRole);
            }
            mTitleRightMenu.setSourceItems(mRightTitleMenus, null);
            mTitleRightMenu.showWindow();
        }
        else if (v == btnAddPotential)
        {
            // Only the two potential-customer cases open a screen. Coach and membership managers
            // use different entry points. The keyboard is closed in every case.
            if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
                ActivityAddOrEditPotentialCustomer.redirectToActivityByCoach(mActivity);
            }else if(ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)){
                ActivityAddOrEditPotentialCustomer.redirectToActivityByMemberShip(mActivity);
			}
            ScreenUtils.closeSoftInput(mActivity);
        }
    }

    private DialogManageMemberListMenu mTitleRightMenu;

    private String mSearchContent;

    /**
     * Every edit, including clearing the text, reloads the current tab with the new search. The
     * list tabs also keep their current mOrderType.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        mSearchContent = etSearch.getText().toString();
        // The hint overlay is visible only while the box is empty.
        laySearchHint.setVisibility(TextUtils.isEmpty(mSearchContent) ? View.VISIBLE : View.GONE);

        Fragment fragment = mAdapter.getItem(layIndicator.getChosenTabPosition());
        if (fragment instanceof FragmentManageMemberList)
        {
            ((FragmentManageMemberList) fragment).loadData(mOrderType, mSearchContent);
        }
        else if (fragment instanceof FragmentManageMemberTodo)
        {
            ((FragmentManageMemberTodo) fragment).loadData(mSearchContent);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    /**
     * Hands out the activity's own queue. Requests added through it are stopped along with this
     * screen in onDestroy.
     */
    public RequestQueue getRequestQueue()
    {
        return mQueue;
    }


    /**
     * A click on a list tab opens its filter dialog, even when that tab is already current. A
     * click on the to-do tab reloads it with the current search.
     */
    @Override
    public void onTabClick(int tabIndex)
    {
        if(layIndicator.getChosenTabPosition()!= tabIndex)
        {
            // Only a different tab changes the page. The change reaches onPageSelected, which
            // reloads that page.
            vpMembers.setCurrentItem(tabIndex);
        }
        if (tabIndex < MENU_COUNT)
        {
            dialogFilterMenus.get(tabIndex).show();
        }
        else
        {
            ((FragmentManageMemberTodo) mAdapter.getItem(2)).loadData(mSearchContent);
        }
    }

    /**
     * Runs on both swipes and programmatic page changes.
     */
    @Override
    public void onPageSelected(int position)
    {
        // On list tabs, mOrderType switches to that tab's remembered option. On the to-do tab it
        // keeps the last list value, which applies when the user moves back.
        if (position < MENU_COUNT)
            mOrderType = (Integer) mTabMenuItems.get(position).get(mLastMenuPositions[position]).data;

        vpMembers.setCurrentItem(position);

        // The indicator is updated before the lookup below, because the fragment is chosen by the
        // indicator's position.
        layIndicator.setChosenTabPosition(position);
        Fragment fragment = mAdapter.getItem(layIndicator.getChosenTabPosition());
        if (fragment instanceof FragmentManageMemberList)
        {
            ((FragmentManageMemberList) fragment).loadData(mOrderType, mSearchContent);
        }
        else if (fragment instanceof FragmentManageMemberTodo)
        {
            ((FragmentManageMemberTodo) fragment).loadData(mSearchContent);
        }
    }

	/**
	 * Called only from the filter dialogs of tabs 0 and 1, so the fragment found below is a list
	 * fragment. The choice is stored in memory and in preferences, so it survives a restart for
	 * this role pair.
	 */
	@Override
	public void onFilterItemClick(int tabIndex, int position) {
		mLastMenuPositions[tabIndex] = position;
		setSelectFilterPosition(tabIndex, position);
        ItemManageFilterMenu menu = mTabMenuItems.get(tabIndex).get(position);
        mOrderType = (Integer) menu.data;

        // The tab label becomes the chosen option's text, and the tab is marked chosen before
        // reloading with the current search.
        layIndicator.setTabName(tabIndex, menu.content);
        layIndicator.setChosenTabPosition(tabIndex);
        ((FragmentManageMemberList) mAdapter.getItem(layIndicator.getChosenTabPosition())).loadData(mOrderType, mSearchContent);
	}
}
