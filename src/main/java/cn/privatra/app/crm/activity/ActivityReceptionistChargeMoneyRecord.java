/*
 * Lists receptionist charge records with pull-to-refresh and paging. On open, the page cached
 * under the club and user is shown first, then a server refresh runs. Server results become
 * handler messages: refresh results replace the list and are held back until at least 1.5 s after
 * the pull began, while load-more results go to the adapter as an extra batch. A successful
 * refresh saves the raw response back to the cache.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.adapter.AdapterReceptionistToReceiveMoneyRecord;
import cn.privatra.app.crm.model.ItemReceptionistPayRecord;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 功能：充值记录
 */
public class ActivityReceptionistChargeMoneyRecord extends BaseActivity implements View.OnClickListener, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Page size: sent as the request limit, given to the footer list, and used for the has-more
	 * threshold.
	 */
	private static final int DEFAULT_LOAD_MSG_COUNT = 20;
	/**
	 * The middle part of the cache key, which is club id + this + user id.
	 */
	private static final String KEY_SAVE_IN_CACHE = "saveInCache";

	private static final int MSG_REFRESH_DATA_SUCCESS = 100;
	private static final int MSG_REFRESH_DATA_FAIL = 101;
	private static final int MSG_LOAD_MORE_DATA_SUCCESS = 102;
	private static final int MSG_LOAD_MORE_DATA_FAIL = 103;

	private View ivBack;
	private SwipeRefreshLayout swipe;
	private FooterListView footerLv;
	private View viewEmpty;

	private RequestQueue mQueue;
	private AdapterReceptionistToReceiveMoneyRecord mAdapter;
	private List<ItemReceptionistPayRecord> mItems;

	/**
	 * The time the last pull-to-refresh started. It stays 0 until the first pull, so the initial
	 * refresh from bindData is never delayed.
	 */
	private long mRefreshTime;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// mItems holds only the latest batch, so the has-more check in checkPageIsEmpty looks
			// at that batch, not the whole list.
			case MSG_REFRESH_DATA_SUCCESS:
				swipe.setRefreshing(false);
				mAdapter.notifyData(mItems);
				checkPageIsEmpty();
				break;
			case MSG_LOAD_MORE_DATA_SUCCESS:
				mAdapter.notifyMoreData(mItems);
				checkPageIsEmpty();
				break;
			case MSG_REFRESH_DATA_FAIL:
				swipe.setRefreshing(false);
				ToastUtils.show(R.string.toast_data_load_get_data_fail);
				break;
			case MSG_LOAD_MORE_DATA_FAIL:
				footerLv.setLoadError();
				break;
			default:
				break;
			}
		}
	};

	public static void redirectToActivity(Context context)
	{
		Intent mIntent = new Intent(context, ActivityReceptionistChargeMoneyRecord.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receptionist_charge_money_record);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable()
	{
		mQueue = Volley.newRequestQueue(this);
		mAdapter = new AdapterReceptionistToReceiveMoneyRecord(this);
	}

	private void initView()
	{
		TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
		ivBack = layTitle.getBackButton();
		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_receive_money_record);
		swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
		footerLv = (FooterListView) findViewById(R.id.foot_lv_receive_money_record);
		footerLv.initVariable(DEFAULT_LOAD_MSG_COUNT, 5, this, swipe);
		viewEmpty = findViewById(R.id.lay_empty_page);
	}

	private void initListener()
	{
		ivBack.setOnClickListener(this);
		swipe.setOnRefreshListener(this);
	}

	private void bindData()
	{
		footerLv.setAdapter(mAdapter);
		// The cached copy is shown first for a quick display, then replaced by the server refresh
		// that follows.
		getDataFromCache();
		getDataFromServer(true);
	}

	/** 从缓存中获取数据 */
	private void getDataFromCache()
	{
		DBCacheUtils.getData(SPUtils.getInstance().getCurrentClubId() + KEY_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUserId(), new GetDbData()
		{
			@Override
			public void getData(String value)
			{
				// A missing or empty cache shows nothing, and a cache that fails to parse is only
				// logged.
				if (value != null && value.length() > 0)
				{
					try
					{
						ItemResponseBase base = ItemResponseBase.parse(value);
						mItems = ItemReceptionistPayRecord.parseList(base.data);
						mHandler.sendEmptyMessage(MSG_REFRESH_DATA_SUCCESS);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				// The spinner is turned on in every case, because the server refresh from bindData
				// is still pending.
				swipe.setRefreshing(true);
			}
		});
	}

	private void getDataFromServer(final boolean isRefresh)
	{
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// Paging by offset: a refresh starts at 0, and load more starts at the number of rows
		// already shown. For example, with 20 rows shown it requests start 20, limit 20.
		if (isRefresh)
		{
			params.put("start", "0");
		}
		else
		{
			params.put("start", "" + mAdapter.getCount());
		}
		params.put("limit", "" + DEFAULT_LOAD_MSG_COUNT);
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/receptionist-bank-record-list", params, new VolleyUtils.OnResponseListener()
		{
			@Override
			public void onSuccess(String result)
			{
				try
				{
					ItemResponseBase base = ItemResponseBase.parse(result);
					if (base.cn == 0)
					{
						mItems = ItemReceptionistPayRecord.parseList(base.data);
						if (isRefresh)
						{
							sendMsgDelay(MSG_REFRESH_DATA_SUCCESS);
							// Only refresh results are cached, so the cache always holds a first
							// page.
							DBCacheUtils.saveData(SPUtils.getInstance().getCurrentClubId() + KEY_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUserId(), result);
						}
						else
						{
							mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
						}
						return;
					}
					else
					{
						// On a server-side error the server message is shown; for a load-more
						// request the footer is marked as failed.
						ToastUtils.show(base.message);
						if (!isRefresh)
						{
							mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
						}
					}
					// Reached only when cn is not 0; refresh failures of this kind send no
					// MSG_REFRESH_DATA_FAIL, so the spinner is stopped here.
					swipe.setRefreshing(false);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					if (isRefresh)
					{
						sendMsgDelay(MSG_REFRESH_DATA_FAIL);
					}
					else
					{
						mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
					}
				}
			}

			@Override
			public void onError(VolleyError error)
			{
				if (isRefresh)
				{
					sendMsgDelay(MSG_REFRESH_DATA_FAIL);
				}
				else
				{
					mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
				}
			}
		});
	}

	private void sendMsgDelay(int what)
	{
		// Keeps the spinner visible for at least 1.5 s after a pull. For example, a reply 400 ms
		// after the pull is delivered 1100 ms later, and a reply after 2 s is delivered at once.
		if (System.currentTimeMillis() - mRefreshTime > 1500L)
		{
			mHandler.sendEmptyMessage(what);
		}
		else
		{
			mHandler.sendEmptyMessageDelayed(what, 1500L - (System.currentTimeMillis() - mRefreshTime));
		}
	}

	private void checkPageIsEmpty()
	{
		// More pages are assumed only when the last batch held more than half the page size: with
		// 20, a batch of 11 or more leaves loading on, and 10 or fewer turn it off.
		footerLv.setHasMore(mItems.size() > DEFAULT_LOAD_MSG_COUNT / 2);
		// The empty page is chosen by the adapter's total row count, not by the last batch.
		if (mAdapter.getCount() > 0)
		{
			swipe.setVisibility(View.VISIBLE);
			viewEmpty.setVisibility(View.GONE);
		}
		else
		{
			viewEmpty.setVisibility(View.VISIBLE);
			swipe.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == ivBack)
		{
			finish();
		}
	}

	@Override
	public void onLoadMore()
	{
		getDataFromServer(false);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status)
	{
		// A footer tap puts the footer into the loading state unless it is already loading.
		if (status != FooterListView.FooterStatus.LOADING)
		{
			footerLv.setFooterLoading();
		}
	}

	@Override
	public void onRefresh()
	{
		// Recorded before the request so that sendMsgDelay can measure how long the refresh has
		// been showing.
		mRefreshTime = System.currentTimeMillis();
		getDataFromServer(true);
	}

	@Override
	protected void onDestroy()
	{
		if (mQueue != null)
		{
			mQueue.stop();
		}
		super.onDestroy();
	}
}
