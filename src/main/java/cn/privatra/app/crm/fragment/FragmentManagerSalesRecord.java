/*
 * Shows the sales records of one card type above a list, with a total card count and total money.
 * The records can be filtered by month and, depending on the viewer's role, by coach, membership
 * or receptionist. initVariable builds one "All" label for each filter kind, initView adds a tab
 * per kind, and bindData fills each kind's people from the local cache before the first refresh.
 * Each request combines card type, month in seconds and the id of every filter not set to "All".
 * Picking a month or a person stores the choice and reloads from the first page, while load-more
 * pages add rows but keep the totals from the refresh.
 */
package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityManageSalesRecord;
import cn.privatra.app.crm.adapter.AdapterManagerSalesRecord;
import cn.privatra.app.crm.model.ItemPopWindowMenu;
import cn.privatra.app.crm.model.ItemSalesRecord;
import cn.privatra.app.crm.model.ItemSalesRecordTabType;
import cn.privatra.app.crm.view.DialogSalesRecordPickMonth;
import cn.privatra.app.crm.view.PopWindowFilterLabelMenu;

import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售记录中一种卡的页面。顶部按角色可按教练/会籍/前台筛选（人员列表来自 ActivityManageSalesRecord
 * 缓存下来的数据），可按月份筛选，下面显示合计和记录列表。
 */
