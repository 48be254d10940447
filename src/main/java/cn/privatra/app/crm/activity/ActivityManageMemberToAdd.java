/*
 * Shows a two-tab pager of people who can be added under the current pair of source and target
 * roles. Each tab has its own popup menu, and the chosen entry is stored in shared preferences
 * under a key for that role pair and tab. onCreate runs initVariable, initView, initListener and
 * bindData in that order. bindData picks the request path, title, search hint, warning text and
 * the two menu lists from the role pair, then builds the pager adapter, the indicator and one menu
 * per tab. Tab clicks, menu picks, page swipes and search edits all call loadData on the chosen
 * tab's fragment, using the shared mOrderType and mSearchContent.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterManageMemberToAddPager;
import cn.privatra.app.crm.model.ItemManageFilterMenu;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ManageOrderType;
import cn.privatra.app.crm.view.DialogManageFilterMenu;
import cn.privatra.app.crm.view.ViewManageIndicator;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ActivityManageMemberToAdd extends BaseActivity
        implements View.OnClickListener, TextWatcher, ViewManageIndicator.OnIndicatorTabClickListener, DialogManageFilterMenu.OnMenuItemClickListener, ViewPager.OnPageChangeListener {
    private static final String INTENT_SOURCE_ROLE = "intent_source_role";
    private static final String INTENT_TARGET_ROLE = "intent_target_role";
    /**
     * Prefix of the preference key. The source role, target role and tab index are appended, so
     * each role combination keeps a separate saved menu position per tab.
     */
    private final String SP_FILTER_MENU_POSITION = "sp_filter_menu_positions7d";

    private Activity mActivity;
    private FragmentManager mFragmentManager;
    private RequestQueue mQueue;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private String mSearchContent = "";
    /**
     * Order code sent with every load and shared by both tabs. bindData overwrites it from tab 0's
     * saved menu entry before the first load, and onPageSelected resets it per tab.
     */
    private int mOrderType = 8;
    private List<DialogManageFilterMenu> dialogFilterMenus = new ArrayList<>();
    private List<List<ItemManageFilterMenu>> mTabMenuItems = new ArrayList<>();
    /**
     * Saved menu index per tab, where slot 0 is the first tab and slot 1 the second. Each value is
     * used to index that tab's list in mTabMenuItems, so it must stay below that list's size.
     */
    private int[] mLastMenuPositions = new int[]{0, 0};
    private AdapterManageMemberToAddPager mAdapter;
    private String mUrl;
    private String mWarningContent;

    /***** View *****/
    private TitleView layTitle;
    private View ivBack;
    private EditText etSearch;
    private View laySearchHint;
    private TextView tvSearchHint;
    private ViewManageIndicator layIndicator;
    private ViewPager vpMembers;

    /**
     * Passes both roles as serializable extras. FLAG_ACTIVITY_NEW_TASK lets a context that is not
     * an activity start the screen.
     */
    public static void redirectToActivity(Context context, ItemUser.RoleType sourceRole, ItemMemberListRelatedType.MemberRole targetRole) {
        Intent intent = new Intent(context, ActivityManageMemberToAdd.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_SOURCE_ROLE, sourceRole);
        intent.putExtra(INTENT_TARGET_ROLE, targetRole);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_member_to_add);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before initVariable has created the queue.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mFragmentManager = getSupportFragmentManager();
        // The roles must be read before the loop below, because getSelectFilterPosition builds its
        // preference key from them.
        mSourceUserRole = (ItemUser.RoleType) getIntent().getSerializableExtra(INTENT_SOURCE_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getIntent().getSerializableExtra(INTENT_TARGET_ROLE);

        for (int i = 0; i < 2; i++) {
            mLastMenuPositions[i] = getSelectFilterPosition(i);
        }
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        etSearch = (EditText) findViewById(R.id.et_manage_member_to_add_search);
        laySearchHint = findViewById(R.id.lay_manage_member_to_add_search_hint);
        tvSearchHint = (TextView) findViewById(R.id.tv_manage_member_to_add_search_hint);
        layIndicator = (ViewManageIndicator) findViewById(R.id.lay_manage_member_to_add_indicator);
        vpMembers = (ViewPager) findViewById(R.id.vp_manage_member_to_add);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        vpMembers.addOnPageChangeListener(this);
    }

    /**
     * The role checks are tried in order and the first match decides the request path, the texts
     * and both menu lists. The two arrays start empty only so they are assigned on every path.
     */
    private void bindData() {
        ManageOrderType[] firstTabOrderTypes = new ManageOrderType[]{};
        ManageOrderType[] secondTabOrderTypes = new ManageOrderType[]{};
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
            mUrl = "app/club/membership/maintain/get-no-membership-vip-pool";
            layTitle.setTitle(R.string.txt_add_member_title_add_member);
            tvSearchHint.setText(getString(R.string.txt_add_member_search_member_name));
            mWarningContent = getString(R.string.txt_add_member_unbind_member_prompt);

            // First-tab menu entries for the member pool. The coach branch reuses this set, and
            // the potential-customer branches use only the first two entries.
            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
                    ManageOrderType.RecentlySignIn,
                    ManageOrderType.FarthestSignIn,
                    ManageOrderType.RecentlyAdd
            };

            // Second-tab menu entries for the member pool. The coach branch uses the same list
            // without CoachMember.
            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.DueToSoon,
                    ManageOrderType.HasDue,
                    ManageOrderType.RecentlyBirthday,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.CoachMember,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };

        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            mUrl = "app/club/membership/maintain/get-no-membership-potential-pool";
            layTitle.setTitle(R.string.txt_add_member_title_potential_customer_pool);
            tvSearchHint.setText(getString(R.string.txt_add_member_search_potential_customer));
            mWarningContent = getString(R.string.txt_add_member_unbind_potential_customer_prompt);

            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance
            };

            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };

        } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole)
                || ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            // Coach-to-member and coach-to-potential-member pairings share this pool path, title
            // and menus.
            mUrl = "app/club/coaches/get-no-coach-vip-pool";
            layTitle.setTitle(R.string.txt_add_member_title_add_student);
            tvSearchHint.setText(getString(R.string.txt_add_member_search_student_name));
            mWarningContent = getString(R.string.txt_add_member_unbind_student_prompt);

            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
                    ManageOrderType.RecentlySignIn,
                    ManageOrderType.FarthestSignIn,
                    ManageOrderType.RecentlyAdd
            };

            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.DueToSoon,
                    ManageOrderType.HasDue,
                    ManageOrderType.RecentlyBirthday,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };

        } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            mUrl = "app/club/coaches/get-no-coach-potential-pool";
            layTitle.setTitle(R.string.txt_add_member_title_potential_customer_pool);
            tvSearchHint.setText(getString(R.string.txt_add_member_search_potential_customer));
            mWarningContent = getString(R.string.txt_add_member_unbind_coach_potential_customer_prompt);

            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance
            };

            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.FocusHigh,
                    ManageOrderType.FocusNormal,
                    ManageOrderType.FocusLow
            };

        }

        // The adapter receives the request path and the warning text chosen above, so its
        // fragments query the pool matching the role pair.
        mAdapter = new AdapterManageMemberToAddPager(mFragmentManager, mSourceUserRole, mTargetMemberRole, mUrl, mWarningContent);
        vpMembers.setAdapter(mAdapter);
        // Sets up 2 tabs bound to the pager, with an empty integer set and a 30dp value, and
        // passes this activity as the tab-click listener.
        layIndicator.init(2, new HashSet<Integer>(), vpMembers, R.id.lv_manage_member_to_add, this, ScreenUtils.dip2px(mActivity, 30));

        int screenWidth = ScreenUtils.getScreenWidth(mActivity);
        int dialogWidth = ScreenUtils.dip2px(mActivity, 100);
        int dialogOffsetY = ScreenUtils.dip2px(mActivity, 133);

        mTabMenuItems.add(ItemManageFilterMenu.parseList(mActivity, firstTabOrderTypes));
        mTabMenuItems.add(ItemManageFilterMenu.parseList(mActivity, secondTabOrderTypes));
        for (int i = 0; i < 2; i++) {
            layIndicator.setTabName(i, mTabMenuItems.get(i).get(mLastMenuPositions[i]).content);

            // Each menu is placed horizontally centred under its half of the screen. For example,
            // with a 1080px screen and a 300px menu width, tab 0 gets x = 270 - 150 = 120 and tab
            // 1 gets x = 270 + 540 - 150 = 660. The top edge sits 133dp down.
            dialogFilterMenus.add(DialogManageFilterMenu.build(mActivity, i)
                    .setOnItemClickListener(this)
                    .setData(mTabMenuItems.get(i))
                    .setLayoutAttributes(Gravity.TOP | Gravity.START,
                            screenWidth / 4 + i * screenWidth / 2 - dialogWidth / 2,
                            dialogOffsetY,
                            -1,
                            -1));
            // Restores the highlighted entry so it matches the saved position shown as the tab
            // label.
            dialogFilterMenus.get(i).setSelectedPosition(mLastMenuPositions[i]);
        }

        // Each menu item's data holds its order code as an Integer, which is unboxed here for tab
        // 0's saved entry.
        mOrderType = (Integer) mTabMenuItems.get(0).get(dialogFilterMenus.get(0).getSelectedPosition()).data;
        // Deferred with post so that selecting tab 0 and the first load, with an empty search, run
        // after the current setup pass rather than inside onCreate.
        layIndicator.post(new Runnable() {
            @Override
            public void run() {
                layIndicator.setChosenTabPosition(0);
                mAdapter.getItem(0).loadData(mOrderType, "");
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit reloads the chosen tab straight away with the current order code. The hint
        // overlay shows only while the box is empty.
        mSearchContent = etSearch.getText().toString();
        laySearchHint.setVisibility(TextUtils.isEmpty(mSearchContent) ? View.VISIBLE : View.GONE);
        mAdapter.getItem(layIndicator.getChosenTabPosition()).loadData(mOrderType, mSearchContent);
    }

    @Override
    public void onTabClick(int position) {
        // The page is switched only when another tab was clicked; that switch triggers
        // onPageSelected, which loads data. The tab's menu then opens either way, so clicking the
        // current tab just reopens its menu.
        if (layIndicator.getChosenTabPosition() != position) {
            vpMembers.setCurrentItem(position);
        }
        dialogFilterMenus.get(position).show();
    }

    @Override
    public void onFilterItemClick(int tabPosition, int itemPosition) {
        // The pick is kept both in memory and in preferences, so the same entry is selected the
        // next time this screen opens for this role pair.
        mLastMenuPositions[tabPosition] = itemPosition;
        setSelectFilterPosition(tabPosition, itemPosition);
        ItemManageFilterMenu data = mTabMenuItems.get(tabPosition).get(itemPosition);
        mOrderType = (Integer) data.data;
        layIndicator.setTabName(tabPosition, data.content);
        // The tab is marked as chosen before the load, so getChosenTabPosition on the next line
        // returns tabPosition.
        layIndicator.setChosenTabPosition(tabPosition);
        mAdapter.getItem(layIndicator.getChosenTabPosition()).loadData(mOrderType, mSearchContent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Because mOrderType is shared, this tab's own remembered order code is restored before
        // reloading. Otherwise a swipe would reuse the other tab's order.
        mOrderType = (Integer) mTabMenuItems.get(position).get(mLastMenuPositions[position]).data;
        vpMembers.setCurrentItem(position);
        layIndicator.setChosenTabPosition(position);
        mAdapter.getItem(layIndicator.getChosenTabPosition()).loadData(mOrderType, mSearchContent);
    }

    /**
     * Exposes the queue this activity creates; it is stopped in onDestroy.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    private int getSelectFilterPosition(int tabPosition) {
        // Builds the key from the prefix, both roles' string forms and the tab index. The default
        // 0 selects the first menu entry when nothing has been saved.
        return SPUtils.getInstance().getInt(SP_FILTER_MENU_POSITION + mSourceUserRole + mTargetMemberRole + tabPosition, 0);
    }

    private void setSelectFilterPosition(int tabPosition, int position) {
        SPUtils.getInstance().putInt(SP_FILTER_MENU_POSITION + mSourceUserRole + mTargetMemberRole + tabPosition, position);
    }
}
