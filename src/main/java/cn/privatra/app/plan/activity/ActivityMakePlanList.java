/*
 * Shows the user's custom plans as a list, first from a locally cached server response and then
 * from the server, with pull-to-refresh, tap-to-expand item menus and long-press deletion. Cache
 * and network callbacks parse the JSON into mItems and then post a message to mHandler, which
 * updates the adapter, empty view, spinner and dialogs. Shared state is mItems, the single
 * expanded row (mExpandedPosition, mIsExpanding), the row chosen for deletion (mDeletePosition)
 * and the spinner start time (mRefreshStartTime). onCreate must run initVariable before initView,
 * because the adapter and queue built there are attached to the views.
 */
package cn.privatra.app.plan.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.adapter.AdapterMakePlanList;
import cn.privatra.app.plan.model.ItemMakePlan;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMakePlanList extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Passed to ActivityMakePlan when creating a plan; onActivityResult does not check it, so any
     * RESULT_OK result reloads the list.
     */
    public final static int REQUEST_CODE_EDIT_PLAN = 3001;

    /**
     * Message codes handled by mHandler.
     */
    private final static int MSG_GET_DATA_SUCCESS = 1001;
    private final static int MSG_GET_DATA_FAIL = 1002;
    private final static int MSG_SHOW_SWIPE = 1003;
    private final static int MSG_REFRESH_LIST = 1004;
    private final static int MSG_DELETE_ITEM = 1005;

    /**
     * Cache key under which the raw response of the last successful list fetch is stored and later
     * re-parsed in the same format.
     */
    private final String DB_CACHE_KEY = "db_cache_key_make_plan_list3f3";

    private Activity mActivity;

    private View layTitleBack;
    private View layTitleAdd;

    private View layEmpty;
    private View tvEmpty;
    private SwipeRefreshLayout swipeMakePlan;
    private SwipeFreeListView lvMakePlan;

    private RequestQueue mQueue;
    private AdapterMakePlanList mAdapter;
    private List<ItemMakePlan> mItems;

    /**
     * -1 means no row is expanded; otherwise it is the adapter index of the one open row.
     */
    private int mExpandedPosition = -1;
    /**
     * True while a menu animation runs, so taps during the 150 ms animation are ignored.
     */
    private boolean mIsExpanding = false;

    /**
     * Set on long-press and read later by deletePlanFromServer and by the MSG_DELETE_ITEM handler.
     */
    private int mDeletePosition; // 待删除的项索引

    /**
     * Updated only when MSG_SHOW_SWIPE is handled; while it stays 0, the elapsed time exceeds 1500
     * ms and results are posted at once.
     */
    private long mRefreshStartTime;
    private Dialog dialogDelete;
    private Dialog dialogWait;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMakePlanList.class);
        // FLAG_ACTIVITY_NEW_TASK allows starting from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            getDataFromServer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_plan_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared queue, which the adapter also uses, before the activity is destroyed.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        // One queue is shared by list loading, deletion and the adapter.
        mQueue = Volley.newRequestQueue(mActivity);
        mItems = new ArrayList<>();
        mAdapter = new AdapterMakePlanList(mActivity, mQueue, mItems);
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        layTitleBack = titleView.getBackButton();
        int padding = ScreenUtils.dip2px(mActivity, 8);
        layTitleAdd = titleView.addImageButton(false, R.drawable.selector_plan_title_add, padding);

        swipeMakePlan = (SwipeRefreshLayout) findViewById(R.id.swipe_make_plan_list);
        swipeMakePlan.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvMakePlan = (SwipeFreeListView) findViewById(R.id.lv_make_plan_list);
        lvMakePlan.setSwipeRefreshLayout(swipeMakePlan);
        lvMakePlan.setAdapter(mAdapter);
        layEmpty = findViewById(R.id.lay_make_plan_list_empty);
        View ivEmpty = findViewById(R.id.iv_make_plan_empty);
        tvEmpty = findViewById(R.id.tv_make_plan_list_empty);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivEmpty.getLayoutParams();
        // The empty-state image is a square 60% of the screen width, e.g. 648 px on a 1080 px
        // screen; the multiplications by 1.0 leave the value unchanged, so the text below gets the
        // same width.
        int emptyImageWidth = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.6);
        emptyImageWidth = (int) (emptyImageWidth * 1.0);
        layoutParams.height = emptyImageWidth;
        layoutParams.width = emptyImageWidth;

        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) tvEmpty.getLayoutParams();
        emptyImageWidth = (int) (layoutParams.height * 1.0);
        layoutParams1.width = emptyImageWidth;
    }

    private void initListener() {
        layTitleBack.setOnClickListener(this);
        layTitleAdd.setOnClickListener(this);
        tvEmpty.setOnClickListener(this);

        swipeMakePlan.setOnRefreshListener(this);
        lvMakePlan.setOnItemClickListener(this);
        lvMakePlan.setOnItemLongClickListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    /**
     * Collapses any expanded row and shows the empty layout only when the list has zero items.
     */
    private void refreshList() {
        mExpandedPosition = -1;
        // Passes the current list because parsing reassigns mItems instead of filling the list
        // given to the adapter in initVariable.
        mAdapter.notifyDataSetChanged(mItems);
        layEmpty.setVisibility(mItems.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY, new GetDbData() {
            @Override
            public void getData(String data) {
                // A null or empty cache skips parsing; a JSON error is only logged, and in every
                // case the server fetch below still runs.
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(data);
                        mItems = ItemMakePlan.parseList(response.data);
                        // The view update is posted to mHandler rather than done inside the
                        // callback.
                        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                getDataFromServer();
            }
        });
    }

    private void getDataFromServer() {
        // The spinner is forced on only when nothing is shown yet, for example on a first launch
        // with no cache; cached items make this check false.
        if (mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }

        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        // Always requests the first 100 entries; there is no paging.
        map.put("start", "0");
        map.put("limit", "100");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/customplan/get-list", map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponse = ItemResponseBase.parse(response);
                    // A cn of 0 means success: only then is the list replaced and the raw response
                    // cached. Any other value, a parse error or a network error leaves the current
                    // items in place.
                    if (itemResponse.cn == 0) {
                        mItems = ItemMakePlan.parseList(itemResponse.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        DBCacheUtils.saveData(DB_CACHE_KEY, response);
                    } else {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * Created on the thread that constructs the activity, so all view changes queued by callbacks
     * run there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipeMakePlan.setRefreshing(false);
                    refreshList();
                    break;
                case MSG_GET_DATA_FAIL:
                    // On failure the existing items stay, so the empty layout appears only if
                    // nothing was loaded before.
                    layEmpty.setVisibility(mItems.size() > 0 ? View.GONE : View.VISIBLE);
                    swipeMakePlan.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_SHOW_SWIPE:
                    swipeMakePlan.setRefreshing(true);
                    // Start time used by sendHandlerMSGWithDelay to keep the spinner visible long
                    // enough.
                    mRefreshStartTime = System.currentTimeMillis();
                    break;
                case MSG_REFRESH_LIST:
                    refreshList();
                    break;
                case MSG_DELETE_ITEM:
                    // Removes the row chosen on long-press only after the server confirmed the
                    // deletion.
                    mItems.remove(mDeletePosition);
                    refreshList();
                    dialogWait.dismiss();
                    break;
            }
        }
    };

    /**
     * Animates one row between closed and open over 150 ms: the menu height goes from 0 to 46 dp,
     * the mask alpha from 0.2 to 0.4, and the title, time, difficulty and QR-code views fade from
     * 1 to 0 (closing runs the same path in reverse).
     */
    private void changeItemMenuStatus(final View view, boolean open) {
        final View layMask = view.findViewById(R.id.lay_item_make_plan_mask);
        final View layMenu = view.findViewById(R.id.lay_item_make_plan_menu);
        final View tvTitle = view.findViewById(R.id.tv_item_make_plan);
        final View tvTime = view.findViewById(R.id.tv_item_make_plan_time);
        final View ivDifficulty = view.findViewById(R.id.iv_item_make_plan_difficulty);
        final View ivQRCode = view.findViewById(R.id.iv_item_make_plan_qr_code);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layMenu.getLayoutParams();
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(150);
        if (open) {
            valueAnimator.setFloatValues(0, 1);
        } else {
            valueAnimator.setFloatValues(1, 0);
        }

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // onItemClick already sets this flag before calling here; the end listener is what
                // clears it again.
                mIsExpanding = true;
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsExpanding = false;
                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Height scales with the animated value, e.g. if dip2px gives 138 px for 46 dp, a
                // value of 0.5 sets 69 px.
                lp.height = (int) (ScreenUtils.dip2px(mActivity, 46) * value);
                layMask.setAlpha(value * 0.2f + 0.2f);
                tvTitle.setAlpha(1 - value);
                tvTime.setAlpha(1 - value);
                ivDifficulty.setAlpha(1 - value);
                ivQRCode.setAlpha(1 - value);

                // Re-applying the params is what makes the height change take effect each frame.
                layMenu.setLayoutParams(lp);
            }
        });
        valueAnimator.start();
    }

    @Override
    public void onClick(View v) {
        if (v == layTitleBack) {
            finish();
        } else if (v == layTitleAdd || v == tvEmpty) {
            ActivityMakePlan.redirectToActivityCreate(this, REQUEST_CODE_EDIT_PLAN);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts a list position into an adapter index, e.g. with one header a click at position
        // 3 is item 2.
        position = position - lvMakePlan.getHeaderViewsCount();
        // Clicks past the adapter's items and clicks during a running animation are ignored.
        if (position >= mAdapter.getCount() || mIsExpanding) return;
        mIsExpanding = true;

        if (position == mExpandedPosition) { // Closing menu
            changeItemMenuStatus(view, false);
            mExpandedPosition = -1;
            // The item's isExpanded flag is kept in step with mExpandedPosition.
            mAdapter.getItem(position).isExpanded = false;
        } else {
            if (mExpandedPosition != -1) { // One expanded item at most.
                // Only when the expanded item is visible
                int firstVisiblePosition = lvMakePlan.getFirstVisiblePosition();
                if (firstVisiblePosition <= mExpandedPosition && mExpandedPosition <= lvMakePlan.getLastVisiblePosition()) {
                    // Child views are indexed from the first visible row, e.g. expanded index 7
                    // with first visible 5 is child 2. If the row is off screen, only its model
                    // flag is cleared below.
                    changeItemMenuStatus(lvMakePlan.getChildAt(mExpandedPosition - firstVisiblePosition), false);
                }
                mAdapter.getItem(mExpandedPosition).isExpanded = false;
            }
            changeItemMenuStatus(view, true);
            mExpandedPosition = position;
            mAdapter.getItem(position).isExpanded = true;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        showDeleteDialog(position);
        return true;
    }

    private void showDeleteDialog(int position) {
        // The dialog is built once and reused; its confirm handler reads mDeletePosition when
        // confirmed, so it deletes the most recently long-pressed row.
        mDeletePosition = position;
        if (dialogDelete == null) {
            dialogDelete = DialogUtils.createConfirmDialogWithTitle(mActivity,
                    getString(R.string.txt_make_plan_item_delete_title),
                    getString(R.string.txt_make_plan_item_delete_content),
                    new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            deletePlanFromServer();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }

        dialogDelete.show();
    }

    private void deletePlanFromServer() {
        // The wait dialog is created lazily once and shown for each delete request.
        if (dialogWait == null) {
            dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        }

        dialogWait.show();
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        // Sends the id of the item at the stored index as a string parameter.
        map.put("id", mItems.get(mDeletePosition).id + "");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/customplan/remove", map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponse = ItemResponseBase.parse(response);
                    if (itemResponse.cn == 0) {
                        // On success the list removal and the wait-dialog dismissal happen
                        // together in mHandler.
                        mHandler.sendEmptyMessage(MSG_DELETE_ITEM);
                    } else {
                        // On a non-zero cn the wait dialog is closed and the message is shown.
                        dialogWait.dismiss();
                        ToastUtils.show(itemResponse.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogWait.dismiss();
                    // On a parse error the item stays in the list and a generic failure toast is
                    // shown.
                    ToastUtils.show(R.string.toast_make_plan_delete_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                dialogWait.dismiss();
                // On a network error the item is likewise kept and the same failure toast is
                // shown.
                ToastUtils.show(R.string.toast_make_plan_delete_fail);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh; the layout shows its own spinner, and MSG_SHOW_SWIPE is sent only if
        // the list is empty.
        getDataFromServer();
    }

    /**
     * Posts msg so the spinner stays visible at least 1500 ms after MSG_SHOW_SWIPE: a response
     * after 600 ms is delayed about 900 ms, and one after 2000 ms is posted immediately.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        long executeTime = System.currentTimeMillis() - mRefreshStartTime;
        // Keep the refresh indicator visible for at least 1500 ms
        if (executeTime > 1500) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
