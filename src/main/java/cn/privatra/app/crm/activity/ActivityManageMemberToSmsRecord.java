/*
 * Lists group SMS send records for a role pair, with pull-to-refresh and paged load-more.
 * initVariable maps the role pair to a numeric type. loadDataFromServer posts that type along with
 * a start offset and a page limit, parses the reply, and passes the outcome to mHandler as one of
 * four message codes. The main thread then updates the adapter, the footer and the empty page.
 * Refresh results go through sendMsgDelay, which keeps the spinner visible for at least
 * DEFAULT_REFRESH_TIME ms after a pull.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterManageMemberToSmsRecord;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.crm.model.ItemSendGroupSmsToMemberRecord;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityManageMemberToSmsRecord extends BaseActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener {
    private static final String INTENT_TAG_SOURCE_USER_ROLE = "intent_tag_source_user_role";
    private static final String INTENT_TAG_TARGET_USER_ROLE = "intent_tag_target_user_role";

    /**
     * Minimum time in milliseconds that the refresh spinner stays visible after a pull.
     */
    private static final int DEFAULT_REFRESH_TIME = 1500;
    /**
     * Page size sent as the limit. Half of it is the threshold for whether more pages exist.
     */
    private static final int DEFAULT_MSG_LOAD_COUNT = 20;

    /**
     * The what-codes exchanged between the network callbacks and mHandler.
     */
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    private Activity mActivity;
    private RequestQueue mQueue;
    private ItemUser.RoleType mSourceUserRole;
    private ItemMemberListRelatedType.MemberRole mTargetMemberRole;
    private AdapterManageMemberToSmsRecord mAdapter;
    /**
     * Holds only the most recently parsed page. The handler passes it to the adapter and uses its
     * size for the has-more check.
     */
    private List<ItemSendGroupSmsToMemberRecord> mItems;
    /**
     * Start time of the latest pull. It stays 0 for the first load from bindData, so that load's
     * result is never delayed.
     */
    private long mRefreshTime;
    /**
     * Sent as the server's type parameter, and stays 0 if no role check matches.
     */
    private int mUserType;

    /***** View *****/
    private View ivBack;
    private View emptyPage;
    private SwipeRefreshLayout swipeSmsSendRecord;
    private FooterListView footerLv;
    private TextView tvLoadingStatus;

    /**
     * Created as a field while the activity is constructed on the main thread, so every view
     * update in handleMessage runs on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipeSmsSendRecord.setRefreshing(false);
                    mAdapter.notifyDataSetChange(mItems);
                    checkIsEmptyPage();
                    break;

                case MSG_REFRESH_FAIL:
                    swipeSmsSendRecord.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;

                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyMoreDataSetChange(mItems);
                    // More pages are assumed while a page holds at least 10 items. A page of 12
                    // keeps load-more on, and a page of 9 turns it off.
                    footerLv.setHasMore(mItems.size() >= DEFAULT_MSG_LOAD_COUNT / 2);
                    break;

                case MSG_LOAD_MORE_FAIL:
                    footerLv.setLoadError();
                    break;
            }
        }
    };

    public static void redirectToActivity(Context context, ItemUser.RoleType sourceRole, ItemMemberListRelatedType.MemberRole targetRole) {
        Intent intent = new Intent(context, ActivityManageMemberToSmsRecord.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TAG_SOURCE_USER_ROLE, sourceRole);
        intent.putExtra(INTENT_TAG_TARGET_USER_ROLE, targetRole);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_group_sms_to_member_record);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mSourceUserRole = (ItemUser.RoleType) getIntent().getSerializableExtra(INTENT_TAG_SOURCE_USER_ROLE);
        mTargetMemberRole = (ItemMemberListRelatedType.MemberRole) getIntent().getSerializableExtra(INTENT_TAG_TARGET_USER_ROLE);
        mAdapter = new AdapterManageMemberToSmsRecord(mActivity);
        // The checks run in order and the first match sets the type code, so potential-customer
        // management is tested before the coach cases.
        if (ItemMemberListRelatedType.isManageMember(mSourceUserRole, mTargetMemberRole)) {
            mUserType = 1;

        } else if (ItemMemberListRelatedType.isManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            mUserType = 2;

        } else if (ItemMemberListRelatedType.isCoachToManagePotentialCustomer(mSourceUserRole, mTargetMemberRole)) {
            mUserType = 4;

        } else if (ItemMemberListRelatedType.isCoachToManageMember(mSourceUserRole, mTargetMemberRole)) {
            mUserType = 3;

        } else if (ItemMemberListRelatedType.isCoachToManagePotentialMember(mSourceUserRole, mTargetMemberRole)) {
            mUserType = 5;

        }
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        emptyPage = findViewById(R.id.lay_empty_page);
        swipeSmsSendRecord = (SwipeRefreshLayout) findViewById(R.id.swipe_sms_record);
        swipeSmsSendRecord.setColorSchemeColors(Constant.BASE_COLOR_1);
        footerLv = (FooterListView) findViewById(R.id.fl_sms_send_record);
        // Uses the page size of 20 and registers this activity as the load-more listener, linked
        // with the refresh layout.
        footerLv.initVariable(DEFAULT_MSG_LOAD_COUNT, 5, this, swipeSmsSendRecord);
        tvLoadingStatus = (TextView) findViewById(R.id.tv_load_status);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        swipeSmsSendRecord.setOnRefreshListener(this);
    }

    private void bindData() {
        footerLv.setAdapter(mAdapter);
        loadDataFromServer(true);
    }

    private void loadDataFromServer(final boolean isRefresh) {
        HashMap<String, String> reqs = VolleyUtils.getBaseHttpParams();
        reqs.put("type", String.valueOf(mUserType));
        // A refresh asks from offset 0, while load-more uses the number of rows already shown. For
        // example, 20 shown rows give start=20.
        reqs.put("start", String.valueOf(isRefresh ? 0 : mAdapter.getCount()));
        reqs.put("limit", String.valueOf(DEFAULT_MSG_LOAD_COUNT));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/maintain/get-sms-record-list", reqs, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String resp) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(resp);
                    // Any non-zero code shows only the server message and resets the refresh
                    // spinner or the load-more footer.
                    if (responseBase.cn == 0) {
                        mItems = ItemSendGroupSmsToMemberRecord.parseList(responseBase.data);
                        if (isRefresh) {
                            sendMsgDelay(MSG_REFRESH_SUCCESS);

                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }

                    } else {
                        ToastUtils.show(responseBase.message);
                        if (isRefresh) {
                            // A non-zero code on refresh stops the spinner at once, skipping the
                            // minimum-time delay.
                            swipeSmsSendRecord.setRefreshing(false);

                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed is handled like a network error: the refresh
                    // path shows the network toast and the load-more path puts the footer into its
                    // error state.
                    if (isRefresh) {
                        sendMsgDelay(MSG_REFRESH_FAIL);

                    } else {
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_FAIL);

                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        });
    }

    private void sendMsgDelay(int msgType) {
        // 若刷新开始到现在小于最小刷新时间则，延时发送消息
        long t = System.currentTimeMillis();
        // Example: a pull at time 1000 answered at 1600 has 600 ms elapsed, so the message is
        // delayed by 900 and the spinner ends at 2500, which is 1500 ms after the pull.
        if (t - mRefreshTime > DEFAULT_REFRESH_TIME) {
            mHandler.sendEmptyMessage(msgType);

        } else {
            mHandler.sendEmptyMessageDelayed(msgType, DEFAULT_REFRESH_TIME - (t - mRefreshTime));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue after the activity has been torn down.
        mQueue.stop();
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();

        }
    }

    @Override
    public void onLoadMore() {
        loadDataFromServer(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // A footer click while not loading switches the footer back to its loading state.
        if (footerStatus != FooterListView.FooterStatus.LOADING) {
            footerLv.setFooterLoading();
        }
    }

    @Override
    public void onRefresh() {
        // Recorded before the request so that sendMsgDelay can measure the elapsed time from the
        // pull.
        mRefreshTime = System.currentTimeMillis();
        loadDataFromServer(true);
    }

    private void checkIsEmptyPage() {
        // The has-more check uses the latest page size, but the empty page and status text depend
        // on the adapter's total row count.
        footerLv.setHasMore(mItems.size() >= DEFAULT_MSG_LOAD_COUNT / 2);
        emptyPage.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        swipeSmsSendRecord.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        tvLoadingStatus.setText(mAdapter.getCount() == 0 ?
                getString(R.string.txt_data_loaded_empty_record) :
                getString(R.string.txt_data_loading));
    }
}
