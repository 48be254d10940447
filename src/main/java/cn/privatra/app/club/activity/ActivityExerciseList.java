/*
 * Lists exercise records in a pull-to-refresh list with a header view and paged loading. At
 * creation the cached JSON for the current user is shown first, and each onResume then fetches the
 * first page from the server. Cache hits and server results reach the adapter only through
 * mHandler messages, and sendHandlerMSGWithDelay holds each message until at least 1.5 s after
 * mRefreshStartTime. mItems holds only the batch parsed most recently, which the adapter either
 * takes as the whole list or appends. Tapping a row opens the detail screen for that record.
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
import android.view.View;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterExerciseList;
import cn.privatra.app.club.model.ItemExerciseData;
import cn.privatra.app.club.view.HeaderExerciseList;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityExerciseList extends BaseActivity implements View.OnClickListener, FooterListView.OnLoadMoreListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private Activity mActivity;
	
	/**
	 * The Volley queue belongs to this activity and is stopped in onDestroy.
	 */
	private RequestQueue mQueue;

	private View ivBack;

	private SwipeRefreshLayout swipeExercise;
	
	private FooterListView lvExercise;
	private HeaderExerciseList layHeader;
	private AdapterExerciseList mAdapter;
	
	/**
	 * This is the latest parsed batch, not the whole list, so after a load-more it holds only the
	 * new page.
	 */
	private List<ItemExerciseData> mItems;
	
	/**
	 * The current user's ID is appended to this key, so each user gets a separate cache entry.
	 */
	private final String DB_CACHE_KEY = "db_cache_exercise_list39";
	
	private final int MSG_GET_DATA_SUCCESS = 1001;
	private final int MSG_GET_DATA_FAIL = 1002;
	private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
	private final int MSG_GET_MORE_DATA_FAIL = 1004;
	private final int MSG_SHOW_SWIPE = 1005;
	
	/**
	 * The page size is sent as the request limit and is also given to the footer list.
	 */
	private int mDefaultLoadCount = 30;
	
	private long mRefreshStartTime;
	
	public static void redirectToActivity(Context mContext) {
		Intent mIntent = new Intent(mContext, ActivityExerciseList.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exercise_list);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume reloads the first page, including the first resume after onCreate, so
		// cached rows are shown and then replaced.
		getDataFromServer(false);
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		
		mQueue = Volley.newRequestQueue(mActivity);
		
		mAdapter = new AdapterExerciseList(mActivity);
		mItems = new ArrayList<ItemExerciseData>();
	}
	
	private void initView() {
		ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
		swipeExercise = (SwipeRefreshLayout) findViewById(R.id.swipe_exercise_list);
		swipeExercise.setColorSchemeColors(Constant.BASE_COLOR_1);

		lvExercise = (FooterListView) findViewById(R.id.lv_exercise_list);
		lvExercise.initVariable(mDefaultLoadCount, 3, this, swipeExercise);
		
		initHeader();
	}
	
	@SuppressLint("InflateParams")
	private void initHeader() {
		layHeader = new HeaderExerciseList(mActivity);
		lvExercise.addHeaderView(layHeader);
	}

	private void initListener() {
		ivBack.setOnClickListener(this);
		lvExercise.setOnItemClickListener(this);
		swipeExercise.setOnRefreshListener(this);
	}

	private void bindData() {
		lvExercise.setAdapter(mAdapter);
		getDataFromCache();
	}
	
	private void getDataFromCache() {
		DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(), new GetDbData () {

			@Override
			public void getData(String json) {
				// A null or empty cache is skipped, and a parse failure is only logged, which
				// leaves the list empty.
				if (null != json && !json.isEmpty()) {
					try {
						ItemResponseBase iResp = ItemResponseBase.parse(json);
						mItems = ItemExerciseData.parseList(mActivity, iResp.data);
						
						mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void getDataFromServer(final boolean isLoadMore) {
		
		// The spinner is forced on only when nothing is loaded, so a resume with rows already on
		// screen refreshes quietly.
		if(mItems.size() == 0) {
			mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
		}

		mRefreshStartTime = System.currentTimeMillis();
		
		final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

		// The first page starts at 0, and a load-more uses the adapter count as the offset; for
		// example, with 30 rows shown it sends start=30.
		if (!isLoadMore) {
			params.put("start", "0");
		} else {
			params.put("start", String.valueOf(mAdapter.getCount()));
		}

		params.put("limit", String.valueOf(mDefaultLoadCount));

		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/page/running/get-list", params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {

				try {
					ItemResponseBase iResp = ItemResponseBase.parse(response);

					// Only cn == 0 counts as success; any other code, or an exception while
					// parsing, falls through to the fail message below.
					if (iResp.cn == 0) {
						mItems = ItemExerciseData.parseList(mActivity, iResp.data);
						
						if (isLoadMore) {
							sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
						} else {
							sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
							
							// Only first-page responses are cached, so the cache always holds a
							// raw first page.
							DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(), response);
						}

						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCESS:
				swipeExercise.setRefreshing(false);

				mAdapter.notifyDataSetChanged(mItems);
				break;
			case MSG_GET_DATA_FAIL:
				ToastUtils.show(R.string.toast_load_error);
				swipeExercise.setRefreshing(false);
				break;
			case MSG_GET_MORE_DATA_SUCCESS:
				swipeExercise.setRefreshing(false);

				// Paging stops when a batch has 15 or fewer records (30/2); for example, 20
				// records leaves paging on and 10 turns it off.
				lvExercise.setHasMore(mItems.size() <= mDefaultLoadCount / 2 ? false : true);
				mAdapter.notifyDataSetChangedLoadMore(mItems);
				break;
			case MSG_GET_MORE_DATA_FAIL:
				swipeExercise.setRefreshing(false);
				// The footer switches to its error state, and tapping it then calls onClickFooter,
				// which sets the footer back to loading.
				lvExercise.setLoadError();
				break;
			case MSG_SHOW_SWIPE:
				swipeExercise.setRefreshing(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == ivBack) {
			finish();
		}
	}

	@Override
	public void onRefresh() {
		mRefreshStartTime = System.currentTimeMillis();
		
		getDataFromServer(false);
		// The header reloads its own data at the same time as the list's first page.
		layHeader.getDataFromServer();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows shift list positions, so subtracting them gives the adapter index, and the
		// bounds check ignores taps on the header or footer.
		position -= lvExercise.getHeaderViewsCount();
		
		if(position >= 0 && position < mAdapter.getCount()) {
			ItemExerciseData item = mAdapter.getItem(position);
			ActivityExerciseDetail.redirectToActivity(mActivity, item);
		}
	}

	@Override
	public void onLoadMore() {
		getDataFromServer(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		if (status == FooterListView.FooterStatus.ERROR) {
			lvExercise.setFooterLoading();
		}
	}
	
	// keeps the refresh indicator visible for at least 1.5 seconds
	private void sendHandlerMSGWithDelay(int msg) {
		// For example, if the request started 400 ms ago the message waits 1100 ms, and once more
		// than 1500 ms have passed it is sent at once.
		long maxDelay = 1500;
		
		if (System.currentTimeMillis() - mRefreshStartTime > maxDelay) {
			mHandler.sendEmptyMessage(msg);
		} else {
			long delayTime = maxDelay - (System.currentTimeMillis() - mRefreshStartTime);
			
			mHandler.sendEmptyMessageDelayed(msg, delayTime);
		}
	}
}
