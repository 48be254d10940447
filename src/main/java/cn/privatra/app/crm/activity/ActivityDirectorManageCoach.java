/*
 * Shows a paged, searchable list of coaches for one chosen day, and opens a per-coach menu that
 * leads to that coach's schedule, course-elimination records or member lists. On start the list is
 * filled from a per-user cache and then reloaded from the server. A pull-to-refresh, a date change
 * or a keystroke reloads from offset 0, and scrolling to the footer fetches the next page at the
 * current adapter count. Each network callback parses the response into mItems and posts a message
 * to mHandler, which pushes mItems to the adapter and toggles the empty page. mSearchDate and
 * mSearchKeyWord are shared filter state that every request reads.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityCoachEliminateCourseRecord;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterDirectorCoachManage;
import cn.privatra.app.crm.model.ItemDirectorCoachManage;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberSource;
import cn.privatra.app.crm.view.DialogManageSelectTextLabel;
import cn.privatra.app.order.activity.ActivitySchedule;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the listener for its own views, the refresh layout, the footer list, the date picker,
 * the label dialog and the search box, so all callbacks share the same fields.
 */
public class ActivityDirectorManageCoach extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener, AdapterView.OnItemClickListener
        , DatePickerDialog.OnDateSetListener,DialogManageSelectTextLabel.OnTextLabelListener,TextWatcher {
    private static final String INTENT_TITLE_NAME = "intent_title_name";
    private static final String CANCEL_TAG_VOLLEY = "cancel_tag_volley";
    private static final String KEY_DIRECTOR_COACH_MANAGE = "directorCoachManage";
    /**
     * Page size sent as the request limit, and the page count handed to the footer list.
     */
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;
    /**
     * Minimum time in milliseconds the pull-to-refresh spinner stays visible; see sendMsgDelay.
     */
    private static final int DEFAULT_LOAD_TIME = 1500;

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    private Activity mActivity;
    private TitleView layTitle;
    private View ivBack;
    private FooterListView footerListView;
    private SwipeRefreshLayout swipe;
    private EmptyPage emptyView;
    private Dialog mWaitDialog;
    private RequestQueue mQueue;
    private AdapterDirectorCoachManage mAdapter;

    private String mTitle;
    /**
     * Holds only the most recently parsed response (cache, refresh or next page), not the whole
     * list shown.
     */
    private List<ItemDirectorCoachManage> mItems;

    /**
     * Set only in onRefresh; while it stays 0, sendMsgDelay always delivers at once.
     */
    private long mRefreshTime;

    private DialogManageSelectTextLabel mDialog;

    private List<ItemMemberSource> mCoachMenu;


    private View searchDate;
    private TextView tvSearchDate;
    private ImageView ivTriangle;//尖头图片
    private EditText etSearchStaff;//搜索
    private ImageView ivClearInput;//清除搜索输入框
    /**
     * Start of the selected day in epoch milliseconds; requests send it divided by 1000.
     */
    private long mSearchDate;
    private int mSearchYear;
    /**
     * One-based month (1 to 12), unlike Calendar and DatePicker, which count months from 0.
     */
    private int mSearchMonth;
    private int mSearchDay;
    private String mSearchKeyWord;
    /**
     * Set by onItemClick before the menu dialog opens; onResponseSelectLabel reads its id.
     */
    private ItemCoach mSelectedItemCoach;




    public static void redirectToActivity(Context context, String title) {
        Intent intent = new Intent(context, ActivityDirectorManageCoach.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE_NAME, title);
        context.startActivity(intent);
    }

    /**
     * The order matters: initVariable creates the queue, adapter and wait dialog, and later steps
     * use them; views must be found before listeners are attached and data is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_director_manage_coach);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending tagged request so no callback touches views after the activity is
        // gone.
        mQueue.cancelAll(CANCEL_TAG_VOLLEY);
        mQueue.stop();
    }

    private void initVariable() {
        mActivity = ActivityDirectorManageCoach.this ;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterDirectorCoachManage(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(INTENT_TITLE_NAME);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        emptyView = (EmptyPage) findViewById(R.id.lay_empty);
        searchDate = findViewById(R.id.ly_director_coach_manage_search_date);
        tvSearchDate = (TextView) findViewById(R.id.tv_date);
        ivTriangle = (ImageView)findViewById(R.id.iv_triangle);
        etSearchStaff = (EditText)findViewById(R.id.et_search_staff);
        ivClearInput = (ImageView)findViewById(R.id.iv_clear_input);
        footerListView = (FooterListView) findViewById(R.id.foot_lv);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);

        // Hands this activity to the footer list as its load-more listener, and the swipe layout
        // for coordination.
        footerListView.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 3, this, swipe);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
        footerListView.setOnItemClickListener(this);
        searchDate.setOnClickListener(this);
        etSearchStaff.addTextChangedListener(this);
        ivClearInput.setOnClickListener(this);
        footerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Hides the keyboard once the user starts dragging the list, so it does not cover
                // results while they browse.
                if(i == SCROLL_STATE_TOUCH_SCROLL){
                    //关闭键盘
                    ScreenUtils.closeSoftInput(mActivity);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });

    }

    private void bindData() {
        tvSearchDate.setText(String.format(getString(R.string.txt_current_date), DateUtils.formatDate(System.currentTimeMillis(), getString(R.string.time_format_date))));
        // The search date starts at today's midnight, and the date fields start at today, with the
        // month made one-based.
        mSearchDate = DateUtils.getTodayStartTimeMillis() ;
        mSearchYear = Calendar.getInstance().get(Calendar.YEAR);
        mSearchMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        mSearchDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        layTitle.setTitle(TextUtils.isEmpty(mTitle) ? getString(R.string.txt_director_manage_coach_title) : mTitle);

        footerListView.setAdapter(mAdapter);

        // The cache read comes first so stale rows can show while the fresh request runs. Its
        // callback and the server's both post MSG_REFRESH_SUCCESS.
        getDataFromCache();
        loadDataFromSever(true);
    }

    private void getDataFromCache() {
        // The key holds only the user id, not the date or keyword, so the cache always holds the
        // last successful refresh for this user, whatever filter it used.
        DBCacheUtils.getData(KEY_DIRECTOR_COACH_MANAGE +SPUtils.getInstance().getCurrentUserId(), new GetDbData() {

            @Override
            public void getData(String result) {
                // A null or empty cache entry posts nothing, leaving the list untouched until the
                // server answers.
                if (result != null && result.length() > 0) {
                    try {
                        ItemResponseBase responseBase = ItemResponseBase.parse(result);
                        mItems = ItemDirectorCoachManage.parserData(responseBase.data);
                        mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                    } catch (JSONException e) {
                        mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void loadDataFromSever(final boolean isRefresh) {

        // Cancels any in-flight tagged request first, so that with fast typing only the latest
        // query's response updates mItems.
        mQueue.cancelAll(CANCEL_TAG_VOLLEY);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Offset paging: a refresh starts at 0, and a load-more starts at the number of rows
        // already shown. For example, after two pages of 20, start is 40.
        params.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        params.put("time", String.valueOf(mSearchDate/1000));
        // A null keyword is sent as an empty string, so the parameter is always present.
        params.put("searchKeywords", TextUtils.isEmpty(mSearchKeyWord) ? "" : mSearchKeyWord);

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/charge/getSomeCoache", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The wait dialog is dismissed on every parsed or unparsed success. On error it is
                // dismissed only for a refresh, because load-more never shows it.
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    // A cn of 0 marks success. Any other value carries a message for the user
                    // instead of data.
                    if (responseBase.cn == 0) {
                        mItems = ItemDirectorCoachManage.parserData(responseBase.data);
                        if(isRefresh){
                            // Only refresh results are cached, and the raw response string is
                            // stored, so getDataFromCache can parse it exactly like a server
                            // reply.
                            sendMsgDelay(MSG_REFRESH_SUCCESS);
                            DBCacheUtils.saveData(KEY_DIRECTOR_COACH_MANAGE+SPUtils.getInstance().getCurrentUserId(), response);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }
                    } else {
                        ToastUtils.show(responseBase.message);
                        // Only the server message is shown; the spinner or footer is reset.
                        if(isRefresh){
                            // Stops the spinner at once, without the minimum-display delay,
                            // because no data message follows.
                            swipe.setRefreshing(false);
                        }else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(isRefresh){
                        sendMsgDelay(MSG_REFRESH_FAIL);
                    }else {
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if(isRefresh){
                    mWaitDialog.dismiss();
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        }, CANCEL_TAG_VOLLEY);

    }

    /**
     * Called after each successful bind. It decides the footer state from the latest page alone
     * and the empty page from the adapter's total.
     */
    private void checkIsEmptyPage() {
        // Compares the page just parsed with 10, not with the requested limit of 20. A page of 12
        // keeps load-more enabled; a page of 7 disables it.
        if (mItems.size() >= 10) {
            footerListView.setHasMore(true);
        } else {
            footerListView.setHasMore(false);
        }

        // The empty page replaces the whole swipe layout when the adapter holds no rows.
        if (mAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    // Passes the search date along with the refreshed rows.
                    mAdapter.notifyData(mItems, mSearchDate);
                    checkIsEmptyPage();
                    break;

                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;

                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyMoreData(mItems);
                    checkIsEmptyPage();
                    break;

                case MSG_LOAD_MORE_FAIL:
                    // Only marks the footer as failed; the rows already shown stay as they are.
                    footerListView.setLoadError();
                    break;
            }
        }
    };

    /**
     * Keeps the refresh spinner up for at least DEFAULT_LOAD_TIME after the pull. For a pull at t
     * and a reply at t+400 ms, animDelayTime is 1100 ms, so the message arrives at t+1500 ms. A
     * reply after 1500 ms, or any reply while mRefreshTime is still 0, is delivered at once.
     */
    private void sendMsgDelay(int what){
        long animDelayTime = DEFAULT_LOAD_TIME - ( System.currentTimeMillis() - mRefreshTime);
        if(System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME){
            mHandler.sendEmptyMessage(what);
        }else {
            mHandler.sendEmptyMessageDelayed(what, animDelayTime);
        }
    }


    /**
     * The dialog and its list are created once and reused. The list is cleared and rebuilt on each
     * call, so the entries carry the tapped coach's nickname.
     */
    private void showCoachMenuListDialog(String nickName) {
        if (mDialog == null) {
            mCoachMenu = new ArrayList<>();
            mDialog = DialogManageSelectTextLabel.createTextLabelDialog(mActivity).setListener(this);
        }
        mCoachMenu.clear();

        for (ItemDirectorCoachManage.CoachMenuItemType menuItemType : ItemDirectorCoachManage.CoachMenuItemType.values()) {
            // Each entry's id is the enum ordinal, which onResponseSelectLabel turns back into the
            // menu type through getType.
            mCoachMenu.add(new ItemMemberSource(String.format(getString(R.string.txt_director_manage_dialog_item_format), nickName, getString(menuItemType.typeValue)), menuItemType.ordinal()));
        }

        mDialog.setLabelsData(mCoachMenu);
        mDialog.show();
    }

    @Override
    public void onResponseSelectLabel(int result) {
        ItemDirectorCoachManage.CoachMenuItemType type = ItemDirectorCoachManage.CoachMenuItemType.getType(result);
        // An id that matches no menu type is ignored.
        if (type==null){
            return;
        }

        switch (type){
            case ScheduleCourseRecord:
                ActivitySchedule.redirectToActivityByDirector(mActivity,mSelectedItemCoach);
                break;
            case EliminateCourseRecord:
                ActivityCoachEliminateCourseRecord.redirectToActivity(mActivity,mSelectedItemCoach.id);
                break;
            case StudentList:
                // The three member-list entries open the same screen with the coach role and this
                // coach's id. They differ only in the member role filter and the title string.
                ActivityManageMemberList.redirectToActivityByDirector(mActivity, ItemUser.RoleType.Coach,mSelectedItemCoach.id,  ItemMemberListRelatedType.MemberRole.Member,getString(R.string.txt_director_manage_coach_dialog_item_student_list));
                  break;
            case PotentialCustomer:
                ActivityManageMemberList.redirectToActivityByDirector(mActivity, ItemUser.RoleType.Coach,mSelectedItemCoach.id,  ItemMemberListRelatedType.MemberRole.PotentialCustomer,getString(R.string.txt_director_manage_coach_dialog_item_potential_customer));
                  break;
            case PotentialMember:
                ActivityManageMemberList.redirectToActivityByDirector(mActivity,ItemUser.RoleType.Coach,mSelectedItemCoach.id,  ItemMemberListRelatedType.MemberRole.PotentialMember,getString(R.string.txt_director_manage_coach_dialog_item_potential_member));
                   break;
        }

    }

    @Override
    public void onRefresh() {
        // Records the pull time before the request, so sendMsgDelay can measure how long the
        // spinner has been visible.
        mRefreshTime = System.currentTimeMillis();
        loadDataFromSever(true);
        ScreenUtils.closeSoftInput(mActivity);
    }

    @Override
    public void onLoadMore() {
        loadDataFromSever(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Switches the footer to its loading state when tapped, unless a load is already running.
        if (status != FooterListView.FooterStatus.LOADING) {
            footerListView.setFooterLoading();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the tapped coach for the menu callback, which runs later once a label is chosen.
        mSelectedItemCoach = mAdapter.getItem(position).itemCoach ;
        showCoachMenuListDialog(mSelectedItemCoach.nickname);
    }

    @Override
    public void onClick(View v) {
        if(v == ivBack){
            finish();
        }else if(v == searchDate){
            ScreenUtils.closeSoftInput(mActivity);
            // The arrow icon changes while the picker is open, and the dismiss listener restores
            // it whether a date was set or the dialog was cancelled.
            ivTriangle.setImageResource(R.drawable.ic_maintenance_expand_pop);
            // DatePickerDialog counts months from 0, so the one-based field is shifted back.
            DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, this, mSearchYear, mSearchMonth - 1, mSearchDay);
            datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ivTriangle.setImageResource(R.drawable.ic_manage_statics_filter_tab_arrow);
                }
            });
            datePickerDialog.show();
        }else if (v == ivClearInput){
            // Setting empty text fires afterTextChanged, which reloads with an empty keyword and
            // makes the clear icon visible. The next line must run after it to hide the icon
            // again.
            etSearchStaff.setText("");
            ivClearInput.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mSearchYear = year;
        // The picker's zero-based month is stored one-based; for example, monthOfYear 0 becomes 1.
        mSearchMonth = monthOfYear + 1;
        mSearchDay = dayOfMonth;

        // Builds an unpadded "year-month-day 00:00:00" string, which DateUtils turns back into the
        // midnight timestamp used for requests.
        String searchDate = String.format("%s-%s-%s 00:00:00", mSearchYear, mSearchMonth, mSearchDay);
        mSearchDate = DateUtils.stingIntoTimestamp(searchDate);

        // A future day is rejected with a toast, and every date field is reset to today so the
        // picker reopens on today.
        if (mSearchDate > DateUtils.getTodayStartTimeMillis()) {
            ToastUtils.show(R.string.toast_date_back_today);
            mSearchYear = Calendar.getInstance().get(Calendar.YEAR);
            mSearchMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            mSearchDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            mSearchDate = DateUtils.getTodayStartTimeMillis();

            tvSearchDate.setText(String.format(getString(R.string.txt_current_date), DateUtils.formatDate(mSearchDate, getString(R.string.time_format_date))));
        } else {
            // Today's label uses the current-date format string; any earlier day shows just the
            // formatted date, through a plain "%s".
            tvSearchDate.setText(String.format(mSearchDate ==
                    DateUtils.getTodayStartTimeMillis() ?
                    getString(R.string.txt_current_date) : "%s", DateUtils.formatDate(mSearchDate, getString(R.string.time_format_date))));

        }
        // A date change shows the blocking wait dialog, which the request's callbacks dismiss.
        mWaitDialog.show();
        loadDataFromSever(true);

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each edit triggers a full refresh with the whole text as keyword. loadDataFromSever
        // cancels the previous request, so only the latest keyword's reply lands.
        mSearchKeyWord = etSearchStaff.getText().toString();
        loadDataFromSever(true);
        // The clear icon is shown after every edit, even when the text is empty, and is hidden
        // only by the clear button.
        ivClearInput.setVisibility(View.VISIBLE);
    }
}
