/*
 * Shows a paged list of membership staff for one chosen day, filtered by a typed keyword, and lets
 * the user open a staff member's maintained members or potential customers. On start, a cached
 * reply for the current user is shown first and then a refresh request is posted. Pull-to-refresh,
 * keyword edits and date picks all reload page one, while load-more asks for the rows that follow
 * the adapter's current count. Cache and network callbacks store the newest page in mItems and
 * post a message code to mHandler, which updates the adapter, spinner, footer and empty view. The
 * search date is kept as year, 1-based month and day fields for the date picker, and as a
 * millisecond timestamp that is sent to the server in seconds.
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
import cn.privatra.app.crm.adapter.AdapterDirectorMemberShipManage;
import cn.privatra.app.crm.model.ItemDirectorMemberShipManage;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemMemberSource;
import cn.privatra.app.crm.view.DialogManageSelectTextLabel;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The class is its own listener for clicks, pull-to-refresh, footer paging, list taps, date picks,
 * menu picks, scrolling and search-box edits, so every event path shares the fields below.
 */
public class ActivityDirectorManageMemberShip extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener, AdapterView.OnItemClickListener,
        DatePickerDialog.OnDateSetListener, DialogManageSelectTextLabel.OnTextLabelListener, AbsListView.OnScrollListener, TextWatcher {
    private static final String INTENT_TITLE_NAME = "intent_title_name";
    private static final String CANCEL_TAG_VOLLEY = "cancel_tag_volley";

    /**
     * The current user id is appended to this prefix, so each user reads and writes only their own
     * cached reply.
     */
    private static final String KEY_DIRECTOR_MEMBER_SHIP_MANAGE = "memberShipManage";

    /**
     * Minimum time in milliseconds that a pull-to-refresh spinner stays visible; sendMsgDelay
     * enforces it.
     */
    private static final int DEFAULT_LOAD_TIME = 1500;

    /**
     * Page size sent as the limit parameter; checkIsEmptyPage also uses half of it (10) as its
     * has-more threshold.
     */
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context; a null or empty title falls
     * back to the default title string in bindData.
     */
    public static void redirectToActivity(Context context, String titleName) {
        Intent intent = new Intent(context, ActivityDirectorManageMemberShip.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE_NAME, titleName);
        context.startActivity(intent);
    }

    private Activity mActivity;

    private TitleView layTitle;
    private View ivBack;

    private EmptyPage layEmpty;

    private View laySearchDate;
    private TextView tvSearchDate;
    private ImageView ivTriangle;

    private EditText etSearchStaff;
    private ImageView ivClearKeyWord;

    private SwipeRefreshLayout swipe;
    private FooterListView footerListView;

    /**
     * Holds only the newest page, replaced by each cache read or server reply; the adapter keeps
     * the accumulated rows.
     */
    private List<ItemDirectorMemberShipManage> mItems;
    private List<ItemMemberSource> mMemberShipMenu;

    private Dialog mWaitDialog;

    private String mTitle;
    private String mKeyWord;

    /**
     * These fields must stay in step with mSearchDate; the month is stored 1-based, so the picker
     * call subtracts 1 and onDateSet adds it back.
     */
    private int mSearchYear;
    private int mSearchMonth; // 这里需要+1
    private int mSearchDay;
    /**
     * Start of the searched day in milliseconds; loadDataFromSever divides it by 1000 for the
     * server.
     */
    private long mSearchDate;

    /**
     * Set only by onRefresh, so reloads from a date pick or a keyword edit measure against the
     * last pull (or 0 before any pull) and usually post without delay.
     */
    private long mRefreshTime;

    private RequestQueue mQueue;
    private AdapterDirectorMemberShipManage mAdapter;

    private DialogManageSelectTextLabel mDialog;

    /**
     * Id of the last tapped row; onResponseSelectLabel reads it after the menu dialog returns.
     */
    private int mMemberShipId;

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    // notifyData replaces the shown rows with the page and passes the searched
                    // date along.
                    mAdapter.notifyData(mItems, mSearchDate);
                    checkIsEmptyPage();
                    break;

                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;

                case MSG_LOAD_MORE_SUCCESS:
                    // notifyMoreData receives only the new page, which holds the rows that follow
                    // those already shown.
                    mAdapter.notifyMoreData(mItems);
                    checkIsEmptyPage();
                    break;

                case MSG_LOAD_MORE_FAIL:
                    footerListView.setLoadError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_director_manage_member_ship);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so queued requests no longer run once the screen is gone.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        // The screen owns this queue, and onDestroy stops it.
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterDirectorMemberShipManage(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        mTitle = getIntent().getStringExtra(INTENT_TITLE_NAME);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();

        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);

        laySearchDate = findViewById(R.id.ly_director_member_manage_search_date);
        tvSearchDate = (TextView) findViewById(R.id.tv_date);
        ivTriangle = (ImageView) findViewById(R.id.iv_triangle);

        etSearchStaff = (EditText) findViewById(R.id.et_search_staff);
        ivClearKeyWord = (ImageView) findViewById(R.id.iv_clear_input);

        footerListView = (FooterListView) findViewById(R.id.foot_lv);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);

        footerListView.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 3, this, swipe);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
        footerListView.setOnItemClickListener(this);
        laySearchDate.setOnClickListener(this);
        etSearchStaff.addTextChangedListener(this);
        ivClearKeyWord.setOnClickListener(this);
        footerListView.setOnScrollListener(this);
    }

    private void bindData() {
        // Today is shown first; the year, month and day fields below must match it, because the
        // date picker opens from them.
        tvSearchDate.setText(String.format(getString(R.string.txt_current_date), DateUtils.formatDate(System.currentTimeMillis(), getString(R.string.time_format_date))));
        mSearchDate = DateUtils.getTodayStartTimeMillis();
        mSearchYear = Calendar.getInstance().get(Calendar.YEAR);
        mSearchMonth = Calendar.getInstance().get(Calendar.MONTH) + 1; // +1
        mSearchDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        footerListView.setAdapter(mAdapter);
        layTitle.setTitle(TextUtils.isEmpty(mTitle) ? getString(R.string.txt_director_manage_membership_title) : mTitle);
        // The cache gives immediate content and the refresh then replaces it; both post
        // MSG_REFRESH_SUCCESS, so the list can redraw twice.
        getDataFromCache();
        loadDataFromSever(true);
    }

    private void getDataFromCache() {
        // The stored value is a full raw reply, parsed like a live one; a missing or empty entry
        // leaves the screen untouched until the server answers.
        DBCacheUtils.getData(KEY_DIRECTOR_MEMBER_SHIP_MANAGE + SPUtils.getInstance().getCurrentUserId(), new GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && data.length() > 0) {
                    try {
                        ItemResponseBase resultBase = ItemResponseBase.parse(data);
                        mItems = ItemDirectorMemberShipManage.parseList(resultBase.data);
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
        // Only one list request runs at a time, so a stale reply cannot overwrite the list for a
        // newer date or keyword.
        mQueue.cancelAll(CANCEL_TAG_VOLLEY);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Paging is by offset: a refresh starts at 0, and load-more starts at the adapter count,
        // so with 20 rows shown it sends start=20 and limit=20.
        params.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        // The server takes seconds, so a timestamp of 1,700,000,000,000 ms is sent as 1700000000.
        params.put("time", String.valueOf(mSearchDate / 1000));
        // A null keyword is sent as an empty string rather than omitted.
        params.put("searchKeywords", TextUtils.isEmpty(mKeyWord) ? "" : mKeyWord);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/charge/getSomeMembership", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String result) {
                        mWaitDialog.dismiss();
                        try {
                            ItemResponseBase resultBase = ItemResponseBase.parse(result);
                            mItems = ItemDirectorMemberShipManage.parseList(resultBase.data);
                            // Only cn == 0 counts as success; any other code shows only the
                            // server message and resets a pending refresh spinner or footer.
                            if (resultBase.cn == 0) {
                                if (isRefresh) {
                                    sendMsgDelay(MSG_REFRESH_SUCCESS);
                                    // Only a successful refresh reply is cached, so the cache
                                    // holds the last good first page, whatever date or keyword it
                                    // was for.
                                    DBCacheUtils.saveData(KEY_DIRECTOR_MEMBER_SHIP_MANAGE + SPUtils.getInstance().getCurrentUserId(), result);
                                } else {
                                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                                }
                            } else {
                                ToastUtils.show(resultBase.message);
                                if (isRefresh) {
                                    // The spinner stops at once here, without the minimum display
                                    // time from sendMsgDelay.
                                    swipe.setRefreshing(false);
                                } else {
                                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (isRefresh) {
                                sendMsgDelay(MSG_REFRESH_FAIL);
                            } else {
                                mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Only the refresh path dismisses the wait dialog on error.
                        if (isRefresh) {
                            mWaitDialog.dismiss();
                            sendMsgDelay(MSG_REFRESH_FAIL);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                        }
                    }
                }, CANCEL_TAG_VOLLEY
        );
    }

    private void checkIsEmptyPage() {
        // mItems is only the latest page, so the footer offers more when that page has at least 10
        // rows: a page of 12 keeps paging on, and a page of 9 ends it.
        if (mItems.size() >= DEFAULT_LOAD_MESSAGE_COUNT / 2) {
            footerListView.setHasMore(true);
        } else {
            footerListView.setHasMore(false);
        }

        // The empty view checks the adapter's total, not the last page, so an empty load-more page
        // still leaves the earlier rows visible.
        if (mAdapter.getCount() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
        }
    }

    private void sendMsgDelay(int what) {
        // The message is posted no sooner than DEFAULT_LOAD_TIME after mRefreshTime: a reply 400
        // ms after a pull is delayed by 1100 ms, and a reply after 2000 ms is sent at once.
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    private void showMemberShipMenuDialog(String customerName) {
        // The dialog and its backing list are built once and reused; the entries are rebuilt on
        // each tap so they carry the tapped name.
        if (mDialog == null) {
            mMemberShipMenu = new ArrayList<>();
            mDialog = DialogManageSelectTextLabel.createTextLabelDialog(mActivity).setListener(this);
        }
        mMemberShipMenu.clear();
        for (ItemDirectorMemberShipManage.MemberShipMenuItemType memberShipMenu : ItemDirectorMemberShipManage.MemberShipMenuItemType.values()) {
            // Each entry's id is the enum ordinal, and its label combines the customer name with
            // that type's text.
            mMemberShipMenu.add(new ItemMemberSource(String.format(getString(R.string.txt_director_manage_dialog_item_format),
                    customerName, getString(memberShipMenu.typeValue)), memberShipMenu.ordinal()));
        }
        mDialog.setLabelsData(mMemberShipMenu);
        mDialog.show();
    }

    @Override
    public void onResponseSelectLabel(int selectPosition) {
        // getType maps the chosen position back to a menu type; a null result ends the method
        // without opening a screen.
        ItemDirectorMemberShipManage.MemberShipMenuItemType positionType = ItemDirectorMemberShipManage.MemberShipMenuItemType.getType(selectPosition);
        if (positionType == null) {
            return;
        }
        if (positionType == ItemDirectorMemberShipManage.MemberShipMenuItemType.MaintenanceMember) {
            ActivityManageMemberList.redirectToActivityByDirector(mActivity, ItemUser.RoleType.Membership,
                    mMemberShipId, ItemMemberListRelatedType.MemberRole.Member, getString(R.string.txt_director_manage_membership_maintenance_member));
        } else if (positionType == ItemDirectorMemberShipManage.MemberShipMenuItemType.PotentialCustomer) {
            ActivityManageMemberList.redirectToActivityByDirector(mActivity, ItemUser.RoleType.Membership,
                    mMemberShipId, ItemMemberListRelatedType.MemberRole.PotentialCustomer, getString(R.string.txt_director_manage_membership_potential_customer));
        }
    }

    @Override
    public void onLoadMore() {
        loadDataFromSever(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // A tap while the footer is already loading does nothing.
        if (footerStatus != FooterListView.FooterStatus.LOADING) {
            footerListView.setFooterLoading();
        }
    }

    @Override
    public void onRefresh() {
        // The pull time is recorded so sendMsgDelay can keep the spinner up for its minimum time.
        mRefreshTime = System.currentTimeMillis();
        loadDataFromSever(true);
        ScreenUtils.closeSoftInput(mActivity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is stored before the dialog opens, because the later menu pick only receives a
        // position.
        mMemberShipId = mAdapter.getItem(position).membershipManageUserId;
        showMemberShipMenuDialog(mAdapter.getItem(position).memberShipManageUserName);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == laySearchDate) {
            ScreenUtils.closeSoftInput(mActivity);
            ivTriangle.setImageResource(R.drawable.ic_maintenance_expand_pop);
            // DatePickerDialog takes 0-based months, so the stored 1-based month is reduced by
            // one.
            DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, this, mSearchYear, mSearchMonth - 1, mSearchDay);
            // The arrow icon is restored on any dismissal, whether a date was set or the dialog
            // was cancelled.
            datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    ivTriangle.setImageResource(R.drawable.ic_manage_statics_filter_tab_arrow);
                }
            });
            datePickerDialog.show();
        } else if (v == ivClearKeyWord) {
            ivClearKeyWord.setVisibility(View.INVISIBLE);
            // Setting empty text fires afterTextChanged, which clears the keyword, reloads page
            // one and hides this icon.
            etSearchStaff.setText("");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mSearchYear = year;
        mSearchMonth = monthOfYear + 1;
        mSearchDay = dayOfMonth;

        // The string is not zero-padded, so month 3 and day 5 give "-3-5" inside the text that
        // DateUtils parses.
        mSearchDate = DateUtils.stingIntoTimestamp(String.format("%s-%s-%s 00:00:00", mSearchYear, mSearchMonth, mSearchDay));

        // A date later than today is reset to today with a toast, and the request still runs for
        // today.
        if (mSearchDate > DateUtils.getTodayStartTimeMillis()) {
            ToastUtils.show(R.string.toast_date_back_today);
            mSearchYear = Calendar.getInstance().get(Calendar.YEAR);
            mSearchMonth = Calendar.getInstance().get(Calendar.MONTH) + 1; // +1
            mSearchDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            mSearchDate = DateUtils.getTodayStartTimeMillis();
            tvSearchDate.setText(String.format(getString(R.string.txt_current_date),
                    DateUtils.formatDate(mSearchDate, getString(R.string.time_format_date))));
        } else {
            // Today uses the txt_current_date template; any other day shows only the formatted
            // date.
            tvSearchDate.setText(String.format(mSearchDate == DateUtils.getTodayStartTimeMillis() ? getString(R.string.txt_current_date) : "%s",
                    DateUtils.formatDate(mSearchDate, getString(R.string.time_format_date))));
        }

        // The wait dialog is shown only here; the reply handling in loadDataFromSever dismisses
        // it.
        mWaitDialog.show();
        loadDataFromSever(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        switch (i) {
            // The keyboard is hidden as soon as the user starts dragging the list.
            case SCROLL_STATE_TOUCH_SCROLL:
                ScreenUtils.closeSoftInput(mActivity);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every change, including clearing the box, reloads page one for the new text.
        mKeyWord = etSearchStaff.getText().toString();
        loadDataFromSever(true);
        ivClearKeyWord.setVisibility(TextUtils.isEmpty(mKeyWord) ? View.INVISIBLE : View.VISIBLE);
    }
}
