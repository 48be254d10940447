/*
 * Lists a user's invalid member cards in a pull-to-refresh list, loading a cached response first
 * and then the server's. Both paths parse the card list into mItems and post MSG_GET_DATA_SUCCESS
 * through sendDelayMessage. mHandler then updates the adapter and switches between the list and
 * the empty page. Server failures keep whatever items are already held and show a network-error
 * toast. Tapping a card that has a url opens it in the web activity.
 */
package cn.privatra.app.club.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterMemberCardList;
import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMemberCardDisabledList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterMemberCardList.CardButtonClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String INTENT_USER_ID = "intent_user_id";

    private static final int MSG_GET_DATA_SUCCESS = 100;
    private static final int MSG_GET_DATA_FAIL = 101;

    private View ivBack;
    private SwipeRefreshLayout swipeMemberCards;
    private SwipeFreeListView lvMemberCards;
    private EmptyPage layEmpty;

    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Time of the last pull-to-refresh in milliseconds; it stays 0 until the first pull, so
     * sendDelayMessage posts at once for the initial loads.
     */
    private long mRefreshTime;
    private List<ItemMemberCard> mItems;
    private AdapterMemberCardList mAdapter;
    /**
     * Taken from the intent; the overload without a user id leaves it 0, which is still sent to
     * the server as "0".
     */
    private int mUserId;

    /**
     * The club id and user id are appended to this prefix to form the actual cache key, so each
     * club and user pair is cached separately.
     */
    private static final String DB_CACHE_KEY = "db_member_card_disabled_v9d";

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMemberCardDisabledList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivity(Context context, int userId) {
        Intent intent = new Intent(context, ActivityMemberCardDisabledList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_card_disabled_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {

        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // The adapter receives this activity's queue, so its requests end when onDestroy stops the
        // queue.
        mAdapter = new AdapterMemberCardList(mActivity, mQueue, AdapterMemberCardList.Type.Member, this);
        mUserId = getIntent().getIntExtra(INTENT_USER_ID, 0);

        mItems = new ArrayList<>();
    }

    private void initView() {
        ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();

        swipeMemberCards = (SwipeRefreshLayout) findViewById(R.id.swipe_member_card_disabled);
        swipeMemberCards.setColorSchemeColors(Constant.BASE_COLOR_1);

        lvMemberCards = (SwipeFreeListView) findViewById(R.id.lv_member_card_disabled);
        lvMemberCards.setSwipeRefreshLayout(swipeMemberCards);

        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);

        swipeMemberCards.setOnRefreshListener(this);

        lvMemberCards.setOnItemClickListener(this);
    }

    private void bindData() {

        lvMemberCards.setAdapter(mAdapter);

        // The cache is read before the request so saved cards show while the server is contacted.
        getDataFromCache();
        getDataFromServer();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId() + mUserId, new GetDbData() {
            @Override
            public void getData(String cacheData) {

                if (cacheData != null && cacheData.length() > 0) {
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parse(cacheData);

                        // The adapter is updated at once here, and the success message updates it
                        // again while also setting the empty-page or list visibility.
                        if (itemResponseBase.cn == 0) {
                            mItems = ItemMemberCard.parseList(itemResponseBase.data, "cardList");
                            mAdapter.notifyDataSetChanged(mItems);
                            sendDelayMessage(MSG_GET_DATA_SUCCESS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the cache held anything, showing the refresh spinner while
                // the server request is pending; the handler clears it.
                swipeMemberCards.setRefreshing(true);
            }
        });
    }

    private void getDataFromServer() {
        String url = Constant.ROOT_URL + "app/club/member-cards/get-vip-user-invalid-cards";

        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        map.put("userId", String.valueOf(mUserId));

        VolleyUtils.post(mQueue, url, map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);

                    if (itemResponseBase.cn == 0) {
                        // Only mItems is replaced here; the adapter is updated when the handler
                        // processes the success message.
                        mItems = ItemMemberCard.parseList(itemResponseBase.data, "cardList");
                        sendDelayMessage(MSG_GET_DATA_SUCCESS);
                        // The raw response is cached under the same composed key that
                        // getDataFromCache reads.
                        DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentClubId() + mUserId, response);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for a non-zero cn or a JSON parse failure.
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError e) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onRefresh() {

        // Recording the refresh time lets sendDelayMessage hold the result so the spinner stays up
        // for at least one second.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // Both cases stop the spinner and show the empty page only when mItems holds
                    // no cards.
                    swipeMemberCards.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);

                    if (mItems.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                        lvMemberCards.setVisibility(View.GONE);
                    } else {
                        layEmpty.setVisibility(View.GONE);
                        lvMemberCards.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    swipeMemberCards.setRefreshing(false);
                    // On failure the previously loaded items, such as cached ones, stay on screen;
                    // the toast is shown either way.
                    if (mItems.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                        lvMemberCards.setVisibility(View.GONE);
                    } else {
                        layEmpty.setVisibility(View.GONE);
                        lvMemberCards.setVisibility(View.VISIBLE);
                    }
                    ToastUtils.show(R.string.toast_network_error);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions at or beyond the adapter's item count.
        if (position < mAdapter.getCount()) {
            ItemMemberCard item = mAdapter.getItem(position);
            // Cards without a url do nothing when tapped.
            if (item != null && !TextUtils.isEmpty(item.url)) {
                ActivityWeb.redirectToActivity(mActivity, item.url, null);
            }
        }
    }

    @Override
    public void onCardButtonClick(ItemMemberCard itemMemberCard) {

    }

    /**
     * Delivers the message no sooner than 1000 ms after the last refresh. For example, a response
     * arriving 300 ms after a pull is posted with a 700 ms delay, while one arriving 1500 ms after
     * is posted at once.
     */
    private void sendDelayMessage(int what) {
        if (System.currentTimeMillis() - mRefreshTime > 1000) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, 1000 - (System.currentTimeMillis() - mRefreshTime));
        }
    }
}
