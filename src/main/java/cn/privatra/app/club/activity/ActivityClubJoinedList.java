/*
 * Lists the clubs the user has joined in a pull-to-refresh list and lets the user join one of them
 * through the adapter's join button. Cached data is shown from onCreate, and the server list is
 * reloaded on every onResume and every pull-to-refresh. Responses reach the UI through mHandler,
 * and sendHandlerMSGWithDelay holds them back so that the refresh spinner stays up for at least
 * 1500 ms after a pull. The intent extra picks one of two title bars: skip mode or a normal back
 * title. A footer holds the empty-state view and an entry to the QR-code scan screen.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterClubJoinedList;
import cn.privatra.app.club.model.ItemClubJoined;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityClubJoinedList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterClubJoinedList.OnJoinButtonClickListener {

    private final String DB_CACHE_KEY = "db_cache_key_club_joined342d";
    private static final String INTENT_SHOW_SKIP_BTN = "intent_show_skip_btn";

    /**
     * Message codes handled by mHandler; the codes for success and failure are sent either
     * directly or through sendHandlerMSGWithDelay.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_SHOW_SWIPE = 1005;

    private View layBack;
    private View laySkip;
    private SwipeRefreshLayout swipeClubs;
    private SwipeFreeListView lvClubs;
    private View layEmpty;
    private View layQRCode;

    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterClubJoinedList mAdapter;
    private List<ItemClubJoined> mItems;
    /**
     * Set only by onRefresh, so loads started from onResume measure elapsed time from the last
     * pull, or from 0 if the user never pulled.
     */
    private long mRefreshStartTime;
    private boolean mIsShowSkipBtn;
    /**
     * Guards onClick(ItemClubJoined) so only one join request is in flight.
     */
    private boolean mIsRequesting;

    private Dialog dialogWait;

    public static void redirectToActivity(Context context, boolean isShowSkipButton) {
        Intent intent = new Intent(context, ActivityClubJoinedList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_SHOW_SKIP_BTN, isShowSkipButton);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_joined_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        // Runs after onCreate as well, so the first server load happens here rather than in
        // bindData.
        super.onResume();
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterClubJoinedList(mActivity, this);
        // A missing extra means skip mode is shown.
        mIsShowSkipBtn = getIntent().getBooleanExtra(INTENT_SHOW_SKIP_BTN, true);
        mItems = new ArrayList<ItemClubJoined>();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        layBack = titleView.getBackButton();
        View layJoinedTitle = findViewById(R.id.lay_club_joined_list_title);
        laySkip = findViewById(R.id.lay_title_skip);
        swipeClubs = (SwipeRefreshLayout) findViewById(R.id.swipe_club_joined);
        swipeClubs.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvClubs = (SwipeFreeListView) findViewById(R.id.lv_club_joined);
        lvClubs.setSwipeRefreshLayout(swipeClubs);

        // Inflated without a parent, which the InflateParams suppression above covers; the footer
        // stays below the list items whether the list is empty or not.
        View footView = LayoutInflater.from(mActivity).inflate(R.layout.footer_club_joined_list, null);
        lvClubs.addFooterView(footView);
        layEmpty = footView.findViewById(R.id.lay_club_joined_list_footer_empty);
        layQRCode = footView.findViewById(R.id.lay_club_joined_list_footer_qr_code);

        // Skip mode swaps the standard title bar for the joined-list title.
        if (mIsShowSkipBtn) {
            titleView.setVisibility(View.GONE);
            layJoinedTitle.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            layJoinedTitle.setVisibility(View.GONE);
        }

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        laySkip.setOnClickListener(this);
        layQRCode.setOnClickListener(this);
        swipeClubs.setOnRefreshListener(this);
    }

    /**
     * Only the cache is read here; the server fetch follows in onResume.
     */
    private void bindData() {
        lvClubs.setAdapter(mAdapter);
        getDataFromCache();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId(), new GetDbData() {
            @Override
            public void getData(String dbCacheStr) {
                // No cached data leaves the list empty, so the next server load will show the
                // spinner.
                if (dbCacheStr == null || dbCacheStr.isEmpty()) {
                    return;
                }

                try {
                    ItemResponseBase response = ItemResponseBase.parse(dbCacheStr);
                    if (response.cn == 0) {
                        mItems = ItemClubJoined.parseList(response.dataArray);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromServer() {
        // The spinner is forced on only when nothing is displayed yet; with cached rows the reload
        // runs quietly.
        if (mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }
        String url = Constant.ROOT_URL + "app/users/in-club";
        VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    if (response.cn == 0) {
                        mItems = ItemClubJoined.parseList(response.dataArray);
                        // The list is replaced before the message is sent, so the handler hands
                        // the new data to the adapter. The raw response is then cached under the
                        // club-specific key that getDataFromCache reads.
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);

                        //Save to database
                        DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId(), result);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on a non-zero cn or a parse exception.
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError e) {
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });
    }

    private void joinClub(ItemClubJoined item) {
        // The flag and the dialog are both cleared in each callback before any other work.
        mIsRequesting = true;
        dialogWait.show();
        String url = Constant.ROOT_URL + "app/clubs/join-club";
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("authCode", item.authCode);
        ItemUser user = SPUtils.getInstance().getCurrentUser();
        // The sent name is the user's real name if it is set, otherwise the account name,
        // otherwise the literal "NoName".
        String name = "NoName";
        if (!TextUtils.isEmpty(user.realName)) {
            name = user.realName;
        } else if (!TextUtils.isEmpty(user.name)) {
            name = user.name;
        }
        params.put("realname", name);

        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                dialogWait.dismiss();
                mIsRequesting = false;
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    // The server's message is shown whether the join succeeded or not.
                    ToastUtils.show(response.message);
                    if (response.cn == 0) {
                        DBGroupCourseRemindUtils.getInstance().deleteAllOrderedCourse();
                        SPUtils.getInstance().putBoolean("coach_has_ordered", false);
                        // On success the course reminders and the coach flag are cleared, the new
                        // club id is stored, and activities are finished down to home.
                        int clubId = JsonParserBase.getInt(response.data, "clubId");
                        SPUtils.getInstance().putInt("user_club_id", clubId);
                        ActivitiesContainer.getInstance().finishAllActivitiesUntilHome(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that cannot be parsed reuses the load-failure message, which also
                    // stops the spinner.
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError e) {
                dialogWait.dismiss();
                mIsRequesting = false;
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });

    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // The spinner stops first; the empty footer is shown exactly when the new list
                    // has no items.
                    swipeClubs.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    if (mItems.size() > 0) {
                        layEmpty.setVisibility(View.GONE);
                    } else {
                        layEmpty.setVisibility(View.VISIBLE);
                    }
                    break;

                case MSG_GET_DATA_FAIL:
                    ToastUtils.show("加载失败，请稍后重试");
                    swipeClubs.setRefreshing(false);
                    break;

                case MSG_SHOW_SWIPE:
                    // Sent by getDataFromServer only when the list is empty.
                    swipeClubs.setRefreshing(true);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Back and skip both just close the screen.
        if (v == layBack || v == laySkip) {
            finish();

        } else if (v == layQRCode) {
            // The scan screen opens and this list closes, so going back from the scan does not
            // return here.
            ActivityClubAuthenticationScan.redirectToActivity(mActivity);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Marks the start of this pull so the spinner's minimum duration can be measured.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onClick(ItemClubJoined item) {
        // Ignores taps while a join is pending.
        if (mIsRequesting) {
            return;
        }
        joinClub(item);
    }

    /**
     * Delivers msg no earlier than 1500 ms after mRefreshStartTime, so fast responses do not make
     * the spinner flicker.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        // Example: a reply at start+2000 has an elapsed time of 2000, over 1500, and is sent at
        // once; a load from onResume with no earlier pull also lands here, since elapsed is
        // measured from 0.
        if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
            mHandler.sendEmptyMessage(msg);
            return;
        }
        // Example: a reply at start+400 waits 1500 − 400 = 1100 ms; at exactly 1500 elapsed, the
        // delay is 0.
        mHandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
    }
}
