/*
 * Shows a schedule screen that switches between a day view and a week view, each hosted by a
 * fragment in the same content container. The two launch methods pass a page type: coach starts in
 * day view with the add-rest button shown, and director starts in week view and also passes a
 * coach item. onCreate runs initVariable, initView, initListener and bindData in that order,
 * because each step reads fields the previous one set. Title arrows, the today button and the date
 * pickers act on whichever fragment mIsDayFragment marks as visible. changedPageDay,
 * changedPageWeek and refreshConfirmingList update the title and pending-list widgets from the
 * values they are given, and the shared Volley queue is stopped in onDestroy.
 */
package cn.privatra.app.order.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.order.adapter.AdapterScheduleConfirmingList;
import cn.privatra.app.order.fragment.FragmentScheduleDays;
import cn.privatra.app.order.fragment.FragmentScheduleWeeks;
import cn.privatra.app.order.model.ItemScheduleConfirming;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Handles every click on the screen itself and item clicks in the pending-list dialog, dispatching
 * by comparing the clicked view with the stored widget references.
 */
public class ActivitySchedule extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Intent extra keys: INTENT_TYPE carries a PageType, INTENT_COACH_ITEM an ItemCoach that only
     * the director launch supplies.
     */
    private static String INTENT_TYPE = "intent_type";
    private static String INTENT_COACH_ITEM = "intent_coach_item";
    /**
     * Pixel height of one hour row, converted from 44dp with the application instance when the
     * class is first loaded.
     */
    public static int HEIGHT_ROW_ONE_HOUR = ScreenUtils.dip2px(App.getInstance(), 44);
    public static int GAP_MINUTES = 30;
    private Activity mActivity;
    private FragmentManager mFragmentManager;
    private PageType mPageType;
    private ItemCoach mCoachItem;
    /**
     * True while the day fragment is the one shown; set only by switchToDay and switchToWeek and
     * read to pick the target of navigation clicks.
     */
    private boolean mIsDayFragment;
    private RequestQueue mQueue;
    /**
     * The activity's own list of pending items, refilled by refreshConfirmingList and handed to
     * the adapter each time the dialog opens.
     */
    private List<ItemScheduleConfirming> mConfirmingItems;
    private AdapterScheduleConfirmingList mConfirmingListAdapter;
    private View ivBack;
    private ImageView ivTitleGoLeft;
    private ImageView ivTitleGoRight;
    private View layDayDate;
    private TextView tvDayDate;
    private TextView tvDayOfWeek;
    private TextView tvWeekDate;
    private View layConfirmingList;
    private TextView tvConfirmingList;
    private TextView tvToday;
    private View laySwitchDay;
    private View laySwitchWeek;
    private View tvAddRest;
    /**
     * Built on the first open of the pending list and reused afterwards.
     */
    private Dialog dialogConfirmingList;
    /**
     * Both fragments stay null until first shown, unless initVariable finds them by tag after the
     * activity is recreated.
     */
    private FragmentScheduleDays mFragmentDays;
    private FragmentScheduleWeeks mFragmentWeeks;

    /**
     * The new-task flag lets a non-activity context start the screen; no coach item is passed, so
     * getCoachItem falls back to an empty one.
     */
    public static void redirectToActivity(Context context) {
        Intent localIntent = new Intent(context, ActivitySchedule.class);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.putExtra(INTENT_TYPE, PageType.Coach);
        context.startActivity(localIntent);
    }

    public static void redirectToActivityByDirector(Context context, ItemCoach itemCoach) {
        Intent localIntent = new Intent(context, ActivitySchedule.class);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.putExtra(INTENT_TYPE, PageType.Director);
        localIntent.putExtra(INTENT_COACH_ITEM, itemCoach);
        context.startActivity(localIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        // Order matters: initView needs mPageType from initVariable, initListener needs the views,
        // and bindData needs both.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mFragmentManager = getSupportFragmentManager();
        // Fragments restored after a recreation are reused instead of being added again.
        mFragmentDays = (FragmentScheduleDays) mFragmentManager.findFragmentByTag("days");
        mFragmentWeeks = (FragmentScheduleWeeks) mFragmentManager.findFragmentByTag("weeks");
        mConfirmingItems = new ArrayList<>();
        mConfirmingListAdapter = new AdapterScheduleConfirmingList(mActivity);
        // If the type extra is missing, mPageType is null and bindData shows neither fragment.
        mPageType = (PageType) getIntent().getSerializableExtra(INTENT_TYPE);
        mCoachItem = (ItemCoach) getIntent().getSerializableExtra(INTENT_COACH_ITEM);
    }

    private void initView() {
        TitleView currentTitleView = (TitleView) findViewById(R.id.lay_title);
        ivBack = currentTitleView.getBackButton();
        ivTitleGoLeft = (ImageView) findViewById(R.id.iv_schedule_title_go_left);
        ivTitleGoRight = (ImageView) findViewById(R.id.iv_schedule_title_go_right);
        ivTitleGoLeft.setImageDrawable(ImageUtils.getImagePressStatesDrawable(mActivity, R.drawable.ic_schedule_title_arrow_left, Constant.BASE_COLOR_1));
        ivTitleGoRight.setImageDrawable(ImageUtils.getImagePressStatesDrawable(mActivity, R.drawable.ic_schedule_title_arrow_right, Constant.BASE_COLOR_1));
        layDayDate = findViewById(R.id.lay_schedule_title_day);
        tvDayDate = (TextView) findViewById(R.id.tv_schedule_title_day_date);
        tvDayOfWeek = (TextView) findViewById(R.id.tv_schedule_title_day_day_of_week);
        tvWeekDate = (TextView) findViewById(R.id.tv_schedule_title_week_date);
        layConfirmingList = findViewById(R.id.lay_schedule_title_confirming_list);
        tvConfirmingList = (TextView) findViewById(R.id.tv_schedule_title_confirming_list);
        tvToday = (TextView) findViewById(R.id.tv_schedule_today);
        laySwitchDay = findViewById(R.id.tv_schedule_switch_day);
        laySwitchWeek = findViewById(R.id.tv_schedule_switch_week);
        tvAddRest = findViewById(R.id.tv_schedule_add_rest);
        // INVISIBLE rather than GONE keeps the button's space in the layout for director pages.
        tvAddRest.setVisibility(isPageTypeCoach() ? View.VISIBLE : View.INVISIBLE);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivTitleGoLeft.setOnClickListener(this);
        layDayDate.setOnClickListener(this);
        tvWeekDate.setOnClickListener(this);
        ivTitleGoRight.setOnClickListener(this);
        layConfirmingList.setOnClickListener(this);
        tvToday.setOnClickListener(this);
        laySwitchDay.setOnClickListener(this);
        laySwitchWeek.setOnClickListener(this);
        tvAddRest.setOnClickListener(this);
    }

    /**
     * Picks the starting view from the page type.
     */
    private void bindData() {
        if (mPageType == PageType.Coach) {
            switchToDay();
        } else if (mPageType == PageType.Director) {
            switchToWeek();
        }
    }

    /**
     * Shows the day header, hides the week fragment and either adds the day fragment under tag
     * "days" on first use or refreshes its current page. commitAllowingStateLoss lets the switch
     * commit even if it runs after state has been saved.
     */
    private void switchToDay() {
        layDayDate.setVisibility(View.VISIBLE);
        tvWeekDate.setVisibility(View.GONE);
        laySwitchDay.setSelected(true);
        laySwitchWeek.setSelected(false);
        tvToday.setText(R.string.txt_schedule_today);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mFragmentWeeks != null)
            transaction.hide(mFragmentWeeks);
        if (mFragmentDays == null) {
            mFragmentDays = new FragmentScheduleDays();
            transaction.add(R.id.lay_schedule_content, mFragmentDays, "days");
        } else mFragmentDays.refreshCurrentPage();
        transaction.show(mFragmentDays).commitAllowingStateLoss();
        mIsDayFragment = true;
    }

    /**
     * Mirror of switchToDay for the week fragment, tagged "weeks" so initVariable can recover it.
     */
    private void switchToWeek() {
        layDayDate.setVisibility(View.GONE);
        tvWeekDate.setVisibility(View.VISIBLE);
        laySwitchDay.setSelected(false);
        laySwitchWeek.setSelected(true);
        tvToday.setText(R.string.txt_schedule_this_week);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mFragmentDays != null)
            transaction.hide(mFragmentDays);
        if (mFragmentWeeks == null) {
            mFragmentWeeks = new FragmentScheduleWeeks();
            transaction.add(R.id.lay_schedule_content, mFragmentWeeks, "weeks");
        } else mFragmentWeeks.refreshCurrentPage();
        transaction.show(mFragmentWeeks).commitAllowingStateLoss();
        mIsDayFragment = false;
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            this.finish();
        } else if (v == ivTitleGoLeft) {
            // page 0 is the one before the current (middle) page
            if (mIsDayFragment) {
                mFragmentDays.setViewPageItem(0);
            } else mFragmentWeeks.setViewPageItem(0);
        } else if (v == layDayDate) {
            // The picker opens on the day the day fragment currently shows.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mFragmentDays.getCurrentDayStartTime());
            new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    // set keeps the current time of day, so the chosen date is normalised to its
                    // day start before the fragment moves there.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    mFragmentDays.goToTime(DateUtils.getDayStartTimeMillis(calendar.getTimeInMillis()));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        } else if (v == tvWeekDate) {
            // Same as the day picker, but the picked date is snapped to the start of its week.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mFragmentWeeks.getCurrentWeekStartTime());
            new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, monthOfYear, dayOfMonth);
                    mFragmentWeeks.goToTime(DateUtils.getWeekStartTime(calendar.getTimeInMillis()));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        } else if (v == ivTitleGoRight) {
            // page 2 is the one after the current (middle) page
            if (mIsDayFragment) {
                mFragmentDays.setViewPageItem(2);
            } else mFragmentWeeks.setViewPageItem(2);
        } else if (v == layConfirmingList) {
            showConfirmingListDialog();
        } else if (v == tvToday) {
            // tvToday reads "today" or "this week" depending on the view, so the same button
            // returns the visible fragment to the current day or week.
            if (mIsDayFragment) {
                mFragmentDays.backToToday();
            } else mFragmentWeeks.backToToday();
        } else if (v == laySwitchDay) {
            // The guard stops a second tap on the active tab from refreshing the fragment already
            // shown.
            if (!mIsDayFragment)
                switchToDay();
        } else if (v == laySwitchWeek) {
            if (mIsDayFragment)
                switchToWeek();
        } else if (v == tvAddRest) {
            ActivityScheduleAddRest.redirectToActivity(mActivity);
        }
    }

    /**
     * Updates the day header with the shown day's date in the resource pattern and its weekday
     * name.
     */
    public void changedPageDay(long dayStartTime) {
        tvDayDate.setText(DateUtils.formatDate(dayStartTime, getString(R.string.time_format_date_MM_dd)));
        tvDayOfWeek.setText(DateUtils.getWeek(mActivity, dayStartTime));
    }

    public void changedPageWeek(long weekStartTime) {
        String ddMM1 = DateUtils.formatDate(weekStartTime, "MM.dd");
        // last day of the week is six days after its start
        String ddMM2 = DateUtils.formatDate(weekStartTime + 518400000L, "MM.dd");
        tvWeekDate.setText(String.format("%s-%s", ddMM1, ddMM2));
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * The list is copied into the activity's own list; an empty list hides the entry while keeping
     * its space.
     */
    public void refreshConfirmingList(List<ItemScheduleConfirming> list) {
        mConfirmingItems.clear();
        mConfirmingItems.addAll(list);
        if (mConfirmingItems.size() == 0) {
            layConfirmingList.setVisibility(View.INVISIBLE);
        } else {
            layConfirmingList.setVisibility(View.VISIBLE);
            int allCount = 0;
            // The badge shows the sum of per-item counts, not the number of items: counts 2 and 3
            // give 5.
            for (ItemScheduleConfirming item : mConfirmingItems) {
                allCount += item.count;
            }
            tvConfirmingList.setText(getString(R.string.txt_schedule_confirming_count, String.valueOf(allCount)));
        }
    }

    @SuppressLint("InflateParams")
    private void showConfirmingListDialog() {
        // The dialog is built once; later opens only refresh the adapter and show it again.
        if (dialogConfirmingList == null) {
            dialogConfirmingList = new Dialog(mActivity, R.style.CustomDialog);
            View dialogView = View.inflate(mActivity, R.layout.dialog_schedule_comfirming_list, null);
            dialogConfirmingList.setContentView(dialogView);
            ViewGroup.LayoutParams params = dialogView.findViewById(R.id.lay_schedule_confirming_dialog).getLayoutParams();
            // The cast relies on the dialog container's layout params being LinearLayout params.
            LinearLayout.LayoutParams reParams = (LinearLayout.LayoutParams) params;
            reParams.rightMargin = ScreenUtils.dip2px(mActivity, 10);
            // The top margin puts the dialog 5dp below the title bar, and top|end gravity anchors
            // it at the top right.
            reParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.title_height_real) + ScreenUtils.dip2px(mActivity, 5);
            dialogConfirmingList.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.END;
            ListView lvConfirmingList = (ListView) dialogView.findViewById(R.id.lv_schedule_confirming_list);
            lvConfirmingList.setOnItemClickListener(this);
            lvConfirmingList.setAdapter(mConfirmingListAdapter);
        }
        // The adapter receives the current items on every open, so counts changed since the last
        // open are shown.
        mConfirmingListAdapter.notifyDataSetChanged(mConfirmingItems);
        dialogConfirmingList.show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        dialogConfirmingList.dismiss();
        ItemScheduleConfirming item = mConfirmingListAdapter.getItem(position);
        if (mIsDayFragment) {
            mFragmentDays.goToTime(item.dayStartTime);
        } else {
            switchToDay();
            mFragmentDays.goToTime(item.dayStartTime);
        }
    }

    public boolean isPageTypeCoach() {
        return mPageType == PageType.Coach;
    }

    /**
     * Lazily creates an empty ItemCoach so callers never get null, which is the case for the coach
     * launch.
     */
    public ItemCoach getCoachItem() {
        if(mCoachItem==null){
            mCoachItem = new ItemCoach();
        }
        return mCoachItem;
    }

    /**
     * Enum values are Serializable, so they travel through the intent with putExtra and
     * getSerializableExtra.
     */
    private enum PageType {Coach, Director}
}
