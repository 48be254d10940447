/*
 * Dialog for picking a country dialing code. It is created through build(), and callers chain
 * loadCache() and/or loadData() to fill it. The cached response and the network response are
 * parsed the same way. Either path stores the list in mItems and sends a message to mHandler,
 * which passes the list to the adapter and stops the refresh spinner. Picking a row saves the
 * choice through SPUtils, tells the listener and closes the dialog.
 */
package cn.privatra.app.entry.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.entry.adapter.AdapterCountryCodeList;
import cn.privatra.app.entry.model.ItemCountryCode;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DialogCountryCode extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key under which the raw server response is cached. loadCache reads this key and loadData
     * writes it.
     */
    private final String DB_CACHE_KEY = "db_cache_country_code_dvb2";

    private final int MSG_LOAD_DATA_SUCCESS = 2102;
    private final int MSG_LOAD_DATA_FAIL = 2103;

    private Context mContext;

    private ItemCountryCode mCurrentCodeItem;
    private OnCodeClickListener mListener;

    private RequestQueue mQueue;
    private List<ItemCountryCode> mItems;
    private AdapterCountryCodeList mAdapter;

    private View ivClose;

    private SwipeRefreshLayout swipeCode;

    /**
     * mItems is read only when the message is handled, so the adapter gets whatever list was
     * assigned most recently at that moment.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeCode.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeCode.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Private so that instances come from build(). The adapter is created before init() because
     * init() attaches it to the list view.
     */
    private DialogCountryCode(@NonNull Context context, RequestQueue queue, ItemCountryCode currentCode) {
        super(context, R.style.CustomDialog);
        mQueue = queue;
        mContext = context;
        mCurrentCodeItem = currentCode;
        mAdapter = new AdapterCountryCodeList(mContext, mCurrentCodeItem);
        mItems = new ArrayList<>();
        init();
    }

    private void init() {
        View view = View.inflate(mContext, R.layout.dialog_country_code, null);
        ivClose = view.findViewById(R.id.iv_dialog_close);
        swipeCode = (SwipeRefreshLayout) view.findViewById(R.id.swipe_country_code);
        swipeCode.setColorSchemeColors(Constant.BASE_COLOR_1);
        SwipeFreeListView listView = (SwipeFreeListView) view.findViewById(R.id.lv_country_code);
        setContentView(view);

        swipeCode.setOnRefreshListener(this);
        ivClose.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
    }

    public DialogCountryCode setOnItemClickListener(OnCodeClickListener listener) {
        mListener = listener;
        return this;
    }

    public static DialogCountryCode build(Context context, RequestQueue queue, ItemCountryCode code) {
        return new DialogCountryCode(context, queue, code);
    }

    /**
     * Cached text that is empty, has a cn other than 0, or fails to parse leaves the list
     * unchanged and shows no error.
     */
    public DialogCountryCode loadCache() {
        GetDbData callBack = new GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(data);
                        if (response.cn == 0) {
                            mItems = ItemCountryCode.parseList(response.data);
                            mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        DBCacheUtils.getData(DB_CACHE_KEY, callBack);
        return this;
    }

    /**
     * Setting refreshing is posted so it runs from the view's message queue, after the dialog's
     * views are attached. Calling it directly in the constructor chain may not show the spinner.
     */
    public DialogCountryCode loadData() {
        swipeCode.post(new Runnable() {
            @Override
            public void run() {
                swipeCode.setRefreshing(true);
            }
        });
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/get-area-num-list", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase result = ItemResponseBase.parse(response);
                    if (result.cn == 0) {
                        mItems = ItemCountryCode.parseList(result.data);
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                        // The response is cached only after it parsed with cn 0, so loadCache only
                        // ever reads a response that was accepted once before.
                        DBCacheUtils.saveData(DB_CACHE_KEY, response);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when cn is not 0 or parsing threw. Both cases show the same
                // network-error toast as a failed request.
                mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
            }
        });
        return this;
    }

    public DialogCountryCode setCurrentCode(ItemCountryCode code) {
        mCurrentCodeItem = code;
        mAdapter.setCurrentCode(mCurrentCodeItem);
        return this;
    }

    /**
     * The tapped item is persisted before the listener is called, so the listener can rely on
     * SPUtils already holding the new choice.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemCountryCode code = mAdapter.getItem(position);
        SPUtils.getInstance().saveCurrentCountryCode(code);
        if (mListener != null) {
            mListener.onCodeClick(code);
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == ivClose) {
            dismiss();
        }
    }

    /**
     * A pull-to-refresh fetches from the network again. It does not reload the cache.
     */
    @Override
    public void onRefresh() {
        loadData();
    }

    public interface OnCodeClickListener {
        void onCodeClick(ItemCountryCode item);
    }

}
