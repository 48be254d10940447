/*
 * Searches one coach's course-consumption records by member real name, and reloads the list from
 * the server on every text change and on swipe-to-refresh. Both paths run getDataFromServer, which
 * posts a first-page request tagged with a sequence number; the reply is parsed into mItems and
 * reaches mHandler as a message, held back through sendMsgDelay after a pull. Reaching the footer
 * calls getMoreData, which asks for the next page starting at the adapter's row count. mHandler
 * hands each batch to the adapter, then checkIsEmptyPage sets paging and chooses between the list
 * and the empty view.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.adapter.AdapterEliminateCourseRecord;
import cn.privatra.app.crm.model.ItemEliminateCourseRecord;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityCoachEliminateCourseRecordInSearch extends BaseActivity implements View.OnClickListener, TextWatcher, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message codes posted to mHandler so network replies update views on the handler's thread;
     * the refresh codes pass through sendMsgDelay, the load-more codes are sent at once.
     */
    private static final int MSG_REFRESH_SUCCESS = 100; // 刷新数据返回成功
    private static final int MSG_REFRESH_FAIL = 101; // 刷新数据返回失败
    private static final int MSG_LOAD_MORE_SUCCESS = 102; // 获取更多信息返回成功
    private static final int MSG_LOAD_MORE_FAIL = 103; // 获取更多信息返回失败

    /**
     * Minimum time in ms a pull-to-refresh result is held, measured from mRefreshTime;
     * DEFAULT_LOAD_MESSAGE_COUNT is the page size sent as limit.
     */
    private static final int DEFAULT_LOAD_TIME = 1500;
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20;

    /**
     * Extra key shared by redirectToActivity and initVariable; a missing coach id reads as 0.
     */
    private static final String INTENT_COACH_ID = "coachId";

    private EditText etSearch;
    private TextView tvCancel;
    private View emptyView;
    private FooterListView footerListView;
    private SwipeRefreshLayout swipe;

    /**
     * Time of the last pull-to-refresh; it stays 0 until onRefresh runs, so replies to typed
     * searches are posted without delay.
     */
    private long mRefreshTime;
    private Activity mActivity;
    private RequestQueue mQueue;
    private int mCoachId;

    private AdapterEliminateCourseRecord mAdapter;
    /**
     * Holds only the latest batch from the server, not the whole list; the adapter keeps the rows
     * shown, and checkIsEmptyPage reads this batch's size.
     */
    private List<ItemEliminateCourseRecord> mItems;

    /**
     * Current search text, sent as vipUserRealname with both first-page and next-page requests.
     */
    private String mSearchContent;
    /**
     * Incremented for each first-page request and compared against the value each callback
     * captured.
     */
    private int mRequestSeq;

    /**
     * Starts the search screen for the given coach; FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start it.
     */
    public static void redirectToActivity(Context context, int coachId) {
        Intent it = new Intent(context, ActivityCoachEliminateCourseRecordInSearch.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra(INTENT_COACH_ID, coachId);
        context.startActivity(it);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity; every view and adapter update for a reply happens here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // A refresh batch replaces the adapter contents and stops the spinner.
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyData(mItems);
                    checkIsEmptyPage();
                    break;
                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
                // A next-page batch goes to notifyMoreData; the refresh spinner is not touched.
                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyMoreData(mItems);
                    checkIsEmptyPage();
                    break;
                // The footer shows an error; rows already loaded stay in the adapter.
                case MSG_LOAD_MORE_FAIL:
                    footerListView.setLoadError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_eliminate_course_record_in_search);
        // bindData runs last because it needs the adapter from initVariable and the list found in
        // initView. No request is sent here: the list stays empty until the user types or pulls.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the request queue this screen created in initVariable.
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Every keystroke fires a new first-page request. Only the reply to the latest first-page
     * request is applied; replies to earlier ones are ignored.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Reads the whole field; an emptied field still sends a request, with an empty name.
        mSearchContent = etSearch.getText().toString();
        getDataFromServer();
    }


    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterEliminateCourseRecord(mActivity, 1);
        mCoachId = getIntent().getIntExtra(INTENT_COACH_ID, 0);
    }

    private void initView() {
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        emptyView = findViewById(R.id.lay_empty_page);
        footerListView = (FooterListView) findViewById(R.id.lv_receptionist_course_eliminate_record);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_search_eliminate_course_record);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        etSearch = (EditText) findViewById(R.id.et_course_record_search);
        // The page size is shared with the footer list, which calls back into this activity and
        // works with the swipe layout.
        footerListView.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 3, this, swipe);
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        etSearch.addTextChangedListener(this);
        tvCancel.setOnClickListener(this);
    }

    private void bindData() {
        footerListView.setAdapter(mAdapter);
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Captured per request, so a reply can tell if a newer request went out; typing "ab" sends
        // seq 1 then 2, and the reply to seq 1 is dropped.
        final int seq = ++mRequestSeq;
        // Always the first page: offset 0, limit 20.
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        params.put("coachId", String.valueOf(mCoachId));
        params.put("vipUserRealname", mSearchContent);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/get-personal-trainer-spend-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                if (seq != mRequestSeq) {
                    return;
                }
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    // A cn of 0 means success; any other code, or a JSONException, falls through
                    // to MSG_REFRESH_FAIL and leaves the adapter as it was.
                    if (response.cn == 0) {
                        ItemEliminateCourseRecord eliminateCourseRecords = ItemEliminateCourseRecord.parseItem(response.data);
                        mItems = eliminateCourseRecords.eliminateCourseRecords;
                        sendMsgDelay(MSG_REFRESH_SUCCESS);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendMsgDelay(MSG_REFRESH_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                if (seq != mRequestSeq) {
                    return;
                }
                sendMsgDelay(MSG_REFRESH_FAIL);
            }
        });
    }

    private void getMoreData() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The offset is the number of rows already in the adapter, so after one full page of 20
        // the next request starts at 20.
        params.put("start", "" + mAdapter.getCount());
        params.put("limit", "" + DEFAULT_LOAD_MESSAGE_COUNT);
        // Uses the search text as it is now, read when the footer asks for more.
        params.put("vipUserRealname", mSearchContent);
        params.put("coachId", String.valueOf(mCoachId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/get-personal-trainer-spend-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    // Parses the batch into mItems and posts MSG_LOAD_MORE_SUCCESS at once,
                    // without the sendMsgDelay hold used for refreshes; a JSONException or network
                    // error posts MSG_LOAD_MORE_FAIL.
                    ItemEliminateCourseRecord eliminateCourseRecords = ItemEliminateCourseRecord.parseItem(response.data);
                    mItems = eliminateCourseRecords.eliminateCourseRecords;
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
            }
        });
    }

    /**
     * Works from two counts, the latest batch size and the adapter total. A batch of 10 or more
     * lets the footer load more, e.g. 20 gives true and 7 gives false. With zero rows the empty
     * view replaces the swipe layout, which hides the pull-to-refresh area too.
     */
    private void checkIsEmptyPage() {
        if (mItems.size() >= 10) {
            footerListView.setHasMore(true);
        } else {
            footerListView.setHasMore(false);
        }
        if (mAdapter.getCount() == 0) { // 显示空页面
            emptyView.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        } else { // 显示正常页面
            emptyView.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds a message until DEFAULT_LOAD_TIME has passed since the last pull. A reply 400 ms after
     * onRefresh waits another 1100 ms; one arriving 2000 ms after is sent at once.
     */
    private void sendMsgDelay(int msgWhat) {
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_LOAD_TIME) {
            mHandler.sendEmptyMessage(msgWhat);
        } else {
            mHandler.sendEmptyMessageDelayed(msgWhat, (DEFAULT_LOAD_TIME - (System.currentTimeMillis() - mRefreshTime)));
        }
    }

    @Override
    public void onClick(View view) {
        // Only tvCancel is registered, so any click here hides the keyboard and closes the screen.
        ScreenUtils.closeSoftInput(mActivity);
        finish();
    }

    @Override
    public void onLoadMore() {
        getMoreData();
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A footer tap switches it to loading unless it is already loading.
        if (status != FooterListView.FooterStatus.LOADING) {
            footerListView.setFooterLoading();
        }
    }

    @Override
    public void onRefresh() {
        // The start time is recorded before sending so sendMsgDelay can hold the result for at
        // least DEFAULT_LOAD_TIME.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }
}
