/*
 * Shows a coach's course-consumption records on a three-page ViewPager (by month, by student, by
 * card type) that is kept in step with a RadioGroup. onCreate runs initVariable, initView,
 * initListener and bindData in that order; setMonthData builds the month filter list, and the
 * card-type filter list is read from a per-user cache and then replaced from the server. Tapping
 * the sort label on page 0 or 2 opens a bottom wheel popup. The popup stores the chosen index in
 * mMonthIndex or mCardTypesIndex, and on confirm passes the value to the matching fragment in the
 * pager adapter's mFragments. updateRecordCount keeps one count per filtered page and shows it
 * only while that page is current.
 */
package cn.privatra.app.club.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.view.WheelView;
import cn.privatra.app.crm.activity.ActivityCoachEliminateCourseRecordInSearch;
import cn.privatra.app.crm.adapter.AdapterCoachEliminateCourseRecordPager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 教练消课记录列表
 *
 */
public class ActivityCoachEliminateCourseRecord extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Extra key written by the second redirectToActivity and read in initVariable; when the extra
     * is absent, mCoachId falls back to 0.
     */
    private static final String INTENT_COACH_ID = "coachId";
    private int mCoachId;
    private View ivBack, ivSearch;
    private TextView tvSortType, tvSortRecordCount;
    private ViewPager vpCoachEliminateCourseRecord;
    private AdapterCoachEliminateCourseRecordPager mAdapterPager;
    /**
     * mCurrentIndex is the visible page: 0 month, 1 student, 2 card type. mMonthRecordCount is the
     * last count given for page 0.
     */
    private int mCurrentIndex, mMonthRecordCount;
    /**
     * -1 means nothing chosen yet; onClick replaces -1 with the last list index before opening the
     * wheel. setMonthData normally sets mMonthIndex to the current month.
     */
    private int mMonthIndex = -1, mCardTypesIndex = -1;
    /**
     * Last count given for page 2, kept so onPageSelected can show it when the user returns to
     * that page.
     */
    private int mCardTypeCount;
    private RequestQueue mQueue;
    private Activity mActivity;
    /**
     * mMonthsString and mMonths are parallel lists: the same index gives a month label and its
     * millisecond timestamp. The final entry pairs the "all months" label with 0.
     */
    private List<String> mCardTypes, mMonthsString;
    private List<Long> mMonths;

    /**
     * The current user id is appended to this prefix, so each user gets a separate cached
     * card-type response.
     */
    private static final String KEY_CARD_TYPE_SAVE_IN_CACHE = "key_card_type_save_in_cache";

    private RadioGroup radioGroup;
    private RadioButton rbSortByMonth, rbSortByStudent, rbSortByCardType;
    private View parentView, popWindowBg;
    private LinearLayout lySort;

    /**
     * Starts the screen without a coach id, so mCoachId becomes 0; the new-task flag lets a
     * non-activity context start it.
     */
    public static void redirectToActivity(Context mContext) {
        Intent intent = new Intent(mContext, ActivityCoachEliminateCourseRecord.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void redirectToActivity(Context mContext, int coachId) {
        Intent intent = new Intent(mContext, ActivityCoachEliminateCourseRecord.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_COACH_ID, coachId);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initVariable must create the adapter and month lists before bindData uses
        // them, and initView must find the views before initListener attaches to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eliminate_course_record);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the Volley queue so queued requests are no longer dispatched once the screen is
        // gone.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mCardTypes = new ArrayList<>();
        mCoachId = getIntent().getIntExtra(INTENT_COACH_ID, 0);
        // The pager adapter gets the coach id; its fragments are later reached through
        // mAdapterPager.mFragments.
        mAdapterPager = new AdapterCoachEliminateCourseRecordPager(getSupportFragmentManager(), mCoachId);
        // Must run before any wheel opens, since it fills both month lists and picks the initial
        // mMonthIndex.
        setMonthData();
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        ivBack = titleView.getBackButton();
        // The 8dp value is converted to pixels for the search button added to the title bar.
        ivSearch = titleView.addImageButton(false, R.drawable.ic_search_eliminate_course_record, ScreenUtils.dip2px(mActivity, 8));
        parentView = findViewById(R.id.ly_all_view);
        popWindowBg = findViewById(R.id.view_pop_window_bg);

        lySort = (LinearLayout) findViewById(R.id.ly_tag_sort_type);
        tvSortType = (TextView) findViewById(R.id.tv_sort_type);
        tvSortRecordCount = (TextView) findViewById(R.id.tv_sort_record_count);
        vpCoachEliminateCourseRecord = (ViewPager) findViewById(R.id.vp_eliminate_course_record);
        radioGroup = (RadioGroup) findViewById(R.id.rg_eliminate_course);
        rbSortByMonth = (RadioButton) findViewById(R.id.rb_eliminate_course_record_sort_month);
        rbSortByStudent = (RadioButton) findViewById(R.id.rb_eliminate_course_record_sort_student);
        rbSortByCardType = (RadioButton) findViewById(R.id.rb_eliminate_course_record_sort_card_type);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivSearch.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        vpCoachEliminateCourseRecord.addOnPageChangeListener(this);
        tvSortType.setOnClickListener(this);
    }

    private void bindData() {
        // The label starts on the current month, which matches the mMonthIndex chosen in
        // setMonthData.
        tvSortType.setText(DateUtils.formatDate(System.currentTimeMillis(), getString(R.string.time_format_date_yyyy_MM)));
        // With three pages, a limit of 3 keeps the other pages from being destroyed while the user
        // swipes between them.
        vpCoachEliminateCourseRecord.setOffscreenPageLimit(3);
        vpCoachEliminateCourseRecord.setAdapter(mAdapterPager);
        // The cached list is read first; the server call that follows replaces it if the call
        // succeeds.
        getCardTypeDataFromCache();
        getCardTypeDataFromServer();
    }

    /**
     * 从缓存获取卡种类型集合
     */
    private void getCardTypeDataFromCache() {
        DBCacheUtils.getData(KEY_CARD_TYPE_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUserId(),
                new GetDbData() {
                    @Override
                    public void getData(String response) {
                        // With no cached response, mCardTypes keeps the empty list created in
                        // initVariable.
                        if (TextUtils.isEmpty(response)) return;
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                            mCardTypes = parseTypeNames(itemResponseBase.data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 从服务器获取卡种类型集合
     */
    private void getCardTypeDataFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/getCardType", VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    // Only cn == 0 counts as success. Only then is the list replaced and the raw
                    // response cached, so a failed response leaves the previous list and cache
                    // untouched.
                    if (itemResponseBase.cn == 0) {
                        mCardTypes = parseTypeNames(itemResponseBase.data);
                        DBCacheUtils.saveData(KEY_CARD_TYPE_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUserId(), response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * 解析卡种类型名称集合
     */
    private List<String> parseTypeNames(JSONObject object) throws JSONException {
        // Reads the "list" array from the data object and takes each element's "title" as a
        // card-type name.
        JSONArray jsonArray = JsonParserBase.getJSONArray(object, "list");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String cardTypeName = JsonParserBase.getString(jsonArray.getJSONObject(i), "title");
            types.add(cardTypeName);
        }
        // The "all card types" entry is added only when at least one type exists, so an empty
        // server list stays empty.
        if (types.size() > 0)
            types.add(getString(R.string.txt_coach_eliminate_course_record_all_card_type));
        return types;
    }

    /**
     * 设置月份搜索数据集合
     */
    private void setMonthData() {
        // Builds one entry per month from January 2016 up to the current month, then adds the
        // "all" entry.
        mMonthsString = new ArrayList<>();
        mMonths = new ArrayList<>();
        String currentMonth = DateUtils.formatDate(System.currentTimeMillis(), getString(R.string.time_format_date_yyyy_MM));
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Example: in March 2018 diffYear is 2, giving 24 entries for 2016–2017, 3 entries for
        // 2018 and the "all" entry, 28 in total.
        int diffYear = year - 2016;
        if (diffYear > 0) {
            for (int i = 2016; i < year; i++) {
                for (int j = 1; j < 13; j++) {
                    // Each timestamp is 01:00 on the first day of the month; months below 10 are
                    // padded to two digits so the date string parses.
                    long date;
                    if (j < 10)
                        date = DateUtils.stingIntoTimestamp(i + "-0" + j + "-01 01:00:00");
                    else
                        date = DateUtils.stingIntoTimestamp(i + "-" + j + "-01 01:00:00");
                    mMonthsString.add(DateUtils.formatDate(date, getString(R.string.time_format_date_yyyy_MM)));
                    mMonths.add(date);
                }
            }
            for (int i = 0; i < month; i++) {
                long date;
                if ((i + 1) < 10)
                    date = DateUtils.stingIntoTimestamp(year + "-0" + (i + 1) + "-01 01:00:00");
                else
                    date = DateUtils.stingIntoTimestamp(year + "-" + (i + 1) + "-01 01:00:00");
                mMonthsString.add(DateUtils.formatDate(date, getString(R.string.time_format_date_yyyy_MM)));
                mMonths.add(date);
            }
        } else if (diffYear == 0) {
            for (int i = 0; i < month; i++) {
                long date;
                if ((i + 1) < 10)
                    date = DateUtils.stingIntoTimestamp("2016-0" + (i + 1) + "-01 01:00:00");
                else
                    date = DateUtils.stingIntoTimestamp("2016-" + (i + 1) + "-01 01:00:00");
                mMonthsString.add(DateUtils.formatDate(date, getString(R.string.time_format_date_yyyy_MM)));
                mMonths.add(date);
            }
        }
        // The "all" entry always comes last with timestamp 0, so that index means "no month
        // filter".
        mMonthsString.add(getString(R.string.txt_coach_eliminate_course_record_all_month));
        mMonths.add(0L);

        // Finds the current month's label. If it is not found, mMonthIndex stays -1 and onClick
        // falls back to the "all" entry.
        for (int i = 0; i < mMonthsString.size(); i++) {
            if (mMonthsString.get(i).equals(currentMonth)) mMonthIndex = i;
        }
    }

    /**
     * Callback for the wheel popup: onSelectedItem reports each scroll position as a list index,
     * and onConfirm applies the choice.
     */
    public interface OnEliminateCourseRecordWindow {
        void onSelectedItem(int selectedIndex);

        void onConfirm();
    }

    /**
     * 创建排序条件选择的popWindow
     */
    public void createEliminateCourseWheelViewPopWindow(Context context, View parent, final View popWindowBg, List<String> items, int seletion, final OnEliminateCourseRecordWindow onEliminateCourseRecordWindow) {
        // Dims the screen behind the popup; the dismiss listener hides the dim again, however the
        // popup closes.
        popWindowBg.setVisibility(View.VISIBLE);
        View contentView = View.inflate(context, R.layout.popwindow_select_eliminate_course_recors_sort_type, null);
        // The popup is focusable and full width, and is given a transparent background drawable.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));

        TextView tvClose = (TextView) contentView.findViewById(R.id.tv_close_pop_window);
        TextView tvConfirm = (TextView) contentView.findViewById(R.id.tv_confirm);
        WheelView wheelView = (WheelView) contentView.findViewById(R.id.wheel_view_eliminate_course_sort_type);
        // The listener below subtracts this same offset of 2 to turn wheel positions into list
        // indexes, so the two values must change together.
        wheelView.setOffset(2);
        wheelView.setSeletion(seletion);
        wheelView.setItems(items);

        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Turns the wheel position into a list index. Example: the first item, reported as
                // 2, becomes 0.
                onEliminateCourseRecordWindow.onSelectedItem(selectedIndex - 2);
            }
        });
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismissal. Closing without confirming still keeps the last
                // index reported by the wheel, so the next opening starts there while the page
                // keeps its old filter.
                onEliminateCourseRecordWindow.onConfirm();
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popWindowBg.setVisibility(View.GONE);
            }
        });
        popupWindow.setAnimationStyle(R.style.dialog_sms_template_anim);
        // Anchored to the bottom of parentView's window and shown with the slide animation style.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == ivSearch) {
            ActivityCoachEliminateCourseRecordInSearch.redirectToActivity(mActivity, mCoachId);
        } else if (v == tvSortType) {
            // Only pages 0 and 2 have a filter; a tap on page 1 opens nothing, and the sort bar is
            // hidden there anyway.
            if (mCurrentIndex == 0) {
                // With no month chosen yet, the wheel starts on the last entry, which is "all
                // months".
                if (mMonthIndex == -1) mMonthIndex = mMonthsString.size() - 1;
                createEliminateCourseWheelViewPopWindow(mActivity, parentView, popWindowBg, mMonthsString,
                        mMonthIndex, new OnEliminateCourseRecordWindow() {
                            @Override
                            public void onSelectedItem(int selectedIndex) {
                                mMonthIndex = selectedIndex;
                            }

                            @Override
                            public void onConfirm() {
                                // If fragment 0 has not been created yet, nothing changes,
                                // including the label.
                                if (mAdapterPager.mFragments[0] != null) {
                                    // Converts milliseconds to seconds before searching; the "all"
                                    // entry passes 0.
                                    mAdapterPager.mFragments[0].searchEliminateCourseRecord(mMonths.get(mMonthIndex) / 1000);
                                    tvSortType.setText(mMonthsString.get(mMonthIndex));
                                }
                            }
                        });
            } else if (mCurrentIndex == 2) {
                // With an empty card-type list, size() - 1 is still -1; onConfirm then does
                // nothing because it checks that the list is not empty.
                if (mCardTypesIndex == -1) mCardTypesIndex = mCardTypes.size() - 1;
                createEliminateCourseWheelViewPopWindow(mActivity, parentView, popWindowBg, mCardTypes,
                        mCardTypesIndex, new OnEliminateCourseRecordWindow() {
                            @Override
                            public void onSelectedItem(int selectedIndex) {
                                mCardTypesIndex = selectedIndex;
                            }

                            @Override
                            public void onConfirm() {
                                if (mAdapterPager.mFragments[2] != null && mCardTypes.size() > 0) {
                                    mAdapterPager.mFragments[2].searchEliminateCourseRecord(mCardTypes.get(mCardTypesIndex));
                                    tvSortType.setText(mCardTypes.get(mCardTypesIndex));
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unknown ids fall back to page 0.
        int index = 0;
        switch (checkedId) {
            case R.id.rb_eliminate_course_record_sort_month:
                index = 0;
                break;
            case R.id.rb_eliminate_course_record_sort_student:
                index = 1;
                break;
            case R.id.rb_eliminate_course_record_sort_card_type:
                index = 2;
                break;
        }
        // onPageSelected sets mCurrentIndex before calling setChecked. This check then sees no
        // change and skips setCurrentItem, so the two listeners do not trigger each other again.
        if (mCurrentIndex != index) {
            mCurrentIndex = index;
            vpCoachEliminateCourseRecord.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Set before setChecked so that the onCheckedChanged call it triggers finds the index
        // unchanged.
        mCurrentIndex = position;
        switch (position) {
            case 0:
                rbSortByMonth.setChecked(true);
                lySort.setVisibility(View.VISIBLE);
                // Shows "all months" when no month is chosen; otherwise it shows the chosen
                // month's label.
                if (mMonthIndex == -1)
                    tvSortType.setText(getString(R.string.txt_coach_eliminate_course_record_all_month));
                else
                    tvSortType.setText(mMonthsString.get(mMonthIndex));
                // Shows the stored page-0 count, since updateRecordCount refreshes the label only
                // for the current page.
                tvSortRecordCount.setText(String.format(getString(R.string.txt_coach_eliminate_course_record_count), mMonthRecordCount));
                break;
            case 1:
                lySort.setVisibility(View.GONE);
                rbSortByStudent.setChecked(true);
                break;
            case 2:
                lySort.setVisibility(View.VISIBLE);
                // Shows "all card types" until a card type has been chosen from the wheel.
                if (mCardTypesIndex != -1)
                    tvSortType.setText(mCardTypes.get(mCardTypesIndex));
                else
                    tvSortType.setText(getString(R.string.txt_coach_eliminate_course_record_all_card_type));
                tvSortRecordCount.setText(String.format(getString(R.string.txt_coach_eliminate_course_record_count), mCardTypeCount));
                rbSortByCardType.setChecked(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 更新顶部记录条数显示
     */

    public void updateRecordCount(int size, int fragmentPosition) {
        // Only positions 0 and 2 are tracked. The count is stored even when its page is not
        // visible, so onPageSelected can show it later.
        if (fragmentPosition == 0) {
            mMonthRecordCount = size;
            if (mCurrentIndex == 0)
                tvSortRecordCount.setText(String.format(getString(R.string.txt_coach_eliminate_course_record_count), mMonthRecordCount));
        } else if (fragmentPosition == 2) {
            mCardTypeCount = size;
            if (mCurrentIndex == 2)
                tvSortRecordCount.setText(String.format(getString(R.string.txt_coach_eliminate_course_record_count), mCardTypeCount));
        }
    }
}