public class FragmentManagerSalesRecord extends BaseCrmListFragment implements View.OnClickListener,
        DialogSalesRecordPickMonth.OnMonthPickListener {

    /**
     * Argument keys shared by getFragment and initVariable.
     */
    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_ROLE_TYPE = "args_role_type";
    private static final String ARGS_CARD_TYPE = "args_card_type";

    private LinearLayout layFilterTabs;
    private TextView tvMonth;
    private TextView tvTotalCount;
    private TextView tvTotalMoney;
    private FooterListView lvRecord;
    private View viewPopWindowBg;
    /**
     * Created on the first month click and reused after that.
     */
    private DialogSalesRecordPickMonth dialogPickMonth;
    /**
     * A single popup serves every filter tab. It is created on first use, and mShowingTabIndex
     * tells its listener which tab it currently belongs to.
     */
    private PopWindowFilterLabelMenu pwFilterLabel;

    private AdapterManagerSalesRecord mAdapter;
    /**
     * The latest parsed response: the records of that page plus the totals. It stays null until
     * the first parse.
     */
    private ItemSalesRecord mItem;

    private int mPosition;
    private ItemUser.RoleType mRoleType;
    private ItemSalesRecord.CardType mCardType;

    /**
     * 本卡种可用的筛选方式（按教练/会籍/前台），与 tvFilterTabs 一一对应
     */
    private List<ItemSalesRecordTabType> mTabTypes;
    /**
     * One text tab per entry of mTabTypes, at the same index. Each tab's view tag holds that
     * index.
     */
    private List<TextView> tvFilterTabs;
    /**
     * 每个筛选方式下的人员列表，第 0 项是“全部”（id 为 0）
     */
    private List<List<ItemSalesRecordTabType>> mTabLabels;
    /**
     * 每个筛选方式当前选中的人员在 mTabLabels 中的位置
     */
    private int[] mSelectedLabelPositions;
    /**
     * Stays -1 until a popup has been shown, and selections reported while it is -1 are ignored.
     */
    private int mShowingTabIndex = -1;

    /**
     * 筛选的月份（毫秒），0 表示全部时间
     */
    private long mMonthTime;

    public static FragmentManagerSalesRecord getFragment(int position, ItemUser.RoleType roleType, ItemSalesRecord.CardType cardType) {
        FragmentManagerSalesRecord fragment = new FragmentManagerSalesRecord();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putSerializable(ARGS_ROLE_TYPE, roleType);
        args.putSerializable(ARGS_CARD_TYPE, cardType);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initVariable must build mTabTypes and the adapter before initView creates
        // the tabs, and bindData comes last because it sets texts and starts the first load.
        mView = inflater.inflate(R.layout.fragment_manager_sales_record, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mPosition = getArguments().getInt(ARGS_POSITION);
        mRoleType = (ItemUser.RoleType) getArguments().getSerializable(ARGS_ROLE_TYPE);
        mCardType = (ItemSalesRecord.CardType) getArguments().getSerializable(ARGS_CARD_TYPE);
        // Shares ActivityManageSalesRecord's queue when hosted there; any other host gets a
        // separate queue.
        if (getActivity() instanceof ActivityManageSalesRecord) {
            mQueue = ((ActivityManageSalesRecord) getActivity()).getRequestQueue();
        } else {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        mAdapter = new AdapterManagerSalesRecord(getActivity(), mCardType);
        mTabTypes = ItemSalesRecordTabType.parserFilterLabelTypeItems(mRoleType, mCardType);
        tvFilterTabs = new ArrayList<>();
        mTabLabels = new ArrayList<>();
        // Java zero-fills the array, so every kind starts at position 0, which is its "All" label.
        mSelectedLabelPositions = new int[mTabTypes.size()];
        // Each kind's list starts with only its "All" label; loadFilterLabelsFromCache adds the
        // people after it.
        for (ItemSalesRecordTabType tabType : mTabTypes) {
            List<ItemSalesRecordTabType> labels = new ArrayList<>();
            labels.add(getAllLabel(tabType));
            mTabLabels.add(labels);
        }
        // 默认当月，与月份选择框默认选中的位置一致
        Calendar calendar = Calendar.getInstance();
        // Day 1 at 01:00 of the current month, so the default filter is this month rather than 0,
        // which would mean all time.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 1, 0);
        mMonthTime = calendar.getTimeInMillis();
    }

    private void initView() {
        layFilterTabs = (LinearLayout) mView.findViewById(R.id.lay_sales_record_filter_tabs);
        tvMonth = (TextView) mView.findViewById(R.id.tv_sales_record_month);
        tvTotalCount = (TextView) mView.findViewById(R.id.tv_sales_record_total_count);
        tvTotalMoney = (TextView) mView.findViewById(R.id.tv_sales_record_total_money);
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_sales_record);
        // The card-type indicator's page transformer reads the page index from this tag.
        swipe.setTag(mPosition);
        lvRecord = (FooterListView) mView.findViewById(R.id.lv_sales_record);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_sales_record_empty);
        initListView(lvRecord, mAdapter, 5);
        viewPopWindowBg = mView.findViewById(R.id.view_sales_record_pop_window_bg);

        // One text tab per filter kind, e.g. "all coaches"; the bar is hidden when there is none.
        layFilterTabs.removeAllViews();
        tvFilterTabs.clear();
        for (int i = 0; i < mTabTypes.size(); i++) {
            TextView tvTab = new TextView(getActivity());
            // Width 0 with weight 1 gives every tab an equal share of the bar. The tag i is how
            // onClick finds the tab's index.
            layFilterTabs.addView(tvTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tvTab.setGravity(Gravity.CENTER);
            tvTab.setTextSize(14);
            tvTab.setTag(i);
            tvTab.setOnClickListener(this);
            tvFilterTabs.add(tvTab);
        }
        layFilterTabs.setVisibility(mTabTypes.size() == 0 ? View.GONE : View.VISIBLE);
        // Fills each tab with its selected label's name, which starts as the kind's "All" text.
        refreshFilterTabsView();
    }

    private void initListener() {
        tvMonth.setOnClickListener(this);
    }

    private void bindData() {
        // The people lists are read from cache here, but every selected position stays 0, so the
        // first request carries no person filter.
        tvMonth.setText(getMonthText());
        for (int i = 0; i < mTabTypes.size(); i++) {
            loadFilterLabelsFromCache(i);
        }
        refresh();
    }

    private ItemSalesRecordTabType getAllLabel(ItemSalesRecordTabType tabType) {
        // The "All" label uses id 0, which getDataFromServer skips, and takes its name from the
        // kind's own string resource.
        ItemSalesRecordTabType all = new ItemSalesRecordTabType(tabType.tabType);
        all.salesRecordFilterLabelId = 0;
        all.salesRecordFilterLabelName = getString(tabType.tabType.subTagTypeName);
        return all;
    }

    /**
     * 人员列表是 ActivityManageSalesRecord 在进入页面时加载并缓存的
     */
    private void loadFilterLabelsFromCache(final int tabIndex) {
        // Maps each kind to its cache key; any kind other than coach or membership reads the
        // receptionist list.
        String keyCache;
        ItemSalesRecordTabType.TabType tabType = mTabTypes.get(tabIndex).tabType;
        if (tabType == ItemSalesRecordTabType.TabType.CoachList) {
            keyCache = ActivityManageSalesRecord.KEY_ALL_COACH_SAVE_IN_CACHE;
        } else if (tabType == ItemSalesRecordTabType.TabType.MemberShipList) {
            keyCache = ActivityManageSalesRecord.KEY_ALL_MEMBERSHIP_SAVE_IN_CACHE;
        } else {
            keyCache = ActivityManageSalesRecord.KEY_ALL_RECEPTIONISTS_SAVE_IN_CACHE;
        }
        // The key joins the current club id, the kind's key and the current user id with no
        // separator, giving each club and user a separate entry.
        DBCacheUtils.getData(String.format("%s%s%s", SPUtils.getInstance().getCurrentClubId(), keyCache,
                SPUtils.getInstance().getCurrentUserId()), new GetDbData() {
            @Override
            public void getData(String data) {
                // Empty data or a fragment that is no longer attached leaves the list with just
                // "All".
                if (TextUtils.isEmpty(data) || getActivity() == null) return;
                try {
                    ItemResponseBase base = ItemResponseBase.parse(data);
                    List<ItemSalesRecordTabType> labels = mTabLabels.get(tabIndex);
                    // "All" is put back at index 0, so a selected position of 0 still means no
                    // filter. On JSONException the list keeps either its old entries or just
                    // "All", depending on which parse failed.
                    ItemSalesRecordTabType all = labels.get(0);
                    labels.clear();
                    labels.add(all);
                    labels.addAll(ItemSalesRecordTabType.parserSalesRecordTabData(base.data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 服务端用的卡种名，与 ItemSalesCardType 中的字段一致
     */
    private String getCardTypeValue() {
        // Any card type outside these four sends an empty cardType.
        switch (mCardType) {
            case TimeCard:
                return "timeCard";
            case CoachCard:
                return "personCard";
            case TimesCard:
                return "onceCard";
            case PrepaidCard:
                return "valueCard";
            default:
                return "";
        }
    }

    @Override
    protected void getDataFromServer(boolean isRefresh) {
        HashMap<String, String> params = getPageParams(isRefresh);
        params.put("cardType", getCardTypeValue());
        // Seconds; 0 means all time.
        params.put("time", String.valueOf(mMonthTime / 1000));
        // Reads the label at each kind's selected position. Id 0 ("All") adds nothing, and a coach
        // tab at position 2 whose person has id 17 sends coachId=17. At most one id is sent per
        // kind.
        for (int i = 0; i < mTabTypes.size(); i++) {
            ItemSalesRecordTabType label = mTabLabels.get(i).get(mSelectedLabelPositions[i]);
            if (label.salesRecordFilterLabelId == 0) continue;
            ItemSalesRecordTabType.TabType tabType = mTabTypes.get(i).tabType;
            if (tabType == ItemSalesRecordTabType.TabType.CoachList) {
                params.put("coachId", String.valueOf(label.salesRecordFilterLabelId));
            } else if (tabType == ItemSalesRecordTabType.TabType.MemberShipList) {
                params.put("membershipId", String.valueOf(label.salesRecordFilterLabelId));
            } else if (tabType == ItemSalesRecordTabType.TabType.ReceptionistList) {
                params.put("receptionId", String.valueOf(label.salesRecordFilterLabelId));
            }
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/get-sales-record-list", params, new ListResponseListener(isRefresh));
    }

    @Override
    protected boolean parseData(JSONObject data, boolean isRefresh) throws JSONException {
        // On a refresh, the totals from the response are used as they are.
        ItemSalesRecord item = ItemSalesRecord.parserSalesRecordData(data);
        if (!isRefresh && mItem != null) {
            // Load-more pages only add rows; the totals stay those of the refresh.
            item.totalCardCount = mItem.totalCardCount;
            item.totalMoneyCount = mItem.totalMoneyCount;
        }
        mItem = item;
        return true;
    }

    @Override
    protected void notifyRefreshData() {
        // Only a refresh redraws the totals; load-more pages carry the same totals over from
        // parseData, so notifyMoreData leaves them alone.
        mAdapter.notifyDataSetChange(mItem.allRecords);
        refreshTotalView();
    }

    @Override
    protected void notifyMoreData() {
        mAdapter.notifyMoreDataSetChange(mItem.allRecords);
    }

    @Override
    protected int getLoadedCount() {
        // Counts the records of the latest response only, not every row shown.
        return mItem.allRecords.size();
    }

    private void refreshTotalView() {
        tvTotalCount.setText(getString(R.string.txt_sales_record_total_card_count, mItem.totalCardCount));
        tvTotalMoney.setText(getString(R.string.txt_sales_record_total_money, mItem.totalMoneyCount));
    }

    private void refreshFilterTabsView() {
        for (int i = 0; i < tvFilterTabs.size(); i++) {
            tvFilterTabs.get(i).setText(mTabLabels.get(i).get(mSelectedLabelPositions[i]).salesRecordFilterLabelName);
        }
    }

    private String getMonthText() {
        // A month of 0 shows the all-time text; any other value is formatted with the year-month
        // pattern from resources.
        return mMonthTime == 0 ? getString(R.string.txt_sales_record_month_picker_all_time)
                : DateUtils.formatDate(mMonthTime, getString(R.string.time_format_date_yyyy_MM));
    }

    private void showFilterLabelWindow(int tabIndex) {
        // Set before the shared popup is shown, so its single listener writes the choice into this
        // tab's slot.
        mShowingTabIndex = tabIndex;
        if (pwFilterLabel == null) {
            pwFilterLabel = PopWindowFilterLabelMenu.createFilterLabelMenu(getActivity())
                    .setListener(new PopWindowFilterLabelMenu.OnFilterLabelListener() {
                        @Override
                        public void onSelectedFilterLabelInfo(int labelIndex) {
                            // Ignores picks made before any tab was shown or after the view was
                            // destroyed.
                            if (mShowingTabIndex < 0 || mView == null) return;
                            mSelectedLabelPositions[mShowingTabIndex] = labelIndex;
                            refreshFilterTabsView();
                            refresh();
                        }

                        @Override
                        public void onFilterLabelWindowDismiss() {
                        }
                    });
        }
        // Refilled on every show with this tab's labels and current choice, because one popup
        // serves every tab.
        pwFilterLabel.setFilterLabels(ItemPopWindowMenu.parserDataQuerySubTagToMenuItems(mTabLabels.get(tabIndex)),
                mSelectedLabelPositions[tabIndex]);
        pwFilterLabel.showWindow(tvFilterTabs.get(tabIndex), viewPopWindowBg);
    }

    @Override
    public void onClick(View v) {
        if (v == tvMonth) {
            if (dialogPickMonth == null) {
                dialogPickMonth = new DialogSalesRecordPickMonth(getActivity(), this);
            }
            dialogPickMonth.show();
        } else if (tvFilterTabs.contains(v)) {
            // The tag is the Integer index that initView set on the tab, and it is the same index
            // used in mTabTypes and mTabLabels.
            showFilterLabelWindow((Integer) v.getTag());
        }
    }

    @Override
    public void onPickMonth(long timeInMillis) {
        // A value of 0 from the picker means all time, and both the label and the request use it
        // as such.
        mMonthTime = timeInMillis;
        tvMonth.setText(getMonthText());
        refresh();
    }
}
