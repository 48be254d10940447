/*
 * Runs the court booking screen for one gym project on one chosen day. It is launched with a gym,
 * a project and a day index. onCreate wires up the views and then posts a request for that day's
 * court grid. The response is parsed into ItemGymCourtOrder, and a Handler message then fills the
 * court-name header, the time column and the court grid, or shows the empty page instead. The
 * whole/half toggle rebuilds header widths and list heights from the same data. Selections live in
 * the bottom fragment across days; this activity re-marks them after each load and keeps the
 * enable flags of each whole court and its two half courts linked.
 */
package cn.privatra.app.gym.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.gym.adapter.AdapterGymCourtOrderCourt;
import cn.privatra.app.gym.adapter.AdapterGymCourtOrderTime;
import cn.privatra.app.gym.fragment.FragmentGymCourtOrderBottom;
import cn.privatra.app.gym.model.ItemGym;
import cn.privatra.app.gym.model.ItemGymCourtOrder;
import cn.privatra.app.gym.model.ItemGymCourtOrderOneCourt;
import cn.privatra.app.gym.model.ItemGymOrderCourtName;
import cn.privatra.app.gym.model.ItemGymProject;
import cn.privatra.app.gym.view.SiteSyncHorizontalScrollView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.view.ViewGymSiteOrderDate;
import cn.privatra.app.common.widget.ObservableScrollView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 场地预订页面
 */
public class ActivityGymCourtOrder extends BaseActivity implements View.OnClickListener, ViewGymSiteOrderDate.OnDateSelectListener, AdapterGymCourtOrderCourt.OnCourtSelectedListener, FragmentGymCourtOrderBottom.OnCourtSelectedInBottomListener {

    /**
     * Message codes that the network callbacks send to mHandler; the UI is updated only inside its
     * callback.
     */
    private static final int MSG_LOAD_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_DATA_FAIL = 102;
    /**
     * onActivityResult finishes this screen when a result for this code comes back as RESULT_OK.
     */
    public static final int REQUEST_CODE_SUBMIT_ORDER_SUCCESS = 103;
    /**
     * Intent extra keys, written by redirectToActivity and read back in initVariable.
     */
    private static final String INTENT_ITEM_GYM = "intent_item_gym";
    private static final String INTENT_ITEM_GYM_PROJECT = "intent_item_gym_project";
    private static final String INTENT_ITEM_DAY_INDEX = "intent_item_day_index";
    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog mWaitDialog;
    private View ivBack;
    private TextView tvChooseWholeCourt;
    private TextView tvChooseHalfCourt;
    private TextView tvFirstCourtStartTime;
    private SiteSyncHorizontalScrollView hsvCourtOrderCourtName;
    private ObservableScrollView osvCourtOrderTimeAndSite;
    private ViewGymSiteOrderDate layCourtOrderDate;
    private ListView lvCourtOrderTime;
    private ListView lvCourtOrderCourt;
    private LinearLayout layCourtOrderCourtName;
    private AdapterGymCourtOrderTime mAdapterGymCourtOrderTime;
    private AdapterGymCourtOrderCourt mAdapterGymCourtOrderCourt;
    private FragmentGymCourtOrderBottom fgGymCourtOrderBottom;
    private EmptyPage layEmptyPage;
    private View layContent;

    private ItemGym mItemGym;
    private ItemGymCourtOrder mItemGymCourtOrder;
    private ItemGymProject mItemGymProject;

    /**
     * Index into mItemGymProject.days. It picks the date sent to the server and the date used to
     * filter selections, and onDay changes it.
     */
    private int mDayIndex; // 默认选中项目中第一天
    /**
     * The bottom fragment's selections whose date equals the currently shown day.
     * markSelectedCourtsInDay rebuilds it whenever the fragment holds any selection.
     */
    private List<ItemGymCourtOrderOneCourt> mHasSelectedCourtsInDay;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen. dayIndex must be a
     * valid index into itemGymProject.days, because the first load calls days.get(dayIndex).
     */
    public static void redirectToActivity(Context context, ItemGym itemGym, ItemGymProject itemGymProject, int dayIndex) {
        Intent intent = new Intent(context, ActivityGymCourtOrder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM_GYM, itemGym);
        intent.putExtra(INTENT_ITEM_GYM_PROJECT, itemGymProject);
        intent.putExtra(INTENT_ITEM_DAY_INDEX, dayIndex);
        context.startActivity(intent);
    }

