/*
 * Shows one moment with its comment list, and lets the user page through, refresh and post
 * comments. Startup reads the intent, builds the views and input dialog, then shows cached
 * comments before asking the server for the first page. Every load result, cached or fetched, is
 * stored in mCommentsItems and then applied through mHandler, which updates the swipe spinner,
 * footer and adapter. Server results pass through a helper that holds them until at least 1.5s
 * after a pull-to-refresh began. A successful text or image post reloads both the header and the
 * first page.
 */
package cn.privatra.app.moments.activity;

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
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.adapter.AdapterMomentDetailCommentsList;
import cn.privatra.app.moments.model.ItemMoments;
import cn.privatra.app.moments.model.ItemMomentsComment;
import cn.privatra.app.moments.view.DialogMomentDetailCommentInput;
import cn.privatra.app.moments.view.HeaderMomentsDetail;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMomentDetail extends BaseActivity implements View.OnClickListener,
        FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener,
        DialogMomentDetailCommentInput.MomentsDetailInputListener, AdapterView.OnItemClickListener {
    /**
     * Message codes the loaders send to mHandler; "more" codes append to the list, the others
     * replace it.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private final int MSG_GET_MORE_DATA_FAIL = 1004;
    /**
     * Prefix only; the club and moment ids are appended to form one cache entry per moment.
     */
    private final String DB_CACHE_KEY = "moments_detail_comments_db_cache";

    private static final String INTENT_CLUB_ID = "intent_club_id";
    private static final String INTENT_MOMENT_ID = "intent_moment_id";
    private static final String INTENT_ITEM = "intent_item";
    private static final String INTENT_IS_COMMENT = "intent_is_comment";

    private Activity mActivity;
    private View layBack;

    private AdapterMomentDetailCommentsList mAdapter;
    private List<ItemMomentsComment> mCommentsItems;

    private SwipeRefreshLayout swipe;
    private FooterListView lvComments;

    private HeaderMomentsDetail layHeader;

    private View layInput;

    private DialogMomentDetailCommentInput dialogInput;

    private long mRefreshStartTime;

    public static void redirectToActivity(Context _context, int clubId, int momentId,boolean isComment) {
        Intent intent = new Intent(_context, ActivityMomentDetail.class);
        // NEW_TASK lets callers start this activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_CLUB_ID, clubId);
        intent.putExtra(INTENT_MOMENT_ID, momentId);
        intent.putExtra(INTENT_IS_COMMENT, isComment);
        _context.startActivity(intent);
    }

    public static void redirectToActivity(Context _context, ItemMoments item,boolean isComment) {
        Intent intent = new Intent(_context, ActivityMomentDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_IS_COMMENT, isComment);
        _context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the image picker's result is handled, and only its first selection's compressed
        // path goes to the input dialog.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SelectPicUtils.REQUEST_CODE:
                    List<LocalMedia> select = PictureSelector.obtainMultipleResult(data);
                    String path = select.get(0).getCompressPath();

                    dialogInput.onPictureSelected(path);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_detail);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the activity's own Volley queue so pending comment requests are not delivered
        // after teardown.
        mQueue.stop();
        super.onDestroy();
    }

    private RequestQueue mQueue;
    private int mClubId;
    private int mMomentId;
    private boolean mIsComment;
    private ItemMoments mItem;
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMomentDetailCommentsList(mActivity);
        mCommentsItems = new ArrayList<>();
        // The club id falls back to the current club from preferences when the caller passed only
        // an item.
        mClubId = getIntent().getIntExtra(INTENT_CLUB_ID,SPUtils.getInstance().getCurrentClubId());
        mMomentId = getIntent().getIntExtra(INTENT_MOMENT_ID,0);
        // A moment id of 0 means the item overload was used, so the ids are taken from the
        // serialized item, which must then be present.
        if (mMomentId == 0) {
            mItem = (ItemMoments) getIntent().getSerializableExtra(INTENT_ITEM);
            mClubId = mItem.clubId;
            mMomentId = mItem.id;
        }
        mIsComment = getIntent().getBooleanExtra(INTENT_IS_COMMENT,false);
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.lay_title);
        layBack = title.getBackButton();

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_moment_detail);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvComments = (FooterListView) findViewById(R.id.lv_moment_detail);
        lvComments.initVariable(mDefaultLoadCount, 5, this, swipe);

        layInput = findViewById(R.id.lay_moment_detail_input);

        layHeader = new HeaderMomentsDetail(mActivity);
        lvComments.addHeaderView(layHeader);

        // The dialog shares this queue and ids, and reports back through the listener methods
        // below.
        dialogInput = DialogMomentDetailCommentInput.build(mActivity, mQueue, mClubId, mMomentId, this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipe.setOnRefreshListener(this);
        lvComments.setOnItemClickListener(this);
        layInput.setOnClickListener(this);
    }

    private void bindData() {
        lvComments.setAdapter(mAdapter);

        if (mItem != null) {
            layHeader.setMomentData(mItem);
        } else {
            layHeader.setMomentData(mClubId,mMomentId);
        }

        // The cache read comes first so stored comments can appear while the server request is in
        // flight.
        getDataFromCache();
        getDataFromServer(false);

        if (mIsComment) {
            // Opens the input dialog with the same arguments as a tap on the input bar when the
            // caller asked to comment.
            dialogInput.show(false,"",0);
        }
    }

    private void getDataFromCache() {
        // For club 7 and moment 42 the key is "moments_detail_comments_db_cache7&42".
        DBCacheUtils.getData(DB_CACHE_KEY + mClubId + "&" + mMomentId, new GetDbData() {
            @Override
            public void getData(String result) {
                if (result != null && result.length() > 0) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parse(result);
                        // A cn of 0 marks success; cached data then goes through the same success
                        // message as a fresh first page.
                        if (base.cn == 0) {
                            mCommentsItems = ItemMomentsComment.parseList(base.data);
                            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circleId", String.valueOf(mMomentId));
        params.put("clubId", String.valueOf(mClubId));
        if (isLoadMore) {
            // The offset is the number of rows already shown; with 30 comments loaded the next
            // request uses start=30.
            params.put("start", String.valueOf(mAdapter.getCount()));
        } else {
            params.put("start", String.valueOf(0));
        }
        params.put("count", String.valueOf(mDefaultLoadCount));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/comments-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(result);
                    if (base.cn != 0) {
                        // A non-zero cn is treated like a network error, so the failure message
                        // matches the request kind.
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                        return;
                    }
                    mCommentsItems = ItemMomentsComment.parseList(base.data);
                    if (isLoadMore) {
                        sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                    } else {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        // Only first-page responses are cached, so the cache holds the latest
                        // first page and never an appended page.
                        DBCacheUtils.saveData(DB_CACHE_KEY + mClubId + "&" + mMomentId, result);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layInput) {
            dialogInput.show(false,"",0);
        }
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Puts the footer into its loading state unless it is already loading.
        if (status != FooterListView.FooterStatus.LOADING)
            lvComments.setFooterLoading();
    }

    @Override
    public void onRefresh() {
        // Recorded so the result of this refresh is held until the 1.5s minimum has passed.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer(false);
    }

    @Override
    public void onSendTextSuccess() {
        // Both the header and the first page are reloaded after a post.
        layHeader.getDataFromServer();
        getDataFromServer(false);
    }

    @Override
    public void onSendImageSuccess() {
        layHeader.getDataFromServer();
        getDataFromServer(false);
    }

    @Override
    public void onShow() {
        // The extra bottom padding while the dialog is shown is 59dp, against 10dp when it is
        // dismissed.
        lvComments.setPadding(0, 0, 0, ScreenUtils.dip2px(mActivity, 59));
        layInput.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss() {
        lvComments.setPadding(0, 0, 0, ScreenUtils.dip2px(mActivity, 10));
        layInput.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // List positions count header views, so they are subtracted first; with one header, a tap
        // at i=3 maps to adapter row 2, and a tap on the header gives -1 and returns.
        int position = i - lvComments.getHeaderViewsCount();
        if (position < 0) {
            return;
        }
        if (position < mAdapter.getCount()) {
            ItemMomentsComment item = mAdapter.getItem(position);
            // Comments flagged isRecomment do not open the reply dialog; other comments open it
            // with their author's name and id.
            if (!item.isRecomment)
                dialogInput.show(true, item.user.name, item.id);
        }
    }

    /**
     * The page size sent to the server, and also the base of the has-more threshold below.
     */
    private int mDefaultLoadCount = 30;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // More pages are assumed only when a page has more than half of the page size;
                    // 16 comments sets has-more, 15 clears it.
                    lvComments.setHasMore(!(mCommentsItems.size() <= mDefaultLoadCount / 2));
                    mAdapter.notifyDataSetChanged(mCommentsItems);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    lvComments.setHasMore(!(mCommentsItems.size() <= mDefaultLoadCount / 2));
                    // Appends the new page to the rows already shown rather than replacing them.
                    mAdapter.notifyDataSetChangedLoadMore(mCommentsItems);
                    break;
                case MSG_GET_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_load_error);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipe.setRefreshing(false);
                    // A failed page load marks the footer as errored and keeps the rows already
                    // loaded.
                    lvComments.setLoadError();
                    break;
            }
        }
    };

    // Delivers the result no earlier than 1.5s after the refresh started
    private void sendHandlerMSGWithDelay(int what) {
        // Before any refresh, mRefreshStartTime is 0, so the elapsed time is huge and the first
        // load is delivered at once.
        long timeDelay = (System.currentTimeMillis() - mRefreshStartTime);
        if (timeDelay > 1500) {
            mHandler.sendEmptyMessage(what);
        } else {
            // The elapsed time is read again here; a response 400ms after the refresh started is
            // delayed by about 1100ms.
            mHandler.sendEmptyMessageDelayed(what, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

}
