/*
 * Shows one tab of the user's gym court bookings as a paged list that can be refreshed by pulling
 * down and extended by scrolling. The tab index and an optional gym id come from the fragment
 * arguments; they filter the server query and are part of the local cache key. onCreateView draws
 * cached data first, and onResume then fetches a fresh first page. Cache and network callbacks
 * only replace mItems and post a message through sendHandlerMSGWithDelay, so every adapter and
 * empty/error view update happens in mHandler. Buttons on each row lead to cancel or refund
 * dialogs, the comment screen, the pay screen or the gym's detail screen.
 */
package cn.privatra.app.gym.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.gym.activity.ActivityGymComment;
import cn.privatra.app.gym.activity.ActivityGymDetail;
import cn.privatra.app.gym.activity.ActivityGymOrderDetail;
import cn.privatra.app.gym.activity.ActivityGymOrderList;
import cn.privatra.app.gym.activity.ActivityGymPay;
import cn.privatra.app.gym.adapter.AdapterGymOrderList;
import cn.privatra.app.gym.model.ItemGymOrder;
import cn.privatra.app.gym.model.ItemGymPay;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的订单
 */
public class FragmentGymOrderList
		extends Fragment
		implements SwipeRefreshLayout.OnRefreshListener,
		FooterListView.OnLoadMoreListener,
		DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener,
		View.OnClickListener {

	/* 常量 */
	private static final int MSG_GET_DATA_SUCCESS = 1001;
	private static final int MSG_GET_DATA_FAIL = 1002;
	private static final int MSG_GET_MORE_DATA_SUCCESS = 1003;
	private static final int MSG_GET_MORE_DATA_FAIL = 1004;

	/**
	 * Prefix of the cache key, followed by gym id, "&", current user id, "&" and tab index, so
	 * each gym, user and tab keeps its own cached first page.
	 */
	private final String DB_CACHE_GYM_ORDER_LIST = "db_cache_gym_order_list_di3";
	/**
	 * Tag cancelled in onDismiss when the wait dialog closes.
	 */
	private final String VOLLEY_TAG = "volley_tag_gym_order_list";
	private static final String ARGS_POSITION = "args_position";
	// 体育馆id
	private static final String ARGS_GYM_ID = "args_store_id";

	/* UI */
	private View mView;
	private View layEmpty;
	private View layError;
	private SwipeRefreshLayout swipeOrder;
	private FooterListView lvOrder;

	/* 变量 */
	private ActivityGymOrderList mActivity;
	private RequestQueue mQueue;
	private AdapterGymOrderList mAdapter;
	private List<ItemGymOrder> mItems;
	private Dialog dialogWait;
	/**
	 * Tab index: sent as the "state" query value, set as the list's tag and used in the cache key.
	 */
	private int mPosition;
	/**
	 * Starts at 0, so before any pull-refresh the elapsed time far exceeds 1500 ms and results are
	 * posted at once.
	 */
	private long mRefreshStartTime;

	// 每页加载数量
	private int mDefaultLoadCount = 20;
	// 体育馆id
	private int mGymId;

	/**
	 * A gymId of 0 means the query is not filtered by gym, because getDataFromServer only adds
	 * clubId when it is non-zero.
	 */
	public static FragmentGymOrderList getFragment(int position, int gymId) {
		FragmentGymOrderList fragment = new FragmentGymOrderList();
		Bundle args = new Bundle();
		args.putInt(ARGS_POSITION, position);
		args.putInt(ARGS_GYM_ID, gymId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_gym_order_list, null);

		// initVariable must run first, because initView and bindData read mActivity, mAdapter and
		// mPosition.
		initVariable();
		initView();
		initListener();
		bindData();

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the first page, so changes made in the detail, pay or comment
		// screens show up on return.
		getDataFromServer(false);
	}

	/**
	 * 必须保证先调用这个函数，而无其他函数的调用
	 */
	private void initVariable() {
		// The host activity must be ActivityGymOrderList, or this cast throws ClassCastException.
		mActivity = (ActivityGymOrderList) getActivity();
		mQueue = mActivity.getRequestQueue();
		mAdapter = new AdapterGymOrderList(mActivity, new OnItemButtonClickListener());
		mItems = new ArrayList<>();
		mPosition = getArguments().getInt(ARGS_POSITION, 0);
		mGymId = getArguments().getInt(ARGS_GYM_ID, 0);
	}

	private void initView() {
		swipeOrder = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_gym_order_list);
		swipeOrder.setColorSchemeResources(R.color.gym_base_color);
		lvOrder = (FooterListView) mView.findViewById(R.id.lv_gym_order_list);
		// Pages hold mDefaultLoadCount (20) items, and this fragment is the list's load-more
		// listener.
		lvOrder.initVariable(mDefaultLoadCount, 3, this, swipeOrder);
		// 标记position
		lvOrder.setTag(mPosition);
		layEmpty = mView.findViewById(R.id.lay_empty);
		layError = mView.findViewById(R.id.lay_error);
		// This fragment is the dismiss listener, so closing the dialog cancels pending tagged
		// requests.
		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, this);
	}

	private void initListener() {
		swipeOrder.setOnRefreshListener(this);
		lvOrder.setOnItemClickListener(this);
		layError.setOnClickListener(this);
	}

	private void bindData() {
		lvOrder.setAdapter(mAdapter);
		getDataFromCache();
	}

	private void getDataFromCache() {
		String saveKey = DB_CACHE_GYM_ORDER_LIST + mGymId + "&" + SPUtils.getInstance().getCurrentUserId() + "&" + mPosition;
		DBCacheUtils.getData(saveKey, new GetDbData() {
			@Override
			public void getData(String data) {
				// A missing or empty cache entry leaves the list blank until the server reply
				// arrives.
				if (data != null && !data.isEmpty()) {
					try {
						ItemResponseBase response = ItemResponseBase.parse(data);
						// cn == 0 marks a successful reply, the same test used for live responses.
						// Parse errors are only logged.
						if (response.cn == 0) {
							mItems = ItemGymOrder.parseList(response.data);
							sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * @param isLoadMore 是否是更多
	 */
	private void getDataFromServer(final boolean isLoadMore) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("state", String.valueOf(mPosition));
		// Load-more offset is the number of rows already shown. For example, with 20 rows loaded,
		// start=20 and limit=20 request the second page.
		params.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
		params.put("limit", String.valueOf(mDefaultLoadCount));
		//体育馆id
		if (mGymId != 0) {
			params.put("clubId", String.valueOf(mGymId));
		}

		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/subscribe/getList", params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						try {
							ItemResponseBase itemResponse = ItemResponseBase.parse(response);
							if (itemResponse.cn == 0) {
								// mItems holds only the page just fetched. For load-more, the
								// adapter appends it instead of replacing its rows.
								mItems = ItemGymOrder.parseList(itemResponse.data);
								sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_SUCCESS : MSG_GET_DATA_SUCCESS);

								// 如果不是获取更多，则缓存
								if (!isLoadMore) {
									// Only the first page is cached, as the raw response, so
									// getDataFromCache can parse it exactly like a live reply.
									String saveKey = DB_CACHE_GYM_ORDER_LIST + mGymId + "&"
											+ SPUtils.getInstance().getCurrentUserId() + "&" + mPosition;
									DBCacheUtils.saveData(saveKey, response);
								}
								// Returning here skips the failure message below, which is reached
								// when cn is non-zero or parsing throws.
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
					}

					@Override
					public void onError(VolleyError e) {
						sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
					}

				});
	}

	/**
	 * 校验返回的数据状态
	 */
	private void checkStatus(boolean isSuccess) {
		// On success, an empty result shows the empty view. On failure with no items, the error
		// view is shown, and tapping it retries through onClick. On failure with items, a toast
		// appears and the list stays as it is.
		if (isSuccess) {
			layError.setVisibility(View.GONE);
			// 如果数据为空，则加载提示页面
			if (mItems.size() == 0) {
				layEmpty.setVisibility(View.VISIBLE);
				lvOrder.setVisibility(View.GONE);
			} else {
				layEmpty.setVisibility(View.GONE);
				lvOrder.setVisibility(View.VISIBLE);
			}
		} else {
			// 如果失败数据为空，则加载错误页面
			if (mItems.size() == 0) {
				layEmpty.setVisibility(View.GONE);
				lvOrder.setVisibility(View.GONE);
				layError.setVisibility(View.VISIBLE);
			} else {
				ToastUtils.show(R.string.toast_mall_network_error);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GET_DATA_SUCCESS:
					mAdapter.notifyDataSetChanged(mItems);
					// 刷新成功，关闭进度条
					swipeOrder.setRefreshing(false);
					checkStatus(true);
					break;
				case MSG_GET_DATA_FAIL:
					// 刷新失败，关闭进度条
					swipeOrder.setRefreshing(false);
					checkStatus(false);
					break;
				case MSG_GET_MORE_DATA_SUCCESS:
					swipeOrder.setRefreshing(false);
					// More pages are assumed when the page just fetched holds more than half a
					// page. With 20 per page, 11 items means true and 10 means false.
					lvOrder.setHasMore(mItems.size() > mDefaultLoadCount / 2);
					mAdapter.notifyDataSetChangedMore(mItems);
					break;
				case MSG_GET_MORE_DATA_FAIL:
					swipeOrder.setRefreshing(false);
					lvOrder.setLoadError();
					break;
			}
		}
	};

	/**
	 * 弹出对话框，取消订单
	 *
	 * @param item 该条预约记录对象
	 */
	private void showCancelDialog(final ItemGymOrder item) {
		// Only confirming sends the cancel request. Cancelling the dialog does nothing.
		DialogUtils.createConfirmDialogWithTitle(mActivity,
				mActivity.getString(R.string.txt_gym_order_dialog_title),
				mActivity.getString(R.string.txt_gym_order_cancel_dialog_content),
				new DialogUtils.OnDialogButtonClickListener() {
					@Override
					public void onConfirm() {
						cancelOrderToServer(item);
					}

					@Override
					public void onCancel() {
					}
				}).show();
	}

	/**
	 * 取消该条预约记录
	 *
	 * @param item 该条预约
	 */
	private void cancelOrderToServer(ItemGymOrder item) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// 体育馆id
		params.put("clubId", String.valueOf(item.gymId));
		// 订单id
		params.put("subscribeId", String.valueOf(item.orderId));
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/subscribe/cancel", params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						try {
							ItemResponseBase itemResponse = ItemResponseBase.parse(response);
							// cn=0，手动刷新数据
							ToastUtils.show(itemResponse.message);
							if (itemResponse.cn == 0) {
								getDataFromServer(false);
							}
						} catch (Exception e) {
							ToastUtils.show(R.string.toast_gym_order_list_fail);
							e.printStackTrace();
						}
					}

					@Override
					public void onError(VolleyError e) {
						ToastUtils.show(R.string.toast_gym_order_list_fail);
					}

				});
	}

	/**
	 * 需要退款，弹出对话框
	 *
	 * @param item 该条预约记录对象
	 */
	private void showRefundDialog(final ItemGymOrder item) {
		DialogUtils.createConfirmDialogWithTitle(mActivity,
				mActivity.getString(R.string.txt_gym_order_dialog_title),
				mActivity.getString(R.string.txt_gym_order_refund_dialog_content, item.gymPhone),
				mActivity.getString(R.string.cancel),
				mActivity.getString(R.string.confirm), new DialogUtils.OnDialogButtonClickListener() {
					@Override
					public void onConfirm() {
						Intent phoneIntent = new Intent();
						phoneIntent.setAction(Intent.ACTION_DIAL);
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						phoneIntent.setData(Uri.parse("tel:" + item.gymPhone));
						startActivity(phoneIntent);
					}

					@Override
					public void onCancel() {
					}
				}).show();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The position counts header rows, so they are subtracted first. For example, with one
		// header, position 3 is adapter item 2. The bound check excludes the footer row.
		int index = position - lvOrder.getHeaderViewsCount();
		if (index < mAdapter.getCount()) {
			ActivityGymOrderDetail.redirectToActivity(mActivity, mAdapter.getItem(index));
		}
	}

	@Override
	public void onRefresh() {
		// Results from this refresh are held until 1500 ms after the pull began.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromServer(false);
	}

	@Override
	public void onLoadMore() {
		getDataFromServer(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		// Restarts the minimum-delay timer and switches the footer to its loading state.
		mRefreshStartTime = System.currentTimeMillis();
		lvOrder.setFooterLoading();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mQueue.cancelAll(VOLLEY_TAG);
	}

	@Override
	public void onClick(View v) {
		// Tapping the error view shows the spinner and retries the first page.
		if (v == layError) {
			swipeOrder.setRefreshing(true);
			getDataFromServer(false);
		}
	}

	/**
	 * 保证刷新的最小时间为1500ms
	 */
	private void sendHandlerMSGWithDelay(int msgWhat) {
		// If the refresh began 400 ms ago, the message is posted after 1100 ms. If more than 1500
		// ms have passed, it is posted at once. The delay is computed from a second clock reading,
		// so it can differ from currentDelay by a few milliseconds.
		long delay = 1500;
		long currentDelay = System.currentTimeMillis() - mRefreshStartTime;
		if (currentDelay > delay) {
			mHandler.sendEmptyMessage(msgWhat);
		} else {
			mHandler.sendEmptyMessageDelayed(msgWhat,
					delay - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}

	/**
	 * adapter中的按钮点击事件
	 */
	private class OnItemButtonClickListener implements AdapterGymOrderList.OnOrderItemButtonClickListener {

		/**
		 * 取消按钮点击事件
		 */
		@Override
		public void cancelItem(ItemGymOrder orderItem) {
			// Bookings still paying, or with payType 0, can be cancelled online. Paid ones lead to
			// a refund phone call. Any other status does nothing.
			if (orderItem.payStatus == ItemGymOrder.PayStatus.Paying || orderItem.payType == 0) {
				showCancelDialog(orderItem);
			} else if (orderItem.payStatus == ItemGymOrder.PayStatus.Paid) {
				showRefundDialog(orderItem);
			}
		}

		/**
		 * 评论按钮点击事件
		 */
		@Override
		public void commentItem(ItemGymOrder orderItem) {
			ActivityGymComment.redirectToActivity(mActivity, orderItem);
		}

		/**
		 * 支付按钮点击事件
		 */
		@Override
		public void payItem(ItemGymOrder orderItem) {
			// Copies the order's id, serial, insert time, price, name and gym id into the pay
			// request shown by the pay screen.
			ActivityGymPay.redirectToActivity(mActivity, new ItemGymPay(orderItem.orderId,
					orderItem.orderSn, orderItem.insertTime, orderItem.price, orderItem.orderName, orderItem.gymId));
		}

		/**
		 * 预定下一场按钮点击事件
		 */
		@Override
		public void nextOrderItem(ItemGymOrder orderItem) {
			// Booking again opens the same gym's detail screen.
			ActivityGymDetail.redirectToActivity(mActivity, orderItem.gymId);
		}

	}

}
