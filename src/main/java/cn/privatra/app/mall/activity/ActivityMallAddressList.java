/*
 * Shows the signed-in user's shipping addresses in one of two modes: Edit, which adds a swipe and
 * long-press delete path, and CheckOut, which returns the tapped address to the caller as the
 * activity result. onCreate builds the list and fills it first from a per-user database cache,
 * then every onResume reloads it from the server and saves a successful raw reply back to that
 * cache. Cache and network callbacks set mItems or report failure and hand a message code to
 * mHandler, which updates the adapter, refresh spinner and empty or error panels. Deleting runs as
 * a chain: showDeleteDialog stores the position in mDeletePosition, the confirm button sends the
 * remove request, and the handler drops that item from mItems.
 */
package cn.privatra.app.mall.activity;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.adapter.AdapterMallAddressList;
import cn.privatra.app.mall.model.ItemAddress;
import cn.privatra.app.mall.view.MallTitleView;
import cn.privatra.app.mall.widget.swipemenulistview.SwipeMenu;
import cn.privatra.app.mall.widget.swipemenulistview.SwipeMenuCreator;
import cn.privatra.app.mall.widget.swipemenulistview.SwipeMenuItem;
import cn.privatra.app.mall.widget.swipemenulistview.SwipeMenuListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 地址管理
 * <p/>
 */
