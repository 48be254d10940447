/*
 * A student list panel with a search box, pull-to-refresh, paged load-more, and a long press that
 * can start a drag. init stores the collaborators and must be called before use; it inflates the
 * layout, wires the listeners and shows cached data, and also requests the first page from the
 * server when position is 1. Every load goes through getDataFromServer, whose Volley callbacks
 * store the parsed page in mItems and post a message, and the Handler then applies that page to
 * the adapter. sendHandlerMSGWithDelay holds each result until 1500 ms after the last refresh
 * start, so the refresh spinner stays visible for at least that long.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.order.adapter.AdapterScheduleDayStudentList;
import cn.privatra.app.order.model.ItemScheduleVipUser;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ViewScheduleDayStudentSearch extends LinearLayout
		implements View.OnClickListener, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener {
	/**
	 * Page size: it matches the "limit" sent with each request and is passed to the list as its
	 * load count.
	 */
	private static final int MSG_DEFAULT_LOAD_COUNT = 30;
	/**
	 * Cache key; only an unfiltered first page is ever stored under it.
	 */
	private static final String DB_CACHE_STUDENT = "schedule_key_cache_student";

	private Context mContext;
	private RequestQueue mQueue;
	private AdapterScheduleDayStudentList mAdapter;
	private List<ItemScheduleVipUser> mItems;
	private CallBack mCallBack;
	private View.OnTouchListener mOnTouchListener;
	/**
	 * Only position 1 fetches from the server during init.
	 */
	private int mPosition;
	private String mKey;
	/**
	 * Start time of the latest pull refresh or footer retry; it stays 0 until then, so earlier
	 * results are posted without delay.
	 */
	private long mRefreshStartTime;
	private EditText etSearch;
	private View ivSearchSearch, ivSearchCancel, laySearchEmpty;
	private SwipeRefreshLayout swipeStudent;
	private FooterListView lvStudent;

	// 接口
	public interface CallBack {
		boolean onStudentLongClick(ItemScheduleVipUser student, View view);
	}

	/* 初始化变量 start */
	public ViewScheduleDayStudentSearch(Context context) {
		super(context);
	}
	public ViewScheduleDayStudentSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ViewScheduleDayStudentSearch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The order matters: initView looks up the views that initListener and bindData then use.
	 */
	public void init(RequestQueue queue, CallBack callBack, View.OnTouchListener onTouchListener, int position) {
		mContext = getContext();
		mQueue = queue;
		mCallBack = callBack;
		mOnTouchListener = onTouchListener;
		mPosition = position;
		mAdapter = new AdapterScheduleDayStudentList(mContext);
		mItems = new ArrayList<>();
		initView();
		initListener();
		bindData();
	}

	@SuppressLint("InflateParams")
	private void initView() {
		// The layout is inflated with no parent, so the match-parent size is passed explicitly
		// when it is added.
		addView(LayoutInflater.from(mContext).inflate(R.layout.view_schedule_day_student_list, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		etSearch = (EditText) findViewById(R.id.et_schedule_day_student_search);
		ivSearchSearch = findViewById(R.id.iv_schedule_day_student_search);
		ivSearchCancel = findViewById(R.id.iv_schedule_day_student_search_cancel);
		laySearchEmpty = findViewById(R.id.lay_schedule_day_student_search_empty);
		swipeStudent = (SwipeRefreshLayout) findViewById(R.id.swipe_schedule_day_student);
		swipeStudent.setColorSchemeColors(Constant.BASE_COLOR_1);
		lvStudent = (FooterListView) findViewById(R.id.lv_schedule_day_student);
		lvStudent.initVariable(MSG_DEFAULT_LOAD_COUNT, 5, this, swipeStudent);
		lvStudent.setAdapter(mAdapter);
	}

	private void initListener() {
		etSearch.addTextChangedListener(new OnSearchKeyChangeWatcher());
		swipeStudent.setOnRefreshListener(this);
		laySearchEmpty.setOnClickListener(this);
		ivSearchCancel.setOnClickListener(this);
		lvStudent.setOnItemLongClickListener(this);
		lvStudent.setOnTouchListener(mOnTouchListener);
	}

	private void bindData() {
		getDataFromCache();
		if (mPosition == 1) {
			getDataFromServer(false);
		}
	}
	/* 初始化变量 end */
	private void getDataFromCache() {
		// 从缓存中获取数据
		DBCacheUtils.getData(DB_CACHE_STUDENT, new GetDbData() {
			@Override
			public void getData(String data) {
				if (TextUtils.isEmpty(data)) {
					return;
				}
				try {
					ItemResponseBase responseBase = ItemResponseBase.parse(data);
					// cn 0 is treated as success; any other code, or a parse exception (which is
					// logged), leaves the list unchanged.
					if (responseBase.cn == 0) {
						mItems = ItemScheduleVipUser.parseList(responseBase.data, false);
						sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void getDataFromServer(final boolean isLoadMore) {//  就是请求网络
		final String VOLLEY_TAG_LOADING = "loading_students";
		// Cancelling by tag drops any student request still in flight, so fast typing or
		// refreshing only gets callbacks for the newest request.
		mQueue.cancelAll(VOLLEY_TAG_LOADING);
		if (!isLoadMore) {
			// The spinner is shown only for a first-page load; load-more relies on the list footer
			// instead.
			swipeStudent.setRefreshing(true);
		}
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		//  添加查询条件
		if (!TextUtils.isEmpty(mKey)) {
			params.put("realname", mKey);
		}
		//  添加分页起始位置
		if (!isLoadMore) {
			params.put("start", "0");
		} else {
			// For example, with 30 rows already shown the next page is requested with start "30".
			params.put("start", "" + mAdapter.getCount()); //  这是添加了一个参数  当前的数据数量,即下次请求开始的条目
		}
		params.put("limit", "30");
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/get-coach-vip-user-list", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase responseBase = ItemResponseBase.parse(response);
					if (responseBase.cn == 0) {
						// mItems holds only the page just received; the handler decides whether it
						// replaces the list or is appended to it.
						mItems = ItemScheduleVipUser.parseList(responseBase.data, false);
						if (!isLoadMore) {
							sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
							// Only unfiltered results are cached, so a search never overwrites the
							// cached full list.
							if (TextUtils.isEmpty(mKey)) {
								// 无搜索条件时写入缓存
								DBCacheUtils.saveData(DB_CACHE_STUDENT, response);
							}
						} else {
							sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
						}
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached when cn is not 0 or the JSON fails to parse, and reports the same
				// failure as a network error.
				if (!isLoadMore) {
					sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
				} else {
					sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
				}
			}

			@Override
			public void onError(VolleyError volleyError) {
				if (!isLoadMore) {
					sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
				} else {
					sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
				}
			}
		}, VOLLEY_TAG_LOADING);
	}


	/* 实现接口 start */
	@Override
	public void onClick(View v) {
		// Clearing the text fires afterTextChanged, which resets mKey and reloads the unfiltered
		// list.
		if (v == ivSearchCancel) {
			etSearch.setText("");
			laySearchEmpty.setVisibility(View.VISIBLE);
			ivSearchSearch.setVisibility(View.GONE);
			etSearch.setVisibility(View.GONE);
			ScreenUtils.closeSoftInput(etSearch, mContext);
		} else if (v == laySearchEmpty) {
			laySearchEmpty.setVisibility(View.GONE);
			ivSearchSearch.setVisibility(View.VISIBLE);
			etSearch.setVisibility(VISIBLE);
			// Focus and the soft keyboard are requested 100 ms after the input is made visible.
			etSearch.postDelayed(new Runnable() {
				@Override
				public void run() {
					etSearch.requestFocus();
					ScreenUtils.openSoftInput(etSearch, mContext);
				}
			}, 100);
		}
	}
	@Override
	public void onRefresh() {
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromServer(false);
	}
	@Override
	public void onLoadMore() {
		getDataFromServer(true);
	}
	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		if (status == FooterListView.FooterStatus.ERROR) {
			// Resets the delay timer so a retried load also shows its loading state for at least
			// 1500 ms.
			mRefreshStartTime = System.currentTimeMillis();
			lvStudent.setFooterLoading();
		}
	}


	//  长按子项就开始拖拽
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ItemScheduleVipUser item = mAdapter.getItem(position);
		// The callback decides whether a drag starts; if it does, the adapter marks the row and
		// the long press is reported as consumed.
		boolean isSetDragging = mCallBack.onStudentLongClick(item, view);
		if (isSetDragging) {
			mAdapter.setDraggingItemPosition(position);
		}
		return isSetDragging;
	}
	/* 实现接口 end */

	/* 提供调用支持 start */
	public void finishDragging() {
		// Turns pull-to-refresh back on and clears the adapter's dragging mark.
		swipeStudent.setEnabled(true);
		mAdapter.finishDragging();
	}
	/* 提供调用支持 end */

	/* 内部支持 start */
	private class OnSearchKeyChangeWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			mKey = s.toString();
			// The cancel icon is visible only while the search text is not empty.
			if (mKey.length() == 0) {
				ivSearchCancel.setVisibility(GONE);
			} else {
				ivSearchCancel.setVisibility(VISIBLE);
			}
			// Every edit restarts a first-page load with the new key.
			getDataFromServer(false);
		}
	}
	/* 内部支持 end */

	/* 支持异步刷新 start */
	private final int
			MSG_GET_DATA_SUCCESS = 1001,
			MSG_GET_DATA_FAIL = 1002,
			MSG_GET_MORE_DATA_SUCCESS = 1003,
			MSG_GET_MORE_DATA_FAIL = 1004;
	/**
	 * Success messages push mItems into the adapter, and failure messages update the spinner, the
	 * toast or the footer.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_GET_DATA_SUCCESS:
					swipeStudent.setRefreshing(false);
					// A first-page result replaces the adapter's contents.
					mAdapter.notifyDataSetChanged(mItems);
					break;
				case MSG_GET_DATA_FAIL:
					swipeStudent.setRefreshing(false);
					ToastUtils.show(R.string.toast_schedule_day_student_load_fail);
					break;
				case MSG_GET_MORE_DATA_SUCCESS:
					// A load-more result is appended after the rows already shown.
					mAdapter.notifyDataSetChangedMore(mItems);
					break;
				case MSG_GET_MORE_DATA_FAIL:
					lvStudent.setLoadError();
					break;
			}
		}
	};

	/*设置延迟时间*/
	private void sendHandlerMSGWithDelay(int what) {
		// For example, a refresh started at 0 whose response arrives at 400 ms is posted with a
		// 1100 ms delay, while one arriving at 2000 ms is posted at once.
		if (System.currentTimeMillis() - mRefreshStartTime > 1500) {
			mHandler.sendEmptyMessage(what);
		} else {
			mHandler.sendEmptyMessageDelayed(what,
					1500 - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
	/* 支持异步刷新 end */
}