    /**
     * Called on the looper of the thread that builds the activity. A success with an empty time
     * column shows the empty page; otherwise the grid is redrawn in whole-court mode, so the
     * toggle is reset to whole court to match.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    // mItemGymCourtOrder is assigned in onSuccess before this message is sent, so
                    // it is never null here.
                    if (mItemGymCourtOrder.courtTimeListInColumn.size() != 0) { //有数据
                        // 默认整场选中
                        tvChooseWholeCourt.setSelected(true);
                        tvChooseHalfCourt.setSelected(false);
                        // 场次开始时间
                        tvFirstCourtStartTime.setText(mItemGymCourtOrder.courtTimeListInColumn.get(0));
                        // 场地号
                        addCourtOrderCourtNameView(mItemGymCourtOrder.courtNameListInRow);
                        // 时间
                        mAdapterGymCourtOrderTime.notifyDataSetChanged(mItemGymCourtOrder.courtTimeListInColumn, mItemGymCourtOrder.courtOfGymEndTime);
                        // Must run before the grid adapter is notified, so restored isSelected
                        // flags and linked enable flags are already in the data it draws.
                        markSelectedCourtsInDay();
                        // 场地数据
                        mAdapterGymCourtOrderCourt.notifyDataSetChange(false, mItemGymCourtOrder);
                        // 重新设置时间和场地ListView的高度
                        setContentViewHeight(lvCourtOrderTime, false);
                        // Heights use whole-court row sizes, matching the whole-court mode forced
                        // above.
                        setContentViewHeight(lvCourtOrderCourt, false);
                        checkIsEmptyPage(false);
                    } else {
                        checkIsEmptyPage(true);
                    }
                    break;
                case MSG_LOAD_DATA_FAIL:
                    // On failure the grid from the previous load stays on screen; only a toast is
                    // shown.
                    ToastUtils.show(R.string.toast_load_error);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SUBMIT_ORDER_SUCCESS) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initVariable must run before initView, because initView reads mItemGymProject.isHalf.
        // bindData runs last because it needs the adapters, the views and the fragment.
        setContentView(R.layout.activity_gym_court_order);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops this activity's own request queue so pending requests are no longer dispatched.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItemGymProject = (ItemGymProject) getIntent().getSerializableExtra(INTENT_ITEM_GYM_PROJECT);
        mItemGym = (ItemGym) getIntent().getSerializableExtra(INTENT_ITEM_GYM);
        // Falls back to the first day when the extra is absent.
        mDayIndex = getIntent().getIntExtra(INTENT_ITEM_DAY_INDEX, 0);
        mAdapterGymCourtOrderTime = new AdapterGymCourtOrderTime(mActivity);
        mAdapterGymCourtOrderCourt = new AdapterGymCourtOrderCourt(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        // The wait dialog is shown for every load and is dismissed only by the response callbacks.
        mWaitDialog.setCanceledOnTouchOutside(false);
        mHasSelectedCourtsInDay = new ArrayList<>();
    }

    private void initView() {
        TitleView tvTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = tvTitle.getBackButton();

        layCourtOrderDate = (ViewGymSiteOrderDate) findViewById(R.id.lay_court_order_date);
        LinearLayout layCourtOrderChooseType = (LinearLayout) findViewById(R.id.lay_court_order_choose_type);
        tvChooseWholeCourt = (TextView) findViewById(R.id.tv_gym_court_order_choose_whole_court);
        tvChooseHalfCourt = (TextView) findViewById(R.id.tv_gym_court_order_choose_half_court);
        tvFirstCourtStartTime = (TextView) findViewById(R.id.tv_court_start_time);
        hsvCourtOrderCourtName = (SiteSyncHorizontalScrollView) findViewById(R.id.hsv_court_order_court_name);
        SiteSyncHorizontalScrollView hsvCourtOrderCourt = (SiteSyncHorizontalScrollView) findViewById(R.id.hsv_court_order_court);
        osvCourtOrderTimeAndSite = (ObservableScrollView) findViewById(R.id.sv_court_order_time_and_court);
        // Each horizontal scroll view is given the other one, so the court-name header and the
        // court grid are paired.
        hsvCourtOrderCourtName.setAttachScrollView(hsvCourtOrderCourt);
        hsvCourtOrderCourt.setAttachScrollView(hsvCourtOrderCourtName);

        lvCourtOrderTime = (ListView) findViewById(R.id.lv_court_order_time);
        lvCourtOrderCourt = (ListView) findViewById(R.id.lv_court_order_court);

        layCourtOrderCourtName = (LinearLayout) findViewById(R.id.lay_court_order_court_name_container);

        // The bottom fragment comes from the layout and is used directly by bindData,
        // onSelectedCourt and markSelectedCourtsInDay.
        fgGymCourtOrderBottom = (FragmentGymCourtOrderBottom) getSupportFragmentManager().findFragmentById(R.id.fg_gym_court_order_bottom);

        layEmptyPage = (EmptyPage) findViewById(R.id.lay_empty);
        layContent = findViewById(R.id.lay_content);

        // 不支持半场时去掉整场/半场选择，只保留一条窄的分隔区域
        if (!mItemGymProject.isHalf) {
            // The toggle TextViews are still held as fields and still get selected states set, but
            // once removed they are no longer displayed. The bar becomes a 24dp grey strip.
            layCourtOrderChooseType.removeAllViews();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layCourtOrderChooseType.getLayoutParams();
            layoutParams.height = ScreenUtils.dip2px(mActivity, 24);
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layCourtOrderChooseType.setLayoutParams(layoutParams);
            layCourtOrderChooseType.setBackgroundColor(Color.parseColor("#f0eff5"));
        }
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvChooseWholeCourt.setOnClickListener(this);
        tvChooseHalfCourt.setOnClickListener(this);
        layCourtOrderDate.setDateSelectedListener(this);
        mAdapterGymCourtOrderCourt.setCourtSelectListener(this);
        // Moves the floating first-start-time label with the scroll, clamped at its own height.
        // For example, with a height of 40, onScroll(25) sets the bottom margin to 25, and
        // onScroll(60) sets it to 40. Layout params are re-applied in the clamped case only when
        // the margin is not already 40.
        osvCourtOrderTimeAndSite.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            // Measured once, when initListener creates this listener.
            int siteOrderStartTimeViewHeight = ViewGymSiteOrderDate.getViewMeasureHeight(tvFirstCourtStartTime);
            RelativeLayout.LayoutParams rpSiteStartTime = (RelativeLayout.LayoutParams) tvFirstCourtStartTime.getLayoutParams();

            @Override
            public void onScroll(int bottomMargin) {
                if (bottomMargin > siteOrderStartTimeViewHeight) {
                    if (rpSiteStartTime.bottomMargin != siteOrderStartTimeViewHeight) {
                        rpSiteStartTime.bottomMargin = siteOrderStartTimeViewHeight;
                        tvFirstCourtStartTime.setLayoutParams(rpSiteStartTime);
                    }
                } else {
                    rpSiteStartTime.bottomMargin = bottomMargin;
                    tvFirstCourtStartTime.setLayoutParams(rpSiteStartTime);
                }
            }
        });
    }

    private void bindData() {
        // 默认选中整场
        tvChooseWholeCourt.setSelected(true);
        tvChooseHalfCourt.setSelected(false);
        lvCourtOrderTime.setAdapter(mAdapterGymCourtOrderTime);
        lvCourtOrderCourt.setAdapter(mAdapterGymCourtOrderCourt);
        // 选中传入的日期
        layCourtOrderDate.setDays(mItemGymProject.days, mDayIndex);
        // 更新订场参数
        fgGymCourtOrderBottom.setConfirmCourtOrderParams(mItemGymProject, mItemGym, this);
        loadCourtOrderDataFromServer();
    }

    /**
     * 获取订场数据
     */
    private void loadCourtOrderDataFromServer() {
        mWaitDialog.show();
        // Raw HashMap from VolleyUtils. Court ids and the date are sent as strings.
        HashMap params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(mItemGym.id));
        params.put("courtProjectId", mItemGymProject.id);
        // The day time is in milliseconds and is sent in seconds. For example, 86,400,000 becomes
        // 86,400.
        params.put("date", String.valueOf(mItemGymProject.days.get(mDayIndex).time / 1000));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/subscribe/getWeekList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    // Parses with the time and member flag of the day mDayIndex points to when the
                    // response arrives.
                    mItemGymCourtOrder = ItemGymCourtOrder.parseGymCourtOrderData(item.data, mItemGymProject.days.get(mDayIndex).time, mItemGym.isMember);
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                } catch (JSONException e) {
                    // A parse failure keeps the previous mItemGymCourtOrder and only reports the
                    // error.
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mWaitDialog.dismiss();
                mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
            }
        });
    }

    /**
     * true shows the empty page and hides the content; false does the reverse.
     */
    private void checkIsEmptyPage(boolean enable) {
        layEmptyPage.setVisibility(enable ? View.VISIBLE : View.GONE);
        layContent.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    /**
     * 根据场地号设置场地View
     *
     * @param list 场地号
     */
    private void addCourtOrderCourtNameView(List<ItemGymOrderCourtName> list) {
        // Rebuilds all name views on each call, one per entry of list, in list order.
        layCourtOrderCourtName.removeAllViews();
        // Half mode is read from the toggle state, so callers must update the toggle before
        // calling this.
        boolean isHalf = tvChooseHalfCourt.isSelected();
        for (int i = 0; i < list.size(); i++) {
            TextView tvCourtName = new TextView(mActivity);
            tvCourtName.setTextSize(14);
            tvCourtName.setGravity(Gravity.CENTER);
            tvCourtName.setTextColor(Color.parseColor("#3B3B47"));
            tvCourtName.setText(list.get(i).courtName);
            tvCourtName.setMaxLines(1);
            tvCourtName.setEllipsize(TextUtils.TruncateAt.END);
            // 场地号统一按照整场宽度设置
            int courtWidth = getResources().getDimensionPixelSize(R.dimen.site_order_site_item_whole_site_width);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(courtWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // 场地号之间要有间距
            ((LinearLayout.LayoutParams) params).rightMargin = getResources().getDimensionPixelSize(R.dimen.site_order_item_margin);
            tvCourtName.setLayoutParams(params);
            // 判断半场中是否有支持
            if (isHalf && !list.get(i).isHalfCourtOpen) {
                tvCourtName.setVisibility(View.GONE);
            } else {
                tvCourtName.setVisibility(View.VISIBLE);
            }
            layCourtOrderCourtName.addView(tvCourtName);
        }
    }

    /**
     * 设置ListView的高度
     *
     * @param listView ListView
     * @param isHalf   是否是小场
     */
    private void setContentViewHeight(ListView listView, boolean isHalf) {
        ListAdapter adapter = listView.getAdapter();
        // With no adapter the height is left unchanged.
        if (adapter == null) {
            return;
        }
        int singleItemHeight = isHalf ? getResources().getDimensionPixelSize(R.dimen.site_order_site_item_half_site_height)
                : getResources().getDimensionPixelSize(R.dimen.site_order_site_item_whole_site_height);
        int totalHeight = 0;
        int margin = getResources().getDimensionPixelSize(R.dimen.site_order_item_margin);
        // The first row has no margin and each later row adds one margin, and two more margins are
        // added at the end. For example, 3 rows of 100 with a margin of 10 give 100+110+110 = 320,
        // and 320+20 = 340. With 0 rows the height is 20.
        for (int i = 0; i < adapter.getCount(); i++) {
            totalHeight += (i == 0) ? singleItemHeight : singleItemHeight + margin;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + margin * 2;
        listView.setLayoutParams(params);
    }

    /**
     * Refresh Court Name
     *
     * @param isHalf 是否是小场：true为半场，false为整场
     */
    private void refreshCourtView(boolean isHalf) {
        // Rebuilding first applies hide/show for the current toggle. The loop below then replaces
        // the whole-court width for every child, hidden ones included.
        addCourtOrderCourtNameView(mItemGymCourtOrder.courtNameListInRow);
        // 设置场地号宽度
        int totalMaxChildCount = layCourtOrderCourtName.getChildCount();
        for (int i = 0; i < totalMaxChildCount; i++) {
            TextView tvCourtName = (TextView) layCourtOrderCourtName.getChildAt(i);
            int width = isHalf ? getResources().getDimensionPixelSize(R.dimen.site_order_site_item_half_site_width)
                    : getResources().getDimensionPixelSize(R.dimen.site_order_site_item_whole_site_width);
            // 场地号宽度按整场或半场设置
            ViewGroup.LayoutParams params = (LinearLayout.LayoutParams) tvCourtName.getLayoutParams();
            params.width = width;
            // 场地号之间要有间距
            ((LinearLayout.LayoutParams) params).rightMargin = getResources().getDimensionPixelSize(R.dimen.site_order_item_margin);
            tvCourtName.setLayoutParams(params);
        }
        // Both adapters are told the mode, then the list heights are recomputed with that mode's
        // row height.
        mAdapterGymCourtOrderCourt.notifyDataSetChange(isHalf, mItemGymCourtOrder);
        mAdapterGymCourtOrderTime.updateCourtType(isHalf);
        // 设置时间和场地列表高度
        setContentViewHeight(lvCourtOrderTime, isHalf);
        setContentViewHeight(lvCourtOrderCourt, isHalf);
        // Both scrollers return to the origin, so the relaid grid starts at its top-left.
        hsvCourtOrderCourtName.scrollTo(0, 0);
        osvCourtOrderTimeAndSite.scrollTo(0, 0);
    }

    /**
     * 标记当前天已经选择的场地信息
     */
    private void markSelectedCourtsInDay() {
        // The fragment holds selections for every day. Only those of the shown day can be marked
        // on the freshly parsed grid.
        List<ItemGymCourtOrderOneCourt> hasSelectedCourts = fgGymCourtOrderBottom.getHasSelectedCourts();
        if (hasSelectedCourts.size() == 0) {
            // With no selections there is nothing to mark.
            return;
        }
        mHasSelectedCourtsInDay.clear();
        for (int i = 0; i < hasSelectedCourts.size(); i++) {
            ItemGymCourtOrderOneCourt item = hasSelectedCourts.get(i);
            // Exact match on the day's time value decides which selections belong to this day.
            if (item.date == mItemGymProject.days.get(mDayIndex).time) {
                mHasSelectedCourtsInDay.add(item);
            }
        }
        for (int i = 0; i < mHasSelectedCourtsInDay.size(); i++) {
            ItemGymCourtOrderOneCourt item = mHasSelectedCourtsInDay.get(i);
            // Linked cells are updated from the stored item first. The fresh grid cell at the same
            // row and column is then marked selected only if it is still orderable in the new
            // data; otherwise its flag is cleared.
            markCourtDisableOrderStatus(item);
            // 0 为整场
            if (item.courtType == 0) {
                if (mItemGymCourtOrder.wholeCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn).isEnableOrder) {
                    mItemGymCourtOrder.wholeCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn).isSelected = true;
                } else {
                    mItemGymCourtOrder.wholeCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn).isSelected = false;
                }
            } else {
                if (mItemGymCourtOrder.halfCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn).isEnableOrder) {
                    mItemGymCourtOrder.halfCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn).isSelected = true;
                } else {
                    mItemGymCourtOrder.halfCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn).isSelected = false;
                }
            }
        }
    }

    /**
     * 关联整场小场之间的状态
     */
    private void markCourtDisableOrderStatus(ItemGymCourtOrderOneCourt item) {
        // 整场影响小场
        if (item.courtType == 0) {
            // Whole column c covers half columns 2c and 2c+1. For example, selecting whole column
            // 3 disables half columns 6 and 7, and deselecting it enables them again.
            mItemGymCourtOrder.halfCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn * 2).isEnableOrder = !item.isSelected;
            mItemGymCourtOrder.halfCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtInColumn * 2 + 1).isEnableOrder = !item.isSelected;
        } else {  // 小场影响整场(恰好被一个整场独占)
            // courtType 1 is the left half, whose partner sits at column+1; any other half type
            // uses column-1. Both map to the same whole column after integer division. For
            // example, type 1 at 6 gives 6/2 = 3, and the other type at 7 gives 6/2 = 3.
            int courtInColumn = item.courtType == 1 ? item.courtInColumn : item.courtInColumn - 1;
            // 另一个小场仍被选中或不可预订(已被订)时，整场保持不可预订
            ItemGymCourtOrderOneCourt other = mItemGymCourtOrder.halfCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(item.courtType == 1 ? item.courtInColumn + 1 : item.courtInColumn - 1);
            // The whole court is orderable only if this half is unselected, the partner half is
            // unselected, and the partner half is itself orderable.
            mItemGymCourtOrder.wholeCourtOrderInfoListInRow.get(item.courtInRow).courtOrderInRow.get(courtInColumn / 2).isEnableOrder = !item.isSelected && !other.isSelected && other.isEnableOrder;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvChooseWholeCourt) {
            tvChooseWholeCourt.setSelected(true);
            tvChooseHalfCourt.setSelected(false);
            refreshCourtView(false);
        } else if (v == tvChooseHalfCourt) {
            tvChooseWholeCourt.setSelected(false);
            tvChooseHalfCourt.setSelected(true);
            refreshCourtView(true);
        }
    }

    @Override
    public void onDay(int dayIndex) {
        // Switching the day reloads the grid. The success handler then re-marks that day's stored
        // selections.
        mDayIndex = dayIndex;
        loadCourtOrderDataFromServer();
    }

    @Override
    public void onSelectedCourt(ItemGymCourtOrderOneCourt item) {
        // The flag is flipped first and the fragment is asked to accept the change. If it refuses,
        // the flip is undone and a toast explains why. The linked cells are then recomputed from
        // the final isSelected, so a refused click leaves them unchanged.
        item.isSelected = !item.isSelected;
        boolean canSelect = fgGymCourtOrderBottom.isUpdateCourtSelectedView(item); // 是否可选
        if (!canSelect) {
            item.isSelected = !item.isSelected;
            ToastUtils.show(R.string.toast_gym_court_order_court_confirm_order_fail);
        }
        mAdapterGymCourtOrderCourt.notifyOneCourtItemData(item);
        markCourtDisableOrderStatus(item);
    }

    @Override
    public void onRemoveCourt(ItemGymCourtOrderOneCourt item) {
        // Only a removal from the shown day touches the grid. The cell is redrawn and its linked
        // cells are recomputed from the item's current isSelected.
        if (item.date == mItemGymProject.days.get(mDayIndex).time) {
            mAdapterGymCourtOrderCourt.notifyOneCourtItemData(item);
            markCourtDisableOrderStatus(item);
        }
    }
}
