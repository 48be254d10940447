/*
 * Lists the course-consumption records of one student, optionally limited to one coach, with
 * pull-to-refresh and paging at the list footer. bindData sends the first-page request at startup
 * and onRefresh repeats it; getMoreData fetches later pages starting at the adapter's row count.
 * Replies are parsed into mItems and reach the UI as messages on mHandler, with refresh results
 * held by sendMsgDelay. mHandler updates the adapter, then checkIsEmptyPage sets whether more
 * pages can load and chooses between the list and the empty view. The title shows the student name
 * from the intent.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterEliminateCourseRecord;
import cn.privatra.app.crm.model.ItemEliminateCourseRecord;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityCoachEliminateCourseWithStudentRecordList extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener {

    private static final int MSG_REFRESH_SUCCESS = 100; // 刷新数据返回成功
    private static final int MSG_REFRESH_FAIL = 101; // 刷新数据返回失败
    private static final int MSG_LOAD_MORE_SUCCESS = 102; // 获取更多信息返回成功
    private static final int MSG_LOAD_MORE_FAIL = 103; // 获取更多信息返回失败

    private static final int DEFAULT_LOAD_TIME = 1500; // 默认加载的时间
    private static final int DEFAULT_LOAD_MESSAGE_COUNT = 20; // 默认加载的数据量大小

    /**
     * The student id travels under the extra key "coachId" and the coach id under
     * "intent_coach_id"; the keys are private, so a launch goes through redirectToActivity for
     * both sides to match.
     */
    private static final String INTENT_STUDENT_ID = "coachId";
    private static final String INTENT_STUDENT_NAME = "intent_student_name";
    private static final String INTENT_COACH_ID = "intent_coach_id";


    private TitleView layTitle;
    private View ivBack;
    private View layEmpty;
    private SwipeRefreshLayout swipe;
    private FooterListView footerListView;

    /**
     * Time of the last pull-to-refresh; it is 0 for the first load from bindData, so that reply is
     * posted without delay.
     */
    private long mRefreshTime;
    private Activity mActivity;
    private RequestQueue mQueue;
    private int mStudentId;
    private String mStudentName;
    private int mCoachId;

    private AdapterEliminateCourseRecord mAdapter;
    /**
     * Holds only the latest batch; the adapter keeps the full list, and checkIsEmptyPage reads
     * this batch's size.
     */
    private List<ItemEliminateCourseRecord> mItems;

    /**
     * studentName becomes the title; a coachId of 0 means no coach filter is sent.
     */
    public static void redirectToActivity(Context context, int studentId, String studentName, int coachId) {
        Intent it = new Intent(context, ActivityCoachEliminateCourseWithStudentRecordList.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra(INTENT_STUDENT_ID, studentId);
        it.putExtra(INTENT_STUDENT_NAME, studentName);
        it.putExtra(INTENT_COACH_ID, coachId);
        context.startActivity(it);
    }

    /**
     * Bound to the looper of the thread that constructs the activity; replies reach the views only
     * through this handler.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    // A refresh replaces the adapter contents; a next-page batch below goes to
                    // notifyMoreData instead.
                    mAdapter.notifyData(mItems);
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
                    // A failed next page marks the footer as failed; rows already loaded stay.
                    footerListView.setLoadError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_eliminate_course_with_student_record_list);
        // bindData runs last because it uses the adapter from initVariable and the title and list
        // from initView, then sends the first request.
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

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterEliminateCourseRecord(mActivity, 1);
        // Missing int extras read as 0; for the coach that means requests without a coach filter.
        mStudentId = getIntent().getIntExtra(INTENT_STUDENT_ID, 0);
        // May be null when the extra is absent; it goes straight to the title.
        mStudentName = getIntent().getStringExtra(INTENT_STUDENT_NAME);
        mCoachId = getIntent().getIntExtra(INTENT_COACH_ID, 0);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        // The back button comes from the title view and is the only view this activity listens to
        // for clicks.
        ivBack = layTitle.getBackButton();
        layEmpty = findViewById(R.id.lay_empty_page);
        footerListView = (FooterListView) findViewById(R.id.lv_receptionist_course_eliminate_record);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_search_eliminate_course_record);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        footerListView.initVariable(DEFAULT_LOAD_MESSAGE_COUNT, 3, this, swipe);
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        ivBack.setOnClickListener(this);
    }

    private void bindData() {
        layTitle.setTitle(mStudentName);
        footerListView.setAdapter(mAdapter);
        getDataFromServer();
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // First page: offset 0, 20 rows, type fixed to student.
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(DEFAULT_LOAD_MESSAGE_COUNT));
        params.put("studentId", String.valueOf(mStudentId));
        params.put("type", "student");
        // A coach id of 0 stands for no coach, so the parameter is left out rather than sent as 0.
        if (mCoachId != 0) {
            params.put("coachId", String.valueOf(mCoachId));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/getClassQuery", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    // Any result code other than 0, or a JSONException, ends in MSG_REFRESH_FAIL
                    // and keeps the current rows.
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
                sendMsgDelay(MSG_REFRESH_FAIL);
            }
        });
    }

    private void getMoreData() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The next offset is the row count already shown; with 20 rows loaded, the request asks
        // for rows from 20 on.
        params.put("start", "" + mAdapter.getCount());
        params.put("limit", "" + DEFAULT_LOAD_MESSAGE_COUNT);
        params.put("studentId", String.valueOf(mStudentId));
        params.put("type", "student");
        if (mCoachId != 0) {
            params.put("coachId", String.valueOf(mCoachId));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/getClassQuery", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Posted at once, without the sendMsgDelay hold of a refresh; a JSONException
                    // or network error posts MSG_LOAD_MORE_FAIL.
                    ItemResponseBase response = ItemResponseBase.parse(result);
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
     * A batch of at least 10 rows keeps loading enabled (20 on, 6 off). With zero rows in the
     * adapter the empty layout shows and the swipe layout is hidden along with the list.
     */
    private void checkIsEmptyPage() {
        if (mItems.size() >= 10) {
            footerListView.setHasMore(true);
        } else {
            footerListView.setHasMore(false);
        }
        if (mAdapter.getCount() == 0) { // 显示空页面
            layEmpty.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        } else { // 显示正常页面
            layEmpty.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds a refresh result until DEFAULT_LOAD_TIME ms after mRefreshTime: a reply 300 ms after a
     * pull waits another 1200 ms, and one arriving 1600 ms after is sent at once.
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
        // Finishes only for the back button.
        if (view == ivBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // The start time is saved before sending, so sendMsgDelay can measure from it.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onLoadMore() {
        getMoreData();
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A footer tap sets it to loading unless it is already loading.
        if (status != FooterListView.FooterStatus.LOADING) {
            footerListView.setFooterLoading();
        }
    }
}
