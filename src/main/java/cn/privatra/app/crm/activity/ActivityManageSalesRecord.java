/*
 * Shows a user's sales records as swipeable card-type pages, with one tab for each card type the
 * launching intent allows. On creation it reads the title, role and card types from the intent and
 * builds the tab indicator. It then downloads one to three staff lists in a fixed chain that
 * depends on the role, caching each successful response in the local database. Each network
 * callback posts a message to mHandler, which either starts the next download or, after the last
 * one, attaches the pager adapter. Any failure shows the empty page, and tapping it restarts the
 * chain from its first step.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterManagerSalesRecordCardPager;
import cn.privatra.app.crm.model.ItemSalesCardType;
import cn.privatra.app.crm.model.ItemSalesRecord;
import cn.privatra.app.crm.model.ItemSalesRecordTabType;
import cn.privatra.app.crm.view.ViewManageSalesRecordIndicator;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The activity is its own click, indicator-tab and page-change listener, so the tab strip and the
 * pager follow each other in both directions.
 */
public class ActivityManageSalesRecord extends BaseActivity
        implements View.OnClickListener, ViewManageSalesRecordIndicator.OnIndicatorTabClickListener, ViewPager
        .OnPageChangeListener {

    /**
     * These extra keys are read back in initVariable; the role and the card types travel as
     * Serializable extras.
     */
    private static final String INTENT_TITLE = "intent_title";
    private static final String INTENT_ROLE_TYPE = "intent_role_type";
    private static final String INTENT_CAN_QUERY_CARD_TYPE = "intent_can_query_card_type";

    /**
     * These are the middle parts of the database cache keys. Each is wrapped as club id + key +
     * user id when a list is saved, so every club and user pair gets its own copy.
     */
    public static final String KEY_ALL_COACH_SAVE_IN_CACHE = "key_all_coach_save_in_cache";
    public static final String KEY_ALL_MEMBERSHIP_SAVE_IN_CACHE = "key_all_membership_save_in_cache";
    public static final String KEY_ALL_RECEPTIONISTS_SAVE_IN_CACHE = "key_all_receptionist_save_in_cache";

    /**
     * These are the what codes that the network callbacks post to mHandler. Every failure,
     * whichever list it came from, uses MSG_LOAD_ERROR.
     */
    private static final int MSG_LOAD_ALL_COACH_SUCCESS = 100;
    private static final int MSG_LOAD_ALL_MEMBERSHIP_SUCCESS = 101;
    private static final int MSG_LOAD_ALL_RECEPTIONIST_SUCCESS = 102;
    private static final int MSG_LOAD_ERROR = 104;

    private Activity mActivity;
    /**
     * A new queue is created for each activity in initVariable and stopped in onDestroy, so its
     * dispatchers do not keep running after the screen closes.
     */
    private RequestQueue mQueue;


    private String mTitle;
    private ItemUser.RoleType mRoleType;
    private ItemSalesCardType mItemSalesCardType;

    private FragmentManager mFragmentManager;

    private TitleView layTitle;
    private View ivBack;
    private EmptyPage layEmpty;
    private ViewManageSalesRecordIndicator layIndicator;
    private ViewPager vpCard;
    /**
     * This stays null until the last download in the chain succeeds; onTabClick checks it.
     */
    private AdapterManagerSalesRecordCardPager mAdapterCardPager;

    /**
     * The allowed card types are derived from the role through
     * ItemSalesCardType.parseItemByUserRole. FLAG_ACTIVITY_NEW_TASK lets the caller pass a context
     * that is not an activity.
     */
    public static void redirectToActivity(Context mContext, String title, ItemUser.RoleType roleType) {

        Log.i("roleType","roleType: "+ roleType);
        Intent mIntent = new Intent(mContext, ActivityManageSalesRecord.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra(INTENT_TITLE, title);
        mIntent.putExtra(INTENT_ROLE_TYPE, roleType);
        mIntent.putExtra(INTENT_CAN_QUERY_CARD_TYPE, ItemSalesCardType.parseItemByUserRole(roleType));
        mContext.startActivity(mIntent);
    }

    /**
     * Opens the screen as a Director, but with card types chosen by the caller instead of derived
     * from the role.
     */
    public static void redirectToActivityByDirector(Context mContext, String title, ItemSalesCardType itemSalesCardType) {
        Intent mIntent = new Intent(mContext, ActivityManageSalesRecord.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra(INTENT_TITLE, title);
        mIntent.putExtra(INTENT_ROLE_TYPE, ItemUser.RoleType.Director);
        mIntent.putExtra(INTENT_CAN_QUERY_CARD_TYPE, itemSalesCardType);
        mContext.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sales_record);

        // The order matters: the views need the intent values, the listeners need the views, and
        // bindData needs both the card types and the indicator.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mRoleType = (ItemUser.RoleType) getIntent().getSerializableExtra(INTENT_ROLE_TYPE);
        mItemSalesCardType = (ItemSalesCardType) getIntent().getSerializableExtra(INTENT_CAN_QUERY_CARD_TYPE);
        mFragmentManager = getSupportFragmentManager();
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
        layIndicator = (ViewManageSalesRecordIndicator) findViewById(R.id.lay_manage_sales_record_card_type_indicator);
        vpCard = (ViewPager) findViewById(R.id.vp_manage_sales_record);
        // Keeps up to three pages on each side of the current one alive, so swiping among a few
        // tabs does not recreate their fragments.
        vpCard.setOffscreenPageLimit(3);
        vpCard.addOnPageChangeListener(this);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        layEmpty.setOnClickListener(this);
    }

    private void bindData() {
        // The title is set first because addCardTypeDataByRole may replace it with the name of the
        // single card.
        layTitle.setTitle(mTitle);

        // 根据角色添加卡类型数据
        addCardTypeDataByRole();

        // Picks the first download of the chain: the membership list for Director, Coach and
        // Receptionist, and the receptionist list for Membership. A role not listed here starts no
        // request.
        switch (mRoleType) {
            case Director:
                loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.MemberShipList);
                break;
            case Membership:
                loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.ReceptionistList);
                break;
            case Coach:
                loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.MemberShipList);
                break;
            case Receptionist:
                loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.MemberShipList);
                break;
        }
    }


    /**
     * 选择角色，请求对应数据
     */
    private void loadFilterLabelByRoleFromServer(final ItemSalesRecordTabType.TabType subTagType) {

        String url = null;
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();


        // Example of the mapping: ReceptionistList posts to getSpecialList with type 1,
        // MemberShipList posts to the same path with type 0, and CoachList posts to getCoachList
        // with no extra parameter.
        if (subTagType == ItemSalesRecordTabType.TabType.CoachList) {

            url = "app/club/coache/getCoachList";
        } else if (subTagType == ItemSalesRecordTabType.TabType.MemberShipList) {

            url = "app/club/coache/getSpecialList";
            map.put("type", String.valueOf(0));
        } else if (subTagType == ItemSalesRecordTabType.TabType.ReceptionistList) {

            url = "app/club/coache/getSpecialList";
            map.put("type", String.valueOf(1));
        }

        // The listener hands the next step to mHandler instead of calling it directly, so every
        // chain step and UI change goes through handleMessage.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + url, map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String json) {

                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(json);
                    // A cn of 0 counts as success. Any other value shows the server message as a
                    // toast and ends the chain in the error state.
                    if (itemResponseBase.cn == 0) {
                        String keyCache = null;
                        if (subTagType == ItemSalesRecordTabType.TabType.CoachList) {

                            keyCache = KEY_ALL_COACH_SAVE_IN_CACHE;
                            mHandler.sendEmptyMessage(MSG_LOAD_ALL_COACH_SUCCESS);
                        } else if (subTagType == ItemSalesRecordTabType.TabType.MemberShipList) {

                            keyCache = KEY_ALL_MEMBERSHIP_SAVE_IN_CACHE;
                            mHandler.sendEmptyMessage(MSG_LOAD_ALL_MEMBERSHIP_SUCCESS);
                        } else if (subTagType == ItemSalesRecordTabType.TabType.ReceptionistList) {

                            keyCache = KEY_ALL_RECEPTIONISTS_SAVE_IN_CACHE;
                            mHandler.sendEmptyMessage(MSG_LOAD_ALL_RECEPTIONIST_SUCCESS);
                        }
                        // The key joins club id, list key and user id with nothing between them.
                        // For example, club 7 and user 42 with the membership key give
                        // "7key_all_membership_save_in_cache42".
                        DBCacheUtils.saveData(String.format("%s%s%s",
                                        SPUtils.getInstance().getCurrentClubId(),
                                        keyCache,
                                        SPUtils.getInstance().getCurrentUserId()),
                                json);
                    } else {

                        ToastUtils.show(itemResponseBase.message);
                        mHandler.sendEmptyMessage(MSG_LOAD_ERROR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOAD_ERROR);
                }
            }

            @Override
            public void onError(VolleyError message) {

                mHandler.sendEmptyMessage(MSG_LOAD_ERROR);
            }
        });
    }

    private void addCardTypeDataByRole() {
        // The list comes from the intent extra; with a single entry the screen shows no tabs.
        List<ItemSalesRecord.CardType> mCardTypeList = mItemSalesCardType.cards;

        // 只有一种卡类型时隐藏指示器，以卡名作为标题
        if (mCardTypeList.size() == 1) {

            layIndicator.setVisibility(View.GONE);
            layTitle.setTitle(getString(mCardTypeList.get(0).cardName));
            return;
        }

        // The indicator is bound to vpCard before the pager has an adapter; pages appear only once
        // showViewPager runs at the end of the chain.
        layIndicator.init(mCardTypeList.size(), vpCard, this);
        for (int i = 0; i < mCardTypeList.size(); i++) {
            layIndicator.setTabName(i, getString(mCardTypeList.get(i).cardName));
        }

        // Highlights the first tab to match the pager's starting page, 0.
        layIndicator.setChosenTabPosition(0);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {

            finish();
        } else if (v == layEmpty) {

            // The text switches to loading at once while the chain reruns from its first step. The
            // empty page stays visible until showViewPager hides it.
            layEmpty.setText(R.string.txt_data_loading);
            if (mRoleType == ItemUser.RoleType.Director) {

                // A retry restarts Director at the same step as bindData does: the membership list.
                loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.MemberShipList);
            } else if (mRoleType == ItemUser.RoleType.Membership) {

                loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.ReceptionistList);
            } else if (mRoleType == ItemUser.RoleType.Receptionist
                    || mRoleType == ItemUser.RoleType.Coach) {   // 前台、教练，请求普通会员列表

                loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.MemberShipList);
            }
        }
    }

    /**
     * The handler receives every chain message and chooses the next request from the finished step
     * and the role. For Director the order is membership, receptionist, coach, then the pager. For
     * Membership it is receptionist, coach, then the pager. For Coach or Receptionist it is
     * membership, then the pager.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_ALL_COACH_SUCCESS: //  所有的教练列表数据从网络加载成功,显示Card界面


                    showViewPager();
                    break;

                case MSG_LOAD_ALL_MEMBERSHIP_SUCCESS:   // 所有的普通会员数据从网络加载成功

                    // Membership never reaches this case, because its chain starts with
                    // receptionists.
                    if (mRoleType == ItemUser.RoleType.Receptionist || mRoleType == ItemUser.RoleType.Coach) {

                        showViewPager();
                    } else if (mRoleType == ItemUser.RoleType.Director) {

                        //继续加载前台数据
                        loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.ReceptionistList);
                    }
                    break;

                case MSG_LOAD_ALL_RECEPTIONIST_SUCCESS:     // 所有的前台数据加载成功，并加载教练列表

                    // Both Director and Membership reach this case, and both chains end with the
                    // coach list.
                    loadFilterLabelByRoleFromServer(ItemSalesRecordTabType.TabType.CoachList);
                    break;

                case MSG_LOAD_ERROR:

                    // Making the empty page visible lets the user tap it to retry through onClick.
                    layEmpty.setVisibility(View.VISIBLE);
                    layEmpty.setText(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
            }
        }

        // Each call builds a new adapter that passes the role and the allowed card types to the
        // fragments, and hides the empty page first.
        private void showViewPager() {

            layEmpty.setVisibility(View.GONE);
            mAdapterCardPager = new AdapterManagerSalesRecordCardPager(
                    mFragmentManager,
                    mRoleType,
                    mItemSalesCardType);
            vpCard.setAdapter(mAdapterCardPager);
        }
    };

    @Override
    public void onPageSelected(int pos) {
        // Keeps the indicator highlight in step with swipes.
        layIndicator.setChosenTabPosition(pos);
    }

    @Override
    public void onTabClick(int pos) {
        // Tab clicks are ignored until the adapter exists, because before then the pager has no
        // pages to move to.
        if (mAdapterCardPager != null) {
            vpCard.setCurrentItem(pos);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Exposes the queue this activity owns; onDestroy stops it together with any requests added to
     * it.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }
}