public class ActivityMallAddressList extends BaseActivity
        implements View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    /**
     * Extra keys for the mode, the id of the address already chosen (handed to the adapter), and
     * the key under which the picked ItemAddress is returned in CheckOut mode.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_CHOSEN_ID = "intent_chosen_id";
    private static final String INTENT_ITEM = "intent_item";

    /**
     * Message codes for mHandler; cache, load and delete results all reach the views through these
     * codes.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_DELETE_ITEM = 1005;
    private static final int MSG_DELETE_FAIL = 1006;

    /**
     * Chooses behaviour in bindData and onItemClick: only Edit installs the swipe delete menu and
     * long press, and only CheckOut finishes with a result when a row is tapped.
     */
    public enum Type {
        CheckOut,
        Edit
    }

    /**
     * Opens the list in Edit mode; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. No
     * chosen id is passed, so the adapter receives -1.
     */
    public static void redirectToActivityEdit(Context context) {
        Intent intent = new Intent(context, ActivityMallAddressList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TYPE, Type.Edit);
        context.startActivity(intent);
    }

    /**
     * Opens the list in CheckOut mode for a result; on a row tap the caller gets RESULT_OK with
     * the ItemAddress stored under INTENT_ITEM.
     */
    public static void redirectToActivityCheckout(Activity activity, int chosenId, int requestCode) {
        Intent intent = new Intent(activity, ActivityMallAddressList.class);
        intent.putExtra(INTENT_TYPE, Type.CheckOut);
        intent.putExtra(INTENT_CHOSEN_ID, chosenId);
        activity.startActivityForResult(intent, requestCode);
    }

    private View layBack, layEmpty, layError;
    private TextView tvTitle, tvAddAddress;
    private SwipeRefreshLayout swipeAddress;
    private SwipeMenuListView lvAddress;

    private Activity mActivity;
    private RequestQueue mQueue;
    private List<ItemAddress> mItems;
    private AdapterMallAddressList mAdapter;
    private Type mType;
    /**
     * Time a refresh started, read by sendHandlerMSGWithDelay to keep the spinner up for at least
     * 1500 ms. It stays 0 until the user pulls or taps the error panel, so the cache load and the
     * onResume load post their results at once.
     */
    private long mRefreshStartTime;
    /**
     * Data-list index of the address awaiting deletion, written by showDeleteDialog and read by
     * both the remove request and the MSG_DELETE_ITEM case.
     */
    private int mDeletePosition;

    private Dialog dialogDelete, dialogWait;
    /**
     * Key prefix; the current user id is appended so each account keeps its own cached list.
     */
    private final String DB_CACHE_MALL_ADDRESS_LIST = "db_cache_mall_address_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_address_list);
        // Order matters: initView needs mAdapter from initVariable, listeners need the views, and
        // bindData reads mType.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so an address created from the add button shows up on return to
        // this screen.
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
        mAdapter = new AdapterMallAddressList(mActivity, getIntent().getIntExtra(INTENT_CHOSEN_ID, -1));
        mItems = new ArrayList<>();
        // If the extra is missing mType is null, and bindData then takes the CheckOut title and
        // installs no delete menu.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
    }

    private void initView() {
        MallTitleView layTitle = (MallTitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvTitle = layTitle.getTitleTextView();

        swipeAddress = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_address_list);
        swipeAddress.setColorSchemeResources(R.color.mall_base_red);
        layEmpty = findViewById(R.id.lay_mall_address_empty);
        layError = findViewById(R.id.lay_mall_network_error);
        lvAddress = (SwipeMenuListView) findViewById(R.id.lv_mall_address);
        tvAddAddress = (TextView) findViewById(R.id.tv_mall_address_add);

        // One header view sits above the addresses, so list positions must subtract
        // getHeaderViewsCount() before indexing the adapter.
        View view = View.inflate(mActivity, R.layout.view_mall_address_top, null);
        lvAddress.addHeaderView(view);
        lvAddress.setAdapter(mAdapter);
    }

    /**
     * Called only in Edit mode. Each row gets one 73 dp delete item, and pull-to-refresh is
     * switched off while a row swipes so the two gestures don't compete.
     */
    private void initMenuListView() {
        lvAddress.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity);
                deleteItem.setBackground(R.drawable.selector_mall_cart_item_delete);
                deleteItem.setWidth(ScreenUtils.dip2px(mActivity, 73));
                deleteItem.setIcon(R.drawable.ic_mall_cart_item_delete);
                menu.addMenuItem(deleteItem);
            }
        });
        lvAddress.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                swipeAddress.setEnabled(false);
            }

            @Override
            public void onSwipeEnd(int position) {
                swipeAddress.setEnabled(true);
            }

            @Override
            public void onSwiping(int position, int offset) {
                AdapterMallAddressList.Holder holder = mAdapter.getHolder(position);
                if (holder == null) return;
                // Fades the edit icon as the menu opens: alpha = 1 - offset / 73 dp, so an offset
                // of half the menu width gives 0.5 and a fully open menu gives 0.
                float alpha = 1 - (offset / (float) ScreenUtils.dip2px(mActivity, 73));
                holder.ivEdit.setAlpha(alpha);
            }
        });
        // Long-press delete is wired only here, so CheckOut mode has no delete path.
        lvAddress.setOnItemLongClickListener(this);
        lvAddress.setOnMenuItemClickListener(this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeAddress.setOnRefreshListener(this);
        lvAddress.setOnItemClickListener(this);
        lvAddress.setOnScrollListener(this);
        layError.setOnClickListener(this);
        tvAddAddress.setOnClickListener(this);
    }

    private void bindData() {
        if (mType == Type.Edit) {
            initMenuListView();
            tvTitle.setText(R.string.txt_mall_address_list_title_edit);
        } else {
            tvTitle.setText(R.string.txt_mall_address_list_title_checkout);
        }
        // Shows cached data straight away; the server load started by onResume then replaces it.
        getDataFromCache();
    }

    /**
     * On success either the empty panel or the list is shown, by the size of mItems. On failure
     * the error panel replaces everything only when nothing is loaded; with items already on
     * screen they stay and a toast appears instead.
     */
    private void checkStatus(boolean isSuccess) {
        if (isSuccess) {
            layError.setVisibility(View.GONE);
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                lvAddress.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                lvAddress.setVisibility(View.VISIBLE);
            }
        } else {
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.GONE);
                lvAddress.setVisibility(View.GONE);
                layError.setVisibility(View.VISIBLE);
            } else {
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        }
    }

    private void getDataFromCache() {
        // Reads the cached raw server reply for this user and parses it by the same rules as a
        // live reply; an empty entry, a parse error or a non-zero cn is dropped without showing
        // the error panel.
        DBCacheUtils.getData(DB_CACHE_MALL_ADDRESS_LIST + SPUtils.getInstance().getCurrentUserId(), new GetDbData() {
            @Override
            public void getData(String dbData) {
                if (dbData != null && !dbData.isEmpty()) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(dbData);
                        if (response.cn == 0) {
                            mItems = ItemAddress.parseList(response.data);
                            sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS: {
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeAddress.setRefreshing(false);
                    checkStatus(true);
                }
                break;

                case MSG_GET_DATA_FAIL: {
                    swipeAddress.setRefreshing(false);
                    checkStatus(false);
                }
                break;

                case MSG_DELETE_ITEM: {
                    ToastUtils.show(R.string.toast_mall_address_item_delete_success);
                    // Removes by the index saved when the dialog opened, then refreshes the
                    // adapter and empty state, so deleting the last address shows the empty panel.
                    mItems.remove(mDeletePosition);
                    mAdapter.notifyDataSetChanged(mItems);
                    dialogWait.dismiss();
                    checkStatus(true);
                }
                break;

                case MSG_DELETE_FAIL: {
                    ToastUtils.show(R.string.toast_mall_address_item_delete_fail);
                    dialogWait.dismiss();
                }
                break;
            }
        }
    };

    private void getDataFromServer() {
        // Posts with no params; on cn == 0 the parsed list is shown and the reply cached. A parse
        // exception, a non-zero cn or a network error all end in MSG_GET_DATA_FAIL.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/address/getList", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        mItems = ItemAddress.parseList(responseBase.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        // The raw reply string is cached rather than the parsed list, so
                        // getDataFromCache can parse it the same way.
                        DBCacheUtils.saveData(DB_CACHE_MALL_ADDRESS_LIST + SPUtils.getInstance().getCurrentUserId(), response);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });
    }

    private void showDeleteDialog(int position) {
        mDeletePosition = position;
        // Built once and reused; the confirm handler reads mDeletePosition only when clicked, so
        // it deletes whichever position was chosen last.
        if (dialogDelete == null) {
            dialogDelete = DialogUtils.createConfirmDialogWithTitle(mActivity,
                    getString(R.string.txt_mall_address_item_delete_title),
                    getString(R.string.txt_mall_address_item_delete_content),
                    new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            deleteAddressFromServer();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
        dialogDelete.show();
    }

    /**
     * The wait dialog stays until MSG_DELETE_ITEM or MSG_DELETE_FAIL dismisses it, and the item
     * leaves mItems only after the server replies with cn == 0.
     */
    private void deleteAddressFromServer() {
        if (dialogWait == null) dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("addressId", "" + mItems.get(mDeletePosition).id);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/address/remove", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        sendHandlerMSGWithDelay(MSG_DELETE_ITEM);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_DELETE_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors are posted at once, without the refresh delay.
                mHandler.sendEmptyMessage(MSG_DELETE_FAIL);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the header; the third address arrives as position 3 and maps to index 2.
        int realPosition = position - lvAddress.getHeaderViewsCount();
        if (realPosition < 0) return;
        // In Edit mode a tap on a row does nothing.
        if (mType == Type.CheckOut) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_ITEM, mAdapter.getItem(realPosition));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Recording the start time makes the result wait until 1500 ms have passed since the pull.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        } else if (view == tvAddAddress) {
            ActivityMallAddressDetail.redirectToActivityCreate(mActivity);
        } else if (view == layError) {
            // Tapping the error panel retries like a pull, showing the spinner for the same
            // minimum time.
            swipeAddress.setRefreshing(true);
            mRefreshStartTime = System.currentTimeMillis();
            getDataFromServer();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int realPosition = position - lvAddress.getHeaderViewsCount();
        if (realPosition < 0) return false;
        showDeleteDialog(realPosition);
        return false;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        showDeleteDialog(position);
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    /**
     * Pull-to-refresh is enabled only when the list is at its very top: first visible item 0 and
     * that child missing or at top 0; otherwise a downward drag scrolls the list.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = view.getChildAt(firstVisibleItem);
        if (!(firstVisibleItem == 0 && (firstChild == null || firstChild.getTop() == 0))) {
            swipeAddress.setEnabled(false);
        } else {
            swipeAddress.setEnabled(true);
        }
    }

    /**
     * Makes at least 1500 ms pass since mRefreshStartTime before delivery: a reply 400 ms after a
     * pull is posted with a 1100 ms delay, while one arriving after 2000 ms goes out at once.
     */
    private void sendHandlerMSGWithDelay(int tag) {
        if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
            mHandler.sendEmptyMessage(tag);
        } else {
            mHandler.sendEmptyMessageDelayed(tag, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
