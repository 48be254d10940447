/*
 * Shows a ranking for the user's current club: a header with the top three entries, the club name
 * and the user's own count, rank and trend, above a pull-to-refresh list of all entries. On
 * creation, if a club id is stored, the code reads a cached response and then posts to the server.
 * Both results are parsed into mItems, mUser and mIsShowRank and handed to the main thread through
 * mHandler, which calls refreshData to draw the views. A successful server reply also replaces the
 * cache. Taps on header slots, list rows and the user's own block open ActivityDiary.
 */
package cn.privatra.app.home.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityClubJoinedList;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.home.adapter.AdapterCheckRankList;
import cn.privatra.app.home.model.ItemCheckRank;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 排行榜
 */
public class ActivityCheckRank extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener{
    /**
     * Prefix of the cache key; the user id and club id are appended to it, so each user and club
     * pair gets its own cached response.
     */
    private static final String DB_CACHE_KEY = "db_cache_check_rank_di29";

    //MSG TYPE
    private static final int MSG_LOAD_DATA_SUCCESS = 100;//加载数据成功
    private static final int MSG_LOAD_DATA_FAIL = 101;//加载数据失败

    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Created during field initialisation on the activity's thread, so load callbacks post here
     * instead of touching views directly; both outcomes stop the refresh spinner.
     */
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    swipeRank.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // refreshData uses mIsShowRank to choose between the ranking and the
                    // not-enough-members page.
                    refreshData();
                    break;
                case MSG_LOAD_DATA_FAIL:
                    swipeRank.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
            }
        }
    };

    /**
     * Time of the last pull-to-refresh in ms. It stays 0 until the first pull, so sendMsgDelay
     * never delays the loads started in onCreate.
     */
    private long mRefreshTime;
    /**
     * Screen y of the adapter's second view, captured the first time it reads non-zero and used as
     * the baseline for the title fade; 0 means not yet captured.
     */
    private float mSecondViewPosition;

    //model
    private List<ItemCheckRank> mItems;
    /**
     * The current user's own entry, read from the response's currentUser object; refreshData reads
     * it whenever mIsShowRank is true.
     */
    private ItemCheckRank mUser;

    //data
    private boolean mIsShowRank;
    /**
     * Read once in initVariable; bindData treats 0 as not being in any club.
     */
    private int mClubId;
    private String mClubName;

    //view
    private TitleView layTitle;
    private View ivBack;
    private SwipeRefreshLayout swipeRank;
    private SwipeFreeListView lvRank;
    private View layStatus;
    private EmptyPage layEmpty;
    private View tvJoinClub;
    //headerView
    private TextView tvClubName;
    /**
     * Indexes 0 to 2 of this array and the next three hold the first, second and third place
     * slots, matching adapter positions 0 to 2.
     */
    private View[] layTops;
    private ImageView[] ivTopAvatars;
    private TextView[] tvTopNames;
    private TextView[] tvTopCounts;
    private View layMyRank;
    private ImageView ivMyAvatar;
    private ImageView ivMyTrend;
    private TextView tvMyTrend;
    private TextView tvMyCount;
    private TextView tvMyRank;

    //adapter
    private AdapterCheckRankList mAdapter;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityCheckRank.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_rank);
        // Order matters: views must exist before listeners are attached, and bindData reads
        // mClubId, which initVariable sets.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the request queue's dispatchers, so requests still waiting in it are not sent
        // after the activity is gone.
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * Club id and name are read only here, so the screen keeps the club it was opened with.
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterCheckRankList(mActivity);
        mItems = new ArrayList<>();
        mClubId = SPUtils.getInstance().getCurrentClubId();
        mClubName = SPUtils.getInstance().getCurrentClubName();
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        // The title bar starts fully transparent; changeTitleAlpha shows it once the list scrolls
        // far enough.
        layTitle.setBgAlpha(0f);
        ivBack = layTitle.getBackButton();
        swipeRank = (SwipeRefreshLayout) findViewById(R.id.swipe_check_rank);
        swipeRank.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvRank = (SwipeFreeListView) findViewById(R.id.lv_check_rank);
        lvRank.setSwipeRefreshLayout(swipeRank);
        layStatus = findViewById(R.id.lay_check_rank_status);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
        tvJoinClub = findViewById(R.id.tv_check_rank_join_club);
        initHeaderView();
    }

    @SuppressLint("InflateParams")
    private void initHeaderView() {
        // Inflated without a parent and added as a list header, so it scrolls with the rows and
        // counts toward getHeaderViewsCount in onItemClick.
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_check_rank, null);
        layTops = new View[] {
                headerView.findViewById(R.id.lay_check_rank_header_1),
                headerView.findViewById(R.id.lay_check_rank_header_2),
                headerView.findViewById(R.id.lay_check_rank_header_3)
        };
        ivTopAvatars = new ImageView[] {
                (ImageView) headerView.findViewById(R.id.iv_check_rank_header_avatar_1),
                (ImageView) headerView.findViewById(R.id.iv_check_rank_header_avatar_2),
                (ImageView) headerView.findViewById(R.id.iv_check_rank_header_avatar_3)
        };
        tvTopNames = new TextView[] {
                (TextView) headerView.findViewById(R.id.tv_check_rank_header_name_1),
                (TextView) headerView.findViewById(R.id.tv_check_rank_header_name_2),
                (TextView) headerView.findViewById(R.id.tv_check_rank_header_name_3)
        };
        tvTopCounts = new TextView[] {
                (TextView) headerView.findViewById(R.id.tv_check_rank_header_count_1),
                (TextView) headerView.findViewById(R.id.tv_check_rank_header_count_2),
                (TextView) headerView.findViewById(R.id.tv_check_rank_header_count_3)
        };
        tvClubName = (TextView) headerView.findViewById(R.id.tv_check_rank_header_club);
        layMyRank = headerView.findViewById(R.id.lay_check_rank_header_my_rank);
        ivMyAvatar = (ImageView) headerView.findViewById(R.id.iv_check_rank_header_my_avatar);
        ivMyTrend = (ImageView) headerView.findViewById(R.id.iv_check_rank_header_my_trend);
        tvMyTrend = (TextView) headerView.findViewById(R.id.tv_check_rank_header_my_trend);
        tvMyCount = (TextView) headerView.findViewById(R.id.tv_check_rank_header_my_count);
        tvMyRank = (TextView) headerView.findViewById(R.id.tv_check_rank_header_my_rank);
        lvRank.addHeaderView(headerView);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        lvRank.setOnScrollListener(this);
        lvRank.setOnItemClickListener(this);
        swipeRank.setOnRefreshListener(this);
        tvJoinClub.setOnClickListener(this);
        layTops[0].setOnClickListener(this);
        layTops[1].setOnClickListener(this);
        layTops[2].setOnClickListener(this);
        layMyRank.setOnClickListener(this);
    }

    private void bindData() {
        // With no club the adapter is never set and no load starts, so only the not-in-club page
        // and its join button show, and pull-to-refresh is disabled.
        if (mClubId == 0) {
            swipeRank.setEnabled(false);
            layEmpty.setImage(R.drawable.ic_check_rank_empty_not_in_club);
            layEmpty.getTextView().setTextColor(Color.parseColor("#3f3f3f"));
            layEmpty.setText(R.string.txt_check_rank_not_in_club);
            tvJoinClub.setVisibility(View.VISIBLE);
        } else {
            lvRank.setAdapter(mAdapter);
            // The cache is read before the server call so stored data can appear first; whichever
            // result arrives later overwrites mItems and mUser.
            getDataFromCache();
            getDataFromServer();
        }

    }

    private void refreshData() {
        // When the response flag is not 1, the list is hidden and the empty page shows the club
        // name instead.
        if (!mIsShowRank) {
            lvRank.setVisibility(View.GONE);
            layStatus.setVisibility(View.VISIBLE);
            layEmpty.setImage(R.drawable.ic_check_rank_empty_not_enough_member);
            layEmpty.getTextView().setTextColor(Color.parseColor("#3f3f3f"));
            layEmpty.setText(getString(R.string.txt_check_rank_not_enough_member, mClubName));
        } else {
            lvRank.setVisibility(View.VISIBLE);
            layStatus.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged(mItems);

            // Fills at most three header slots; with only two entries, slot index 2 keeps whatever
            // it showed before.
            for (int i = 0; i < Math.min(3, mItems.size()); i++) {
                ItemCheckRank item = mItems.get(i);
                ImageUtils.loadImage(mActivity, item.avatar, ivTopAvatars[i], R.drawable.default_avatar);
                tvTopNames[i].setText(item.name);
                tvTopCounts[i].setText(getString(R.string.txt_check_rank_header_count, String.valueOf(item.count)));
            }

            tvClubName.setText(getString(R.string.txt_check_rank_club, String.valueOf(mClubName)));
            ImageUtils.loadImage(mActivity, mUser.avatar, ivMyAvatar, R.drawable.default_avatar);
            tvMyCount.setText(getString(R.string.txt_check_rank_header_count, String.valueOf(mUser.count)));
            tvMyRank.setText(getString(R.string.txt_check_rank_my_rank, String.valueOf(mUser.rank)));
            // trend: 0 up, 1 stand, 2 down
            switch (mUser.trend) {
                case 0:
                    tvMyTrend.setText(R.string.txt_check_rank_trend_up);
                    tvMyTrend.setTextColor(Color.parseColor("#5fab2c"));
                    ivMyTrend.setImageResource(R.drawable.shape_check_rank_my_trend_up);
                    break;
                case 1:
                    tvMyTrend.setText(R.string.txt_check_rank_trend_stand);
                    tvMyTrend.setTextColor(Color.parseColor("#1984e8"));
                    ivMyTrend.setImageResource(R.drawable.shape_check_rank_my_trend_stand);
                    break;
                case 2:
                    tvMyTrend.setText(R.string.txt_check_rank_trend_down);
                    tvMyTrend.setTextColor(Color.parseColor("#ff402b"));
                    ivMyTrend.setImageResource(R.drawable.shape_check_rank_my_trend_down);
                    break;
            }
        }
    }

    private void getDataFromCache() {
        // Same key that getDataFromServer saves under: the prefix, then the user id, then the club
        // id.
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() +
            SPUtils.getInstance().getCurrentClubId(), new GetDbData() {
            @Override
            public void getData(String result) {
                // An empty cache entry, a non-zero cn or unparsable JSON is skipped silently here;
                // no failure message is sent, so only the server call can raise the error toast.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        ItemResponseBase responseBase = ItemResponseBase.parse(result);
                        if (responseBase.cn == 0) {
                            mIsShowRank = JsonParserBase.getInt(responseBase.data, "signCount") == 1;
                            mUser = ItemCheckRank.parseItem(JsonParserBase.getJSONObject(responseBase.data, "currentUser"));
                            mItems = ItemCheckRank.parseList(responseBase.data);
                            // Passes through sendMsgDelay like the server result; before any pull
                            // mRefreshTime is 0, so the message is delivered at once.
                            sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer() {
        // Posts with null parameters; the reply is cached under the locally stored user and club
        // ids.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/user/diarys-new/get-diarys-rank-list",
                null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(result);
                    if (responseBase.cn == 0) {
                        mIsShowRank = JsonParserBase.getInt(responseBase.data, "signCount") == 1;
                        mUser = ItemCheckRank.parseItem(JsonParserBase.getJSONObject(responseBase.data, "currentUser"));
                        mItems = ItemCheckRank.parseList(responseBase.data);
                        sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
                        // Only a response with cn 0 that parsed fully is cached, after the success
                        // message has been queued.
                        DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() +
                            SPUtils.getInstance().getCurrentClubId(), result);
                        // Returning here means the failure message below is sent only for a
                        // non-zero cn or a JSON error.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendMsgDelay(MSG_LOAD_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors take the same failure path: the spinner stops and a toast shows,
                // while data already on screen stays.
                sendMsgDelay(MSG_LOAD_DATA_FAIL);
            }
        });
    }

    private void sendMsgDelay(int what) {
        // Holds a result until 1500 ms have passed since the last pull. A reply 400 ms after the
        // pull is delayed 1100 ms; one arriving after 2000 ms is sent at once.
        if (System.currentTimeMillis() - mRefreshTime > 1500) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == ivBack) {
            finish();
        } else if (view == tvJoinClub) {
            ActivityClubJoinedList.redirectToActivity(mActivity, false);
            finish();
        } else if (view == layTops[0]) {
            // Each header slot takes its item from the adapter at the same index refreshData used
            // to fill it.
            ItemCheckRank item = mAdapter.getItem(0);
            ActivityDiary.redirectToActivity(mActivity, item.id);
        } else if (view == layTops[1]) {
            ItemCheckRank item = mAdapter.getItem(1);
            ActivityDiary.redirectToActivity(mActivity, item.id);
        } else if (view == layTops[2]) {
            ItemCheckRank item = mAdapter.getItem(2);
            ActivityDiary.redirectToActivity(mActivity, item.id);
        } else if (view == layMyRank) {
            // The user's own block passes 0 instead of an item id.
            ActivityDiary.redirectToActivity(mActivity, 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recomputes only while the header or the first row is the top visible child; further
        // down, the title keeps its last state.
        if (firstVisibleItem < 2) {
            changeTitleAlpha();
        }
    }

    private void changeTitleAlpha() {
        // Without the adapter's second view there is nothing to measure, so the title is left
        // unchanged.
        if (mAdapter == null || mAdapter.getSecondView() == null) {
            return;
        }
        int[] position = new int[2];
        mAdapter.getSecondView().getLocationOnScreen(position);
        // The first non-zero reading becomes the fixed baseline for every later scroll.
        if (mSecondViewPosition == 0 && position[1] != 0) {
            mSecondViewPosition = position[1];
        }

        // Converts scroll distance into title heights. A baseline of 600, a current y of 500 and a
        // 100 px title give 1.0 and show the title; a current y of 590 gives 0.1, below the 0.2
        // threshold, and hides it.
        float alpha = (mSecondViewPosition - position[1]) / getResources().getDimensionPixelSize(R.dimen.title_height);
        if (alpha < 0.2f) {
            layTitle.showTitleAnim(false, false, false);
        } else {
            layTitle.showTitleAnim(true, false, false);
        }
    }

    /**
     * Only a pull sets mRefreshTime, so sendMsgDelay holds back only the results of a pull.
     */
    @Override
    public void onRefresh() {
        //save the refresh time
        mRefreshTime = System.currentTimeMillis();
        //refresh data from server
        getDataFromServer();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has one header, so list position 1 maps to adapter item 0; a tap on the header
        // gives -1, which the range check ignores.
        position -= lvRank.getHeaderViewsCount();
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        ItemCheckRank item = mAdapter.getItem(position);
        ActivityDiary.redirectToActivity(mActivity, item.id);
    }
}
