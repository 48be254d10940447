/*
 * Shows a user's diary entries in a pull-to-refresh list with paged loading; the user is the
 * signed-in one unless another id is passed in. bindData starts three loads: the cached first page
 * (own diary only), the header's avatar and name, and the first server page. Each response stores
 * its results in shared fields (mItems, mDiaryCount, mIsLocked, mIsMineLocked) and calls
 * sendMsgDelay. mHandler then updates the adapter and calls refreshPageStatus on the main thread.
 * The owner can also switch the diary's hidden flag, which is kept in SPUtils and sent to the
 * server, and can delete entries by long-pressing them.
 */
package cn.privatra.app.home.activity;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.UserCacheUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.home.adapter.AdapterDiary;
import cn.privatra.app.home.model.ItemDiary;
import cn.privatra.app.im.activity.ActivityIM;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 日记列表
 */
public class ActivityDiary extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
        FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Handler
     */
    private static final int MSG_LOAD_DATA_SUCCESS = 100;
    /**
     * mHandler tells these codes apart: a first-load success replaces the adapter's list, a
     * load-more success appends to it, and each kind of failure has its own UI.
     */
    private static final int MSG_LOAD_DATA_FAIL = 101;
    private static final int MSG_LOAD_MORE_DATA_SUCCESS = 103;
    private static final int MSG_LOAD_MORE_DATA_FAIL = 104;
    /**
     * The minimum time in milliseconds that the pull-to-refresh spinner stays visible before
     * sendMsgDelay delivers a result.
     */
    private static final int MSG_DEFAULT_TIME = 1000; // 默认刷新时间
    /**
     * The page size, sent as "count". deleteDiaryFromServer also uses it to decide whether the
     * deleted entry was in the cached first page.
     */
    private static final int MSG_DEFAULT_LOAD_COUNT = 20; // 每页默认加载条数

    /**
     * Static
     */
    private static final String INTENT_USER_ID = "INTENT_USER_ID";
    /**
     * The key includes its trailing space, so any other reader must use this constant to reach the
     * same preference.
     */
    public static final String SP_DIARY_LOCKED = "sp_diary_locked ";

    /**
     * Intent Params
     */
    private int mUserId; // 日记拥有者的id

    /**
     * View
     */
    // titleView
    private TitleView layTitle;
    /**
     * onClick compares the clicked view against these fields by identity.
     */
    private View ivBack;
    private View ivChat;
    // header
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvDiaryCount;
    // 隐私设置
    private View layPrivateEnable;
    private View layPrivateDisable;
    /**
     * The next three fields stay null until showPrivateDisableDialog first runs. Until then,
     * onClick's comparisons against them never match.
     */
    private Dialog dialogPrivateEnable;
    private View tvDialogPrivateDisable;
    private View TvDialogPrivateEnable;
    // content
    private SwipeRefreshLayout swipeDiary;
    /**
     * mAdapter.getCount() counts entries only, so it also gives the "start" offset for the next
     * page.
     */
    private FooterListView lvDiary;
    private EmptyPage layEmpty;
    // dialog
    private Dialog dialogWait;

    /**
     * 其它
     */
    private Activity mActivity;
    /**
     * This queue belongs to the activity and is stopped in onDestroy.
     */
    private RequestQueue mQueue;
    private AdapterDiary mAdapter;
    /**
     * Each response replaces this field with the page it just parsed, so it holds only the latest
     * page. The adapter holds the full list.
     */
    private List<ItemDiary> mItems;
    private int mCurrentUserId; // 当前用户id
    private int mDiaryCount;
    /**
     * Set when the server answers with cn == 2 for another user's diary, and cleared on the next
     * cn == 0 answer.
     */
    private boolean mIsLocked; // 是否需要授权访问
    private boolean mIsMineLocked; // 是否隐藏了自己的日记
    /**
     * Captured once, from the first non-zero screen Y of the adapter's second view. It is the
     * baseline for the title's fade.
     */
    private float mSecondViewPosition; // 日记列表的第二个Item的位置
    /**
     * This stays 0 until onRefresh runs, so results from the first loads on open are delivered
     * without delay.
     */
    private long mRefreshTime; // 刷新的时间(因为太快的话刷新动画会一闪而过，不流畅)
    /**
     * The current user's id is appended to this key, so each account on the device has its own
     * cache entry.
     */
    private static final String DB_CACHE_KEY = "db_cache_diary3drf4"; // 缓存日记列表的key

    /**************************************** 页面动作 ****************************************/

    /**
     * 进入日记页面
     *
     * @param context
     * @see #INTENT_USER_ID intent 参数
     */
    public static void redirectToActivity(Context context, int userId) {
        // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context. A userId of 0 opens the
        // current user's own diary.
        Intent intent = new Intent(context, ActivityDiary.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_USER_ID, userId);
        context.startActivity(intent);
    }

    /**************************************** 页面创建 ****************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary);

        // Views must exist before listeners are attached, and bindData needs both the adapter and
        // the views, so it runs last.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers, so no more of this screen's queued requests are processed
        // after it is destroyed.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterDiary(mActivity);
        mItems = new ArrayList<>();
        // Compared with mUserId throughout to decide between the owner view and the visitor view.
        mCurrentUserId = SPUtils.getInstance().getCurrentUserId();
        // 初始化页面参数
        mUserId = getIntent().getIntExtra(INTENT_USER_ID, 0);
        // 若是没有传参进来，就是默认自己
        if (mUserId == 0) mUserId = mCurrentUserId;
    }

    /**
     * The title text and background start fully transparent and are revealed by changeTitleAlpha
     * on scroll. The chat button stays hidden until refreshPageStatus decides.
     */
    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        layTitle.getTitleTextView().setAlpha(0);
        ivChat = layTitle.addImageButton(false, R.drawable.selector_diary_chat);
        ivChat.setVisibility(View.GONE);

        layPrivateEnable = findViewById(R.id.lay_diary_private_enable);
        layPrivateDisable = findViewById(R.id.lay_diary_private_disable);

        layTitle.setBgAlpha(0); // 标题栏背景设置为空白
        swipeDiary = (SwipeRefreshLayout) findViewById(R.id.swipe_diary);
        swipeDiary.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvDiary = (FooterListView) findViewById(R.id.lv_diary);
        // Passes the page size, this activity as the load-more listener and the swipe layout to
        // the footer list.
        lvDiary.initVariable(MSG_DEFAULT_LOAD_COUNT, 3, this, swipeDiary);
        // The header is added here, before bindData calls setAdapter, which is the order older
        // ListView versions require.
        initHeaderView();

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        layPrivateEnable.setOnClickListener(this);
        layPrivateDisable.setOnClickListener(this);

        lvDiary.setOnScrollListener(this);
        lvDiary.setOnItemLongClickListener(this);
        swipeDiary.setOnRefreshListener(this);
    }

    /**
     * 初始化ListView的HeaderView
     */
    @SuppressLint("InflateParams")
    private void initHeaderView() {
        // The view is inflated with a null root because addHeaderView attaches it, hence the lint
        // suppression.
        View diaryHeaderView = LayoutInflater.from(this).inflate(R.layout.header_diary, null);
        ivAvatar = (ImageView) diaryHeaderView.findViewById(R.id.iv_diary_header_avatar);
        tvName = (TextView) diaryHeaderView.findViewById(R.id.tv_diary_header_name);
        tvDiaryCount = (TextView) diaryHeaderView.findViewById(R.id.tv_diary_header_diary_count);
        // The empty page sits inside the header, so it shows beneath the avatar and count as part
        // of the list.
        layEmpty = (EmptyPage) diaryHeaderView.findViewById(R.id.lay_empty);
        lvDiary.addHeaderView(diaryHeaderView);
    }

    /**
     * The cached page appears at once, then the server's first page replaces it through the same
     * handler path.
     */
    private void bindData() {
        lvDiary.setAdapter(mAdapter);
        getDataFromCache();
        getUserDataFromServer();
        getDataFromServer(false);
    }

    // 从服务器获取用户头像和昵称
    private void getUserDataFromServer() {
        // Only fills the avatar and name. A non-zero cn, a parse error or a network error leaves
        // the header as it is.
        UserCacheUtils.getUser(String.valueOf(mUserId), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        ItemUser user = ItemUser.parseItem(item.data);
                        ImageUtils.loadImage(mActivity, user.avatar, ivAvatar, R.drawable.default_student);
                        tvName.setText(user.name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * 从数据库读取缓存数据
     * 只有当mCurrentUserId = mUserId 即当我在查看我自己日记时才需要缓存
     */
    private void getDataFromCache() {
        // Only the owner's own diary is ever cached, matching the condition used when saving.
        if (mCurrentUserId != mUserId) return;

        DBCacheUtils.getData(DB_CACHE_KEY + mCurrentUserId, new GetDbData() {
            @Override
            public void getData(String result) {
                // An empty string means there is nothing cached. deleteDiaryFromServer relies on
                // this when it clears the cache.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(result);
                        if (response.cn == 0) {
                            // The hidden flag comes from preferences, not from the cached JSON, so
                            // it reflects the latest toggle.
                            mIsMineLocked = SPUtils.getInstance().getBoolean(SP_DIARY_LOCKED, false);
                            mItems = ItemDiary.parseList(mActivity, response.data);
                            mDiaryCount = JsonParserBase.getInt(response.data, "total");
                            sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 从服务器请求数据
     *
     * @param isLoadMore 是否加载更多
     */
    private void getDataFromServer(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // 查看别人的日记时，传入用户id
        if (mUserId != mCurrentUserId) {
            // The user id is sent only when viewing someone else's diary. Without it, the server
            // gets no userId for the owner.
            params.put("userId", String.valueOf(mUserId));
        }
        // 日志偏移量，第一页为0，之后为已加载的Item数量
        params.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
        // 每次请求数量
        params.put("count", String.valueOf(MSG_DEFAULT_LOAD_COUNT));

        // Outcomes of the request: cn 0 is data, cn 2 means access needs permission, and any other
        // cn, a JSON error or a network error counts as failure.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/user/diarys-new/get-diarys-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        mIsLocked = false;
                        // 判断是否隐藏自己的日志(1为隐藏)
                        mIsMineLocked = JsonParserBase.getInt(item.data, "locked") == 1;
                        // Stored because refreshPageStatus reads the owner's flag back from
                        // preferences, not from the field.
                        SPUtils.getInstance().putBoolean(SP_DIARY_LOCKED, mIsMineLocked);
                        mDiaryCount = JsonParserBase.getInt(item.data, "total");
                        mItems = ItemDiary.parseList(mActivity, item.data);
                        // 判断是否加载更多而来
                        sendMsgDelay(isLoadMore ? MSG_LOAD_MORE_DATA_SUCCESS : MSG_LOAD_DATA_SUCCESS);
                        // 只有刷新自己的日记时才缓存
                        if (!isLoadMore && mUserId == mCurrentUserId) {
                            // Only a first page of the owner's diary is saved, so the cache holds
                            // at most one page of 20 entries.
                            DBCacheUtils.saveData(DB_CACHE_KEY + mCurrentUserId, response);
                        }
                    } else if (item.cn == 2) {
                        // 授权访问
                        mIsLocked = true;
                        // mItems keeps its previous value here. On a first load of another user's
                        // diary it is still the initial empty list, so the empty page shows the
                        // locked text.
                        ToastUtils.show(item.message);
                        sendMsgDelay(isLoadMore ? MSG_LOAD_MORE_DATA_SUCCESS : MSG_LOAD_DATA_SUCCESS);
                    } else {
                        sendMsgDelay(isLoadMore ? MSG_LOAD_MORE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMsgDelay(isLoadMore ? MSG_LOAD_MORE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                sendMsgDelay(isLoadMore ? MSG_LOAD_MORE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
            }
        });
    }

    /**
     * 根据条件刷新页面各种状态
     * 根据是在看自己还是别人的日记来显示IM功能
     * 根据是否有日志显示空白页面或加载更多功能
     * 根据设置是否隐藏自己日志来显示不同页面
     */
    private void refreshPageStatus() {
        // Runs after every list change, and after the owner toggles the hidden flag.
        if (mCurrentUserId == mUserId) {
            // 查看自己
            mIsMineLocked = SPUtils.getInstance().getBoolean(SP_DIARY_LOCKED, false);
            ivChat.setVisibility(View.GONE);
            // 是否隐藏自己的日记
            if (mIsMineLocked) {
                // When the owner's diary is hidden, only the "disable" layout shows. Tapping it
                // asks for confirmation before unhiding.
                layPrivateDisable.setVisibility(View.VISIBLE);
                layPrivateEnable.setVisibility(View.GONE);
            } else {
                layPrivateDisable.setVisibility(View.GONE);
                layPrivateEnable.setVisibility(View.VISIBLE);
            }

            // Checks the adapter's total, not mItems, so an empty later page still leaves earlier
            // entries showing.
            if (mAdapter.getCount() == 0) {
                // 如果没有日记
                layEmpty.setVisibility(View.VISIBLE);
                layEmpty.setText(R.string.txt_diary_empty);
                layEmpty.setImage(R.drawable.ic_empty_dariy);
            } else {
                // 如果有日记
                layEmpty.setVisibility(View.GONE);
                // Load-more stays on only when the latest page had more than 10 entries. With 20
                // per page, a page of 15 keeps it on and a page of 8 turns it off.
                if (mItems.size() > 10) {
                    lvDiary.setHasMore(true);
                } else {
                    lvDiary.setHasMore(false);
                }
            }
        } else {
            // 查看别人
            ivChat.setVisibility(SPUtils.getInstance().getBoolean("user_can_chat_from_diary", true) ? View.VISIBLE : View.GONE);
            // Visitors never see the privacy toggles. The chat button depends on the
            // "user_can_chat_from_diary" preference, which defaults to true.
            layPrivateDisable.setVisibility(View.GONE);
            layPrivateEnable.setVisibility(View.GONE);
            if (mAdapter.getCount() == 0) {
                // 如果没有日记
                layEmpty.setVisibility(View.VISIBLE);
                // A cn == 2 answer shows the locked message instead of the plain "no diaries"
                // text.
                if (mIsLocked) {
                    // 授权访问
                    layEmpty.setText(R.string.txt_diary_empty_locked);
                    layEmpty.setImage(R.drawable.ic_empty_diary_locked);
                } else {
                    layEmpty.setText(R.string.txt_diary_empty_other);
                    layEmpty.setImage(R.drawable.ic_empty_dariy);
                }
            } else {
                // 如果有日记
                layEmpty.setVisibility(View.GONE);
                if (mItems.size() > 10) {
                    lvDiary.setHasMore(true);
                } else {
                    lvDiary.setHasMore(false);
                }
            }
        }
    }

    /****************************************
     * Handler
     ****************************************/

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        // The Handler is created during the activity's construction on the main thread, so these
        // view updates run on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    // Ends the pull-to-refresh spinner before the list is replaced.
                    swipeDiary.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // Uses the total entry count reported by the server, not the number loaded so
                    // far.
                    tvDiaryCount.setText(getString(R.string.txt_diary_total, String.valueOf(mDiaryCount)));
                    refreshPageStatus();
                    break;
                case MSG_LOAD_DATA_FAIL:
                    swipeDiary.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // Appends the latest page to what the adapter already holds.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    refreshPageStatus();
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    // Only the footer shows the error. The entries already loaded stay in place.
                    lvDiary.setLoadError();
                    break;
            }
        }
    };

    /**
     * 根据时间发送Handler消息
     *
     * @param what 消息类型
     */
    private void sendMsgDelay(int what) {
        // For example, a refresh at time t answered at t+300 is delivered 700 ms later, while one
        // answered at t+1500 is delivered at once.
        if (System.currentTimeMillis() - mRefreshTime > MSG_DEFAULT_TIME) {
            // 刷新动画直接结束
            mHandler.sendEmptyMessage(what);
        } else {
            // 刷新动画播放1秒
            mHandler.sendEmptyMessageDelayed(what, MSG_DEFAULT_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    /**************************************** 监听器 ****************************************/

    @Override
    public void onClick(View v) {
        // The two privacy paths differ: hiding from the enable layout happens straight away, while
        // unhiding from the disable layout goes through the dialog.
        if (v == ivBack) {
            finish();
        } else if (v == ivChat) {
            ActivityIM.redirectToActivity(mActivity, mUserId);
        } else if (v == layPrivateEnable) {
            // 切换显示隐藏日记状态
            mIsMineLocked = !mIsMineLocked;
            // The preference changes before the server call and is not reverted if that call
            // fails.
            SPUtils.getInstance().putBoolean(SP_DIARY_LOCKED, mIsMineLocked);
            sendDiaryLockedFlagToServer();
            refreshPageStatus();
        } else if (v == layPrivateDisable) {
            showPrivateDisableDialog();
        } else if (v == tvDialogPrivateDisable) {
            // The dialog's cancel option only closes it and leaves the flag unchanged.
            dialogPrivateEnable.dismiss();
        } else if (v == TvDialogPrivateEnable) {
            // The confirm option flips the flag, which is hidden at this point, back to shown.
            dialogPrivateEnable.dismiss();
            mIsMineLocked = !mIsMineLocked;
            SPUtils.getInstance().putBoolean(SP_DIARY_LOCKED, mIsMineLocked);
            sendDiaryLockedFlagToServer();
            refreshPageStatus();
        }
    }

    /**
     * 显示隐藏日记的Dialog
     */
    private void showPrivateDisableDialog() {
        // The dialog is built once and reused, so its listeners are attached only once.
        if (dialogPrivateEnable == null) {
            dialogPrivateEnable = new Dialog(mActivity, R.style.CustomDialog);
            View dialogView = View.inflate(mActivity, R.layout.dialog_diary_private, null);
            tvDialogPrivateDisable = dialogView.findViewById(R.id.tv_diary_private_dialog_disable);
            TvDialogPrivateEnable = dialogView.findViewById(R.id.tv_diary_private_dialog_enable);
            tvDialogPrivateDisable.setOnClickListener(this);
            TvDialogPrivateEnable.setOnClickListener(this);
            dialogPrivateEnable.setContentView(dialogView);
        }
        dialogPrivateEnable.show();
    }

    /**
     * 上传隐藏或显示日记标识
     */
    private void sendDiaryLockedFlagToServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Sends 1 for hidden and 0 for shown, the same encoding getDataFromServer reads from
        // "locked".
        params.put("locked", String.valueOf(mIsMineLocked ? 1 : 0));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/user/diarys/set-setting", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The fade is recalculated only while the header or the first entry is the top visible
        // row.
        if (firstVisibleItem < 2) changeTitleAlpha();
    }

    /**
     * 改变标题的透明度
     */
    private void changeTitleAlpha() {
        // The adapter's second view is null until it exists, and the title is left alone until
        // then.
        if (mAdapter == null || mAdapter.getSecondView() == null) return;
        int[] location = new int[2];
        mAdapter.getSecondView().getLocationOnScreen(location);
        // 为了防止在刚打开页面时，透明度就变化了(在header没有移出屏幕时，方法getLocationOnScreen就会返回0)
        if (mSecondViewPosition == 0 && location[1] != 0) mSecondViewPosition = location[1];
        // For example, a baseline of 600 with the view now at 560 and a title height of 100 gives
        // 0.4, so the title is shown. Below 0.2 it is hidden.
        float alpha = (mSecondViewPosition - location[1]) / getResources().getDimensionPixelSize(R.dimen.title_height);
        if (alpha < 0.2f) {
            layTitle.showTitleAnim(false, true, false);
        } else {
            layTitle.showTitleAnim(true, true, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
        // Position 0 is the header, and only the owner may delete. The method returns false on
        // every path.
        if (position == 0 || mUserId != mCurrentUserId) return false;
        // Converts the list position to an adapter index. With one header, position 3 becomes 2.
        final int realPosition = position - lvDiary.getHeaderViewsCount();
        DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_diary_delete_dialog_title),
                getString(R.string.txt_diary_delete_dialog_content), new DialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
                deleteDiaryFromServer(realPosition);
            }

            @Override
            public void onCancel() {

            }
        }).show();
        return false;
    }

    /**
     * 请求服务器执行删除日记的操作
     *
     * @param realPosition Adapter中的位置
     */
    private void deleteDiaryFromServer(final int realPosition) {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The entry's id is read now, before the request, from the adapter item at that index.
        params.put("id", String.valueOf(mAdapter.getItem(realPosition).id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/user/diarys/remove-diary", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The wait dialog closes before parsing, so a parse error cannot leave it
                    // open.
                    dialogWait.dismiss();
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        mAdapter.removeItem(realPosition);
                        // Decremented locally rather than re-fetched, keeping the header count in
                        // step with the removal.
                        mDiaryCount--;
                        tvDiaryCount.setText(getString(R.string.txt_diary_total, String.valueOf(mDiaryCount)));
                        refreshPageStatus();
                        // An index below 20 falls within the cached first page, so the cache is
                        // set to empty and the next open skips it.
                        if (realPosition < MSG_DEFAULT_LOAD_COUNT) {
                            DBCacheUtils.saveData(DB_CACHE_KEY + mCurrentUserId, "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onLoadMore() {
        // isLoadMore makes the request start at the adapter's current count and append its result.
        getDataFromServer(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Switches the footer to loading unless it is already loading. No request is sent from
        // here.
        if (status != FooterListView.FooterStatus.LOADING) {
            lvDiary.setFooterLoading();
        }
    }

    @Override
    public void onRefresh() {
        // Records when the pull started, so sendMsgDelay can keep the spinner up for at least 1000
        // ms.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(false);
    }
}
