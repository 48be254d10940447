/*
 * Lets the user pick SMS recipients from three pager tabs of members, then returns their phone
 * numbers, count and ids to the launching activity through setResult. The source and target roles
 * from the launch intent choose the list endpoint and the filter options of tabs 0 and 1. Tab 2
 * always offers the three focus-level options. Each tab has a filter dialog whose chosen position
 * is saved in SharedPreferences per role pair and tab. The chosen option's data becomes
 * mOrderType, which is passed with the search text to that tab's fragment through loadData. The
 * public checkSelectedItems merges the three fragments' selections into mSelectedItems, which is
 * the only list the confirm button packages.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterManageSelectSmsReceiverPager;
import cn.privatra.app.crm.model.ItemManageFilterMenu;
import cn.privatra.app.crm.model.ItemManageMember;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;
import cn.privatra.app.crm.model.ManageOrderType;
import cn.privatra.app.crm.view.DialogManageFilterMenu;
import cn.privatra.app.crm.view.DialogManageFilterMenu.OnMenuItemClickListener;
import cn.privatra.app.crm.view.ViewManageIndicator;
import cn.privatra.app.crm.view.ViewManageIndicator.OnIndicatorTabClickListener;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * 选择群发短信的对象
 */
public class ActivityManageSelectSmsReceiver extends BaseActivity
        implements OnClickListener, TextWatcher, OnPageChangeListener, OnMenuItemClickListener, OnIndicatorTabClickListener {
    /**
     * Extra keys written by redirectToActivity and read back in initVariable; both values travel
     * as Serializable role objects.
     */
    private static final String INTENT_SOURCE_USER_ROLE = "intent_tag_source_user_role";
    private static final String INTENT_TARGET_USER_ROLE = "intent_tag_target_user_role";
    /**
     * 顶部的筛选菜单对应的面板的SharedPreferences记录选中位置的key(通过和源用户的角色、目标成员的角色的拼接，来区别不同页面的菜单记录)
     */
    private final String SP_FILTER_MENU_POSITION = "sp_filter_menu_position73d";
    private Activity mActivity;
    private FragmentManager mFragmentManager;
    private AdapterManageSelectSmsReceiverPager mAdapter;
    private RequestQueue mQueue;
    private MemberRole mTargetMemberRole;
    private String mUrl;
    private String mSearchContent = "";
    /**
     * Overwritten in bindData from tab 0's saved option before the first load runs, so the initial
     * 8 is never sent by the posted first load.
     */
    private int mOrderType = 8;

    private View ivBack, laySearchHint;
    private EditText etSearch;
    private ViewPager vpMembers;
    private TextView tvSelectedCount, tvConfirm;

    private RoleType mSourceUserRole;


    /**
     * Index i in each of these lists, and in mLastMenuPositions, refers to pager tab i (0 to 2).
     */
    private List<DialogManageFilterMenu> dialogFilterMenus = new ArrayList<>();
    private List<List<ItemManageFilterMenu>> mTabMenuItems = new ArrayList<>();
    /**
     * Each saved position is used directly as an index into that tab's menu list, so it must stay
     * below that menu's size.
     */
    private int[] mLastMenuPositions = new int[3];//保存每个页面上筛选菜单上次选择的内容
    /**
     * Starts empty, so confirming before checkSelectedItems has run shows the "please select"
     * toast.
     */
    private List<ItemManageMember> mSelectedItems;
    private ViewManageIndicator layIndicator;


    /**
     * The caller receives the phone string, count and id JSON in its onActivityResult under the
     * given requestCode.
     */
    public static void redirectToActivity(Activity activity, RoleType sourceUserRole, MemberRole targetMemberRole, int requestCode) {
        Intent intent = new Intent(activity, ActivityManageSelectSmsReceiver.class);
        intent.putExtra(INTENT_SOURCE_USER_ROLE, sourceUserRole);
        intent.putExtra(INTENT_TARGET_USER_ROLE, targetMemberRole);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_select_sms_receiver);

        // Order matters: bindData reads the roles and saved positions set in initVariable and the
        // views found in initView.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so queued requests are not processed after the activity is
        // gone.
        mQueue.stop();
        super.onDestroy();
    }


    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mFragmentManager = getSupportFragmentManager();
        mSelectedItems = new ArrayList<>();
        mSourceUserRole = (RoleType) getIntent().getSerializableExtra(INTENT_SOURCE_USER_ROLE);
        mTargetMemberRole = (MemberRole) getIntent().getSerializableExtra(INTENT_TARGET_USER_ROLE);


        //初始化保存筛选菜单的位置的数组
        for (int i = 0; i < 3; i++) {
            mLastMenuPositions[i] = getSelectFilterPosition(i);
        }
    }

    /**
     * Exposes the queue created in initVariable; it stays usable only until onDestroy stops it.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();

        laySearchHint = findViewById(R.id.lay_manage_select_sms_receiver_search_hint);
        etSearch = (EditText) findViewById(R.id.et_manage_select_sms_receiver_search);
        layIndicator = (ViewManageIndicator) findViewById(R.id.lay_manage_select_sms_receiver_indicator);
        vpMembers = (ViewPager) findViewById(R.id.vp_manage_select_sms_receiver);
        // With three pages, a limit of 3 keeps every page's fragment alive while switching tabs,
        // so all three selections remain available to checkSelectedItems.
        vpMembers.setOffscreenPageLimit(3);

        tvSelectedCount = (TextView) findViewById(R.id.tv_manage_select_sms_receiver_selected_count);
        tvConfirm = (TextView) findViewById(R.id.tv_manage_select_sms_receiver_confirm);

    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        tvConfirm.setOnClickListener(this);
        vpMembers.addOnPageChangeListener(this);
    }

    /**
     * 初始化筛选选项
     */
    private void bindData() {
        // Each branch below picks the list endpoint and the options for tabs 0 and 1 from the role
        // pair. Both coach-to-member cases share one endpoint and one option set.
        ManageOrderType[] firstTabOrderTypes = new ManageOrderType[0];
        ManageOrderType[] secondTabOrderTypes = new ManageOrderType[0];

        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
            mUrl = "app/club/membership/maintain/get-vip-user-list";
            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
                    ManageOrderType.RecentlySignIn,
                    ManageOrderType.FarthestSignIn,
                    ManageOrderType.RecentlyAdd,
            };
            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.DueToSoon,
                    ManageOrderType.RecentlyBirthday,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
                    ManageOrderType.HasDue,
                    ManageOrderType.CoachMember
            };
        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            mUrl = "app/club/membership/maintain/get-potential-user-list";
            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
            };
            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
            };
        } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole)
                || ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            mUrl = "app/club/coache/get-coach-vip-user-list";
            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
                    ManageOrderType.RecentlySignIn,
                    ManageOrderType.FarthestSignIn,
                    ManageOrderType.RecentlyAdd,
            };
            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.DueToSoon,
                    ManageOrderType.RecentlyBirthday,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
                    ManageOrderType.HasDue,
            };
        } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            mUrl = "app/club/coache/get-potential-user-list";
            firstTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.RecentlyMaintenance,
                    ManageOrderType.FarthestMaintenance,
            };
            secondTabOrderTypes = new ManageOrderType[]{
                    ManageOrderType.UnMaintenanceThisMonth,
                    ManageOrderType.AddThisMonth,
                    ManageOrderType.AllotThisMonth,
            };
        }


        // Options for tab 2, the same for every role pair.
        ManageOrderType[] orderTypeCommon = {
                ManageOrderType.FocusHigh,
                ManageOrderType.FocusNormal,
                ManageOrderType.FocusLow
        };

        //设置tabhost中tab的总数
        layIndicator.init(3, new HashSet<Integer>(), vpMembers, R.id.lv_manage_select_sms_receiver, this, ScreenUtils.dip2px(mActivity, 20));

        // For tab i, screenWidth/6 + i*screenWidth/3 is the horizontal centre of the i-th third of
        // the screen, shifted left by half of dialogOffsetX. For example, with a width of 1080 px
        // and an offset of 300 px, tab 1 gets 180 + 360 - 150 = 390.
        int screenWidth = ScreenUtils.getScreenWidth(mActivity);
        int dialogOffsetX = ScreenUtils.dip2px(mActivity, 100);
        int dialogOffsetY = ScreenUtils.dip2px(mActivity, 133);
        //初始化筛选菜单面板
        mTabMenuItems.add(ItemManageFilterMenu.parseList(mActivity, firstTabOrderTypes));
        mTabMenuItems.add(ItemManageFilterMenu.parseList(mActivity, secondTabOrderTypes));
        mTabMenuItems.add(ItemManageFilterMenu.parseList(mActivity, orderTypeCommon));
        for (int i = 0; i < 3; i++) {
            //添加tabText
            layIndicator.setTabName(i, mTabMenuItems.get(i).get(mLastMenuPositions[i]).content);

            //对筛选菜单面板的设置
            dialogFilterMenus.add(
                    DialogManageFilterMenu.build(mActivity, i).setOnItemClickListener(this)
                            .setData(mTabMenuItems.get(i))
                            .setLayoutAttributes(Gravity.START | Gravity.TOP,
                                    (screenWidth / 6) + (i * screenWidth / 3) - dialogOffsetX / 2,
                                    dialogOffsetY, -1, -1));
            //设置上次选择的位置
            dialogFilterMenus.get(i).setSelectedPosition(mLastMenuPositions[i]);
        }
        //初始化adapter
        mAdapter = new AdapterManageSelectSmsReceiverPager(mFragmentManager, mSourceUserRole, mTargetMemberRole, mUrl);
        // The adapter receives the roles and endpoint chosen above; its three items are the
        // fragments that load and select members.
        vpMembers.setAdapter(mAdapter);
        //设置初始化的OrderType为上次保存的选项
        mOrderType = (Integer) mTabMenuItems.get(0).get(dialogFilterMenus.get(0).getSelectedPosition()).data;
        //重要，一定要使用post方法来在UI绘制完毕后再去设置选中的indicator
        layIndicator.post(new Runnable() {
            @Override
            public void run() {
                layIndicator.setChosenTabPosition(0);
                // The first load uses an empty query, because nothing can have been typed yet.
                mAdapter.getItem(0).loadData(mOrderType, "");
            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvConfirm) {
            // Packages whatever mSelectedItems holds at this moment.
            setResultForSelectedPerson();
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit. The hint is visible only while the query is empty. Only the
        // currently chosen tab reloads now; other tabs receive the text when they are selected
        // through onPageSelected.
        mSearchContent = etSearch.getText().toString();
        laySearchHint.setVisibility(TextUtils.isEmpty(mSearchContent) ? View.VISIBLE : View.GONE);
        mAdapter.getItem(layIndicator.getChosenTabPosition()).loadData(mOrderType, mSearchContent);
    }

    //在页面结束前，拼接手机号码并通过intent返回到群发短信界面
    public void setResultForSelectedPerson() {
        // With nothing selected, the method shows a toast and returns, so the activity stays open
        // and no result is set.
        if (mSelectedItems.size() == 0) {
            ToastUtils.show(getString(R.string.toast_select_receive_person_please_select_prompt));
            return;
        }
        // Builds one phone string with a separator after every number, plus a parallel id array.
        // For example, members with phones A and B and ids 7 and 9 give "A;B;" and [7,9]. The
        // receiver strips the final ';'.
        JSONArray jsonArray = new JSONArray();
        StringBuilder phoneNumbers = new StringBuilder();

        for (ItemManageMember member : mSelectedItems) {
            phoneNumbers.append(member.userPhone).append(";");
            // The ids are potential-user or VIP ids, depending on the target role (see
            // getTargetId).
            jsonArray.put(getTargetId(member));
        }


        Intent intent = new Intent();
        // The keys are defined in the sending activity, which reads them back in its
        // onActivityResult.
        intent.putExtra(ActivityManageSendGroupSms.INTENT_PHONE_NUMBER_COUNTS, mSelectedItems.size());
        intent.putExtra(ActivityManageSendGroupSms.INTENT_PHONE_NUMBERS, phoneNumbers.toString());
        intent.putExtra(ActivityManageSendGroupSms.INTENT_ROLE_ID, jsonArray.toString());
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onPageSelected(int position) {
        // Each tab restores its own last filter choice before reloading. Switching tabs therefore
        // never carries another tab's order code across, while the search text is shared.
        mOrderType = (Integer) mTabMenuItems.get(position).get(mLastMenuPositions[position]).data;
        vpMembers.setCurrentItem(position);
        layIndicator.setChosenTabPosition(position);
        mAdapter.getItem(layIndicator.getChosenTabPosition()).loadData(mOrderType, mSearchContent);
    }

    @Override
    public void onTabClick(int tabIndex) {
        // Switching to a different page triggers onPageSelected, which reloads that tab. The
        // dialog opens in either case, including when the user taps the already-chosen tab.
        if (layIndicator.getChosenTabPosition() != tabIndex) {
            vpMembers.setCurrentItem(tabIndex);
        }
        dialogFilterMenus.get(tabIndex).show();
    }

    @Override
    public void onFilterItemClick(int tabIndex, int itemPosition) {
        //获取选中的OrderType
        mLastMenuPositions[tabIndex] = itemPosition;
        setSelectFilterPosition(tabIndex, itemPosition);
        ItemManageFilterMenu item = mTabMenuItems.get(tabIndex).get(itemPosition);
        mOrderType = (Integer) item.data;

        layIndicator.setTabName(tabIndex, item.content);
        layIndicator.setChosenTabPosition(tabIndex);
        // Only the tab whose filter changed reloads, with the current search text.
        mAdapter.getItem(layIndicator.getChosenTabPosition()).loadData(mOrderType, mSearchContent);
    }

    public void checkSelectedItems() {
        //获取fragment中被check的items并合并
        mSelectedItems = mAdapter.getItem(0).getSelectedItems();
        mergeItems(mSelectedItems, mAdapter.getItem(1).getSelectedItems());
        mergeItems(mSelectedItems, mAdapter.getItem(2).getSelectedItems());
        tvSelectedCount.setText(getString(R.string.txt_select_receive_person_current_select_count, mSelectedItems.size()));
    }

    /**
     * 合并目标集合中的数据到原集合中， 不会重复添加
     */
    private void mergeItems(List<ItemManageMember> selectedItems, List<ItemManageMember> targetItems) {
        // The size is captured before the loop, so each target item is compared only with the
        // original items. For example, ids [1,2] merged with [2,3] give [1,2,3], while two equal
        // ids within targetItems are both added.
        int selectedCount = selectedItems.size();
        for (int i = 0; i < targetItems.size(); i++) {
            ItemManageMember targetMember = targetItems.get(i);
            boolean isSame = false;

            for (int j = 0; j < selectedCount; j++) {
                if (isSameItem(targetMember, selectedItems.get(j))) {
                    isSame = true;
                    break;
                }
            }
            if (!isSame) {
                selectedItems.add(targetMember);
            }
        }
    }

    private boolean isSameItem(ItemManageMember targetItem, ItemManageMember selectItem) {
        // Members count as the same when their target ids match; other fields are ignored.
        return getTargetId(targetItem) == getTargetId(selectItem);
    }

    private int getTargetId(ItemManageMember member) {
        // Potential customers are identified by potentialUserId; every other target role uses
        // vipUserId.
        if (mTargetMemberRole == ItemMemberListRelatedType.MemberRole.PotentialCustomer) {
            return member.potentialUserId;
        } else {
            return member.vipUserId;
        }
    }

    /**
     * @param tabIndex 第几个选项卡上的面板
     * @return 在{@link #SP_FILTER_MENU_POSITION}中记录的位置
     */
    private int getSelectFilterPosition(int tabIndex) {
        // Both roles are joined into the key through their string form, followed by the tab index.
        // A missing key returns 0.
        return SPUtils.getInstance().getInt(SP_FILTER_MENU_POSITION + mSourceUserRole + mTargetMemberRole + tabIndex, 0);
    }

    /**
     * 设置{@link #SP_FILTER_MENU_POSITION}
     *
     * @param tabIndex 第几个选项卡上的面板
     * @param position 需要设置的位置
     */
    private void setSelectFilterPosition(int tabIndex, int position) {
        // Writes the same key that getSelectFilterPosition reads, so the two must build it
        // identically.
        SPUtils.getInstance().putInt(SP_FILTER_MENU_POSITION + mSourceUserRole + mTargetMemberRole + tabIndex, position);
    }


    /**
     * Required by TextWatcher; all the work happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Required by OnPageChangeListener; only onPageSelected is used.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
