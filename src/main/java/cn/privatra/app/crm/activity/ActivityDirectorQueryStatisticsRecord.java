/*
 * Shows a paged, pull-to-refresh list of statistics records for one DirectorLookMemberType, which
 * is chosen by the launching intent. On create it picks a server path for that type, fills the
 * list from the current user's cache, and then requests the first page. Footer load-more requests
 * later pages, with the offset set to the adapter's row count. Server callbacks parse the reply
 * into mItems and post a message to mHandler, which appends or replaces adapter rows, updates the
 * footer and toggles the empty view. Refresh results are held back until at least 1500 ms after
 * the refresh began, and successful refresh replies are cached per type and user.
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
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser.RoleType;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterDirectorQueryStatisticsRecord;
import cn.privatra.app.crm.model.ItemDirectorQueryStatisticsRecord;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.DirectorLookMemberType;
import cn.privatra.app.crm.model.ItemMemberListRelatedType.MemberRole;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityDirectorQueryStatisticsRecord extends BaseActivity implements View.OnClickListener,
  FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra keys, written by redirectToActivity and read back in initVariable.
     */
    private static final String INTENT_DIRECTOR_LOOK_TYPE = "intent_director_look_type";
    private static final String INTENT_PAGE_TITLE = "pageTitle";

    // 加载的条数
    private static final int MSG_DEFAULT_LOAD_COUNT = 20;

    // 延迟刷新成功的消息
    private static final int MSG_REFRESH_SUCCESS = 100;
    /**
     * Handler message codes: the refresh codes go through senMsgDelay for the minimum spinner
     * time, while the load-more codes are sent at once.
     */
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_DATA_SUCCESS = 103;
    private static final int MSG_LOAD_MORE_DATA_FAIL = 104;

    /**
     * Suffix of the cache key, which is built as type.toString() + this + current user id, so each
     * record type and each user gets its own cached reply.
     */
    private static final String KEY_CACHE = "saveInCacheKey";
    private Activity mActivity;
    // 网络请求队列
    private RequestQueue mQueue;

    // 空页面
    private View emptyView;
    // 顶部的Layout
    private View ivBack;
    private TitleView layTitle;
    private FooterListView footerLv;
    private SwipeRefreshLayout swipe;

    private AdapterDirectorQueryStatisticsRecord mAdapter;
    /**
     * Holds only the rows parsed from the latest reply (one page), not the whole list; mHandler
     * reads it when the posted message arrives.
     */
    private List<ItemDirectorQueryStatisticsRecord> mItems;
    /**
     * Relative path appended to Constant.ROOT_URL and chosen in initVariable from
     * mDirectorLookMemberType.
     */
    private String mServerUrl;
    private DirectorLookMemberType mDirectorLookMemberType;
    private String mTitle;


    // 刷新开始的时间，用于保证刷新动画的最短显示时间
    private long mRefreshTime;


    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen; the enum type travels
     * as a Serializable extra.
     */
    public static void redirectToActivity(Context context, String pageTitle, DirectorLookMemberType type) {
        Intent intent = new Intent(context, ActivityDirectorQueryStatisticsRecord.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_DIRECTOR_LOOK_TYPE, type);
        intent.putExtra(INTENT_PAGE_TITLE, pageTitle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_director_query_statistics_record);
        // Order matters: initVariable creates the adapter and URL used later, initView finds the
        // views that initListener wires, and bindData needs both.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the Volley queue so requests still queued are not dispatched after the screen
        // closes.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        // Recovers the enum passed by redirectToActivity; every later branch compares against it.
        mDirectorLookMemberType = (DirectorLookMemberType) getIntent().getSerializableExtra(INTENT_DIRECTOR_LOOK_TYPE);
        mTitle = getIntent().getStringExtra(INTENT_PAGE_TITLE);

        // The adapter also receives the type, so it can render rows for that kind of record.
        mAdapter = new AdapterDirectorQueryStatisticsRecord(mActivity, mDirectorLookMemberType);

        if (mDirectorLookMemberType == DirectorLookMemberType.MemberComeToday) {
            mServerUrl = "app/club/coache/get-admission-record";
        } else if (mDirectorLookMemberType == DirectorLookMemberType.NewIncreaseMember) {
            mServerUrl = "app/club/coache/get-vip-user-list";
        } else if (mDirectorLookMemberType == DirectorLookMemberType.PersonalTrainingEliminateLesson) {
            mServerUrl = "app/club/coache/get-personal-trainerspend-manage-list";
        }
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_director_query_statistics_record);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        footerLv = (FooterListView) findViewById(R.id.foot_lv_director_query_statistics_record);
        // MSG_DEFAULT_LOAD_COUNT (20) is also the limit sent to the server per page.
        footerLv.initVariable(MSG_DEFAULT_LOAD_COUNT, 5, this, swipe);

        emptyView = findViewById(R.id.ly_empty);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
        footerLv.setOnItemClickListener(this);
    }

    private void bindData() {
        layTitle.setTitle(mTitle);
        footerLv.setAdapter(mAdapter);

        // Cached rows are shown first so the list is not blank while the first server page loads;
        // a successful refresh then replaces them.
        getDataFromCache();
        getDataFromServer(true);
    }

    private void getDataFromCache() {
        // Reads the reply saved by the last successful refresh; a null or empty string leaves the
        // adapter untouched.
        DBCacheUtils.getData(mDirectorLookMemberType.toString() + KEY_CACHE + SPUtils.getInstance().getCurrentUserId(), new GetDbData() {
            @Override
            public void getData(String rs) {
                if (rs != null && rs.length() > 0) {
                    try {
                        // The cached string is the raw server reply, so it goes through the same
                        // parse-by-type path as a live reply.
                        ItemResponseBase data = ItemResponseBase.parse(rs);
                        if (mDirectorLookMemberType == DirectorLookMemberType.MemberComeToday) {
                            mItems = ItemDirectorQueryStatisticsRecord.parserCurrentDayEntranceRecordData(data.data);
                        } else if (mDirectorLookMemberType == DirectorLookMemberType.NewIncreaseMember) {
                            mItems = ItemDirectorQueryStatisticsRecord.parserNewIncreaseMemberRecordData(data.data);
                        } else if (mDirectorLookMemberType == DirectorLookMemberType.PersonalTrainingEliminateLesson) {
                            mItems = ItemDirectorQueryStatisticsRecord.parserPersonalCoachEliminateCourseRecordData(data.data);
                        }
                        mAdapter.notifySetDataChange(mItems);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Turns the spinner on even when nothing was cached, to show the server request
                // that bindData starts next.
                swipe.setRefreshing(true);
            }
        });
    }


    /**
     * @param isRefresh 是否是刷新，false 加载更多
     */
    private void getDataFromServer(final boolean isRefresh) {
        HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
        // A refresh starts at 0, while load-more starts after the rows already shown; for example,
        // 40 rows in the adapter gives start=40 with limit=20.
        httpParams.put("start", isRefresh ? "0" : String.valueOf(mAdapter.getCount()));
        httpParams.put("limit", String.valueOf(MSG_DEFAULT_LOAD_COUNT));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + mServerUrl, httpParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase data = ItemResponseBase.parse(result);
                    // A cn of 0 is treated as success; any other value shows the server's message
                    // on refresh, or marks the footer as failed on load-more.
                    if (data.cn == 0) {

                        if (mDirectorLookMemberType == DirectorLookMemberType.MemberComeToday) {
                            mItems = ItemDirectorQueryStatisticsRecord.parserCurrentDayEntranceRecordData(data.data);
                        } else if (mDirectorLookMemberType == DirectorLookMemberType.NewIncreaseMember) {
                            mItems = ItemDirectorQueryStatisticsRecord.parserNewIncreaseMemberRecordData(data.data);
                        } else if (mDirectorLookMemberType == DirectorLookMemberType.PersonalTrainingEliminateLesson) {
                            mItems = ItemDirectorQueryStatisticsRecord.parserPersonalCoachEliminateCourseRecordData(data.data);
                        }

                        if (isRefresh) {
                            senMsgDelay(MSG_REFRESH_SUCCESS);
                            // Only refresh replies are cached, so the cache always holds the first
                            // page for this type and user.
                            DBCacheUtils.saveData(mDirectorLookMemberType.toString() + KEY_CACHE + SPUtils.getInstance().getCurrentUserId(), result);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
                        }
                    } else {
                        if (isRefresh) {
                            // This branch stops the spinner at once, skipping the minimum-display
                            // delay used by the other refresh outcomes.
                            swipe.setRefreshing(false);
                            ToastUtils.show(data.message);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse is handled like a network error for the same
                    // request kind.
                    if (isRefresh) {
                        senMsgDelay(MSG_REFRESH_FAIL);
                    } else {
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network or server errors from Volley end the refresh through the delayed path,
                // or flag the footer so the user can retry.
                if (isRefresh) {
                    senMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
    }

    /**
     * Keeps the spinner visible for at least 1500 ms after onRefresh. If the reply comes 400 ms
     * in, the message is delayed 1100 ms; after 2000 ms it is sent now. On the first load
     * mRefreshTime is still 0, so the message goes out at once.
     */
    private void senMsgDelay(int msg) {
        if (System.currentTimeMillis() - mRefreshTime > 1500) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    /**
     * Called only after a successful refresh, because load-more can only add rows.
     */
    private void checkEmptyPage() {
        if (mAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Anonymous Handler on the main looper; all list, footer and spinner updates from server
     * replies pass through here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // Appends the new page to the rows already in the adapter.
                    mAdapter.notifyMoreData(mItems);
                    // A page with fewer than 10 rows ends paging; a page with 10 or more keeps
                    // load-more enabled.
                    footerLv.setHasMore(mItems.size() < 10 ? false : true);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    footerLv.setLoadError();
                    break;
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    // A refresh replaces all adapter rows with the first page, dropping any pages
                    // loaded earlier.
                    mAdapter.notifySetDataChange(mItems);
                    footerLv.setHasMore(mItems.size() < 10 ? false : true);
                    checkEmptyPage();
                    break;
                case MSG_REFRESH_FAIL:
                    // A failed refresh keeps the rows already shown, including cached ones, and
                    // only shows a generic toast.
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_data_load_get_data_fail);
                    break;
            }
        }
    };

    @Override
    public void onLoadMore() {
        getDataFromServer(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Ignores footer clicks while a load is already in progress.
        if (status != FooterListView.FooterStatus.LOADING) {
            footerLv.setFooterLoading();
        }
    }

    /**
     * 刷新忽略缓存
     */
    @Override
    public void onRefresh() {
        // Records the start time that senMsgDelay measures against.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only NewIncreaseMember and MemberComeToday rows open a member detail screen; rows of
        // other types do nothing when tapped.
        ItemDirectorQueryStatisticsRecord data = mAdapter.getItem(position);
        if (mDirectorLookMemberType == DirectorLookMemberType.NewIncreaseMember) {
            // 新增VIP记录
            ActivityManageMemberDetail.redirectToActivityByRole(mActivity, RoleType.Director,
              MemberRole.Member, data.recordNewIncreaseMemberId, 0);
        } else if (mDirectorLookMemberType == DirectorLookMemberType.MemberComeToday) {
            // 当日入馆记录
            ActivityManageMemberDetail.redirectToActivityByRole(mActivity, RoleType.Director,
              MemberRole.Member, data.recordCurrentDayEntrancePersonMemberId, 0);
        }
    }
}
