/*
 * Shows the current user's colleagues on a map and in a list, combining a server-provided location
 * list with the device's own position and live updates from IM group notifications. onCreate
 * fetches the list. On success the map gets the count of entries that have a location, the list
 * gets every entry, and a handler message turns GPS mode on and registers the location listener,
 * whose fixes refresh the user's own entry. A failed load opens a dialog that either retries or
 * leaves the screen. The IM observer is set in onResume and cleared in onStop, and onResume also
 * re-checks the fine-location permission every time the screen returns.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemMembershipLocation;
import cn.privatra.app.crm.service.ServiceMembershipLocation;
import cn.privatra.app.crm.view.ViewMembershipLocationList;
import cn.privatra.app.crm.view.ViewMembershipLocationMap;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.beetle.im.GroupNotificationObserver;
import com.beetle.im.IMService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：同事位置
 * 简述：展示同事得当前位置
 */
public class ActivityMembershipLocation extends BaseActivity implements View.OnClickListener
{
	private Activity mActivity;
	private Dialog dialogWait;
	private Dialog dialogPermission;

	private View ivBack;

	private ViewMembershipLocationMap layMap;
	private ViewMembershipLocationList layMemberships;

	private RequestQueue mQueue;
	private List<ItemMembershipLocation> mItems;
	/**
	 * The three listeners are created once in initVariable, so the same instances can later be
	 * removed: removeMapListener in onDestroy and the null observer in onStop both rely on this.
	 */
	private OnMembershipsChangeListener mOnMembershipChangeListener;
	private OnLocationListener mOnLocationListener;
	private OnIMNotifyListener mOnIMNotifyListener;
	
	private ItemUser mUser;
	/**
	 * The user's own entry. It is built from the stored user before any fix arrives, handed to
	 * parseList on each load, and rebuilt on every location fix.
	 */
	private ItemMembershipLocation mMineItem;
	private LocationUtils mLocationUtils;
	/**
	 * Set only in onDestroy and read by the handler, so a message that is still queued cannot act
	 * on a screen that is already gone.
	 */
	private boolean mDestroyed;

	private final int MSG_GET_LOCATION = 2005;
	private final int MSG_LOAD_DATA_FAIL = 2006;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_GET_LOCATION:
				// Without this check, a queued MSG_GET_LOCATION could add the location listener
				// after onDestroy has removed it, and GPS mode would stay on.
				if (mDestroyed)
				{
					break;
				}
				mLocationUtils.setLocOption(true);
				mLocationUtils.addMapListener(mOnLocationListener);
				break;
			case MSG_LOAD_DATA_FAIL:
				// Confirm reloads the list and Cancel closes the screen, so the user cannot stay
				// on an empty page without choosing one of the two.
				Dialog dialog = DialogUtils.createConfirmDialog(mActivity, getString(R.string.txt_membership_location_load_fail_dialog_content), new DialogUtils.OnDialogButtonClickListener()
				{
					@Override
					public void onConfirm()
					{
						getDataFromServer();
					}

					@Override
					public void onCancel()
					{
						mActivity.finish();
					}
				});
				// Turning off outside-touch cancel makes the user press one of the two buttons.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	public static void redirectToActivity(Context context)
	{
		// Any instance that is already open is finished first, so only one copy of this screen
		// exists at a time.
		ActivitiesContainer.getInstance().finishSpecialActivities(ActivityMembershipLocation.class);
		Intent mIntent = new Intent(context, ActivityMembershipLocation.class);
		// FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an Activity.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membership_location);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume()
	{
		checkPermission();
		// Group notifications are delivered only while the screen is in the foreground; onStop
		// sets the observer back to null.
		IMService.getInstance().setGroupNotificationObserver(mOnIMNotifyListener);
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		IMService.getInstance().setGroupNotificationObserver(null);
		// The permission dialog is dismissed when the screen stops; onResume shows it again if the
		// permission is still missing.
		if (dialogPermission != null && dialogPermission.isShowing())
		{
			dialogPermission.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The location listener is removed only here, after being added each time the list loads
		// successfully. GPS mode goes off again unless the sharing service still needs it.
		mDestroyed = true;
		LocationUtils.getInstance().removeMapListener(mOnLocationListener);
		if (!ServiceMembershipLocation.isRunning())
		{
			mLocationUtils.setLocOption(false);
		}
		mQueue.stop();
		super.onDestroy();
	}

	private void initVariable()
	{
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mLocationUtils = LocationUtils.getInstance();
		mOnMembershipChangeListener = new OnMembershipsChangeListener();
		mOnLocationListener = new OnLocationListener();
		mOnIMNotifyListener = new OnIMNotifyListener();
		mItems = new ArrayList<ItemMembershipLocation>();
		mUser = SPUtils.getInstance().getCurrentUser();
		mMineItem = ItemMembershipLocation.parseMine(mActivity, mUser);
	}

	private void initView()
	{
		ivBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();

		layMap = (ViewMembershipLocationMap) findViewById(R.id.lay_membership_location_map);
		layMemberships = (ViewMembershipLocationList) findViewById(R.id.lay_membership_location_memberships);

		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

		dialogPermission = DialogUtils.createConfirmDialog(mActivity, getString(R.string.txt_membership_location_no_location_dialog_content), new DialogUtils.OnDialogButtonClickListener()
		{
			@Override
			public void onConfirm()
			{
				// Asks for the fine-location permission. Cancel does nothing, so the dialog comes
				// back on the next onResume while the permission is denied.
				performCodeWithPermission(null, "android.permission.ACCESS_FINE_LOCATION");
			}

			@Override
			public void onCancel()
			{
			}
		});
		dialogPermission.setCanceledOnTouchOutside(false);
	}

	private void initListener()
	{
		ivBack.setOnClickListener(this);
		layMemberships.setOnMembershipsChangeListener(mOnMembershipChangeListener);
	}

	private void bindData()
	{
		getDataFromServer();
	}

	private void getDataFromServer()
	{
		// The wait dialog is shown for every load, including retries from the failure dialog, and
		// is dismissed on both success and error.
		dialogWait.show();
		VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/maintain/getSpecialUserList", null, new VolleyUtils.OnResponseListener()
		{
			@Override
			public void onSuccess(String result)
			{
				dialogWait.dismiss();
				try
				{
					ItemResponseBase base = ItemResponseBase.parse(result);
					// A cn value of 0 means success. Any other value, or an exception while
					// parsing, falls through to MSG_LOAD_DATA_FAIL.
					if (base.cn == 0)
					{
						mItems = ItemMembershipLocation.parseList(base.data, mMineItem);
						// Counts the entries that have a location: for example, 5 entries of which
						// 3 have a LatLng give validCount 3 for the map.
						int validCount = 0;
						for (ItemMembershipLocation item : mItems)
						{
							if (item.location != null)
							{
								validCount++;
							}
						}
						layMap.setInitData(validCount);
						layMemberships.setData(mItems);

						// Location tracking starts through the handler and only after a successful
						// load, so retries that fail never turn GPS mode on.
						mHandler.sendEmptyMessage(MSG_GET_LOCATION);

						checkMembershipLocation();
						return;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error)
			{
				dialogWait.dismiss();
				mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
			}
		});
	}

	/** 点击事件监听 */
	@SuppressLint("DefaultLocale")
	@Override
	public void onClick(View v)
	{
		if (v == ivBack)
		{
			finish();
		}
	}

	/** 检查是否有位置权限 */
	private boolean checkPermission()
	{
		// Returns whether fine location is granted and, when it is not, shows the permission
		// dialog as a side effect.
		boolean isOK = checkPermissionGranted(new String[] { "android.permission.ACCESS_FINE_LOCATION" });
		if (!isOK)
		{
			dialogPermission.show();
		}
		return isOK;
	}

	/** 会员列表菜单点击监听 */
	private class OnMembershipsChangeListener implements ViewMembershipLocationList.OnMembershipsChangeListener
	{
		@Override
		public void onItemClick(ItemMembershipLocation item)
		{
			// With no location, another user's entry only shows a toast. The user's own entry
			// first checks the permission: if it is granted a "no location yet" toast appears,
			// otherwise the permission dialog opens. Entries with a location are selected on the
			// map.
			if (item.location == null)
			{
				if (item.userId != mUser.id)
				{
					ToastUtils.show(R.string.toast_membership_location_no_others_location);
				}
				else
				{
					boolean isOK = checkPermission();
					if (isOK)
					{
						ToastUtils.show(R.string.toast_membership_location_no_mine_location);
					}
				}
			}
			else
			{
				layMap.selectItem(item);
			}
		}

		@Override
		public void addItem(final ItemMembershipLocation item, final ImageView ivAvatar)
		{
			// Runs the marker update after the map view handles its pending work on the UI thread;
			// entries with no location get no marker.
			layMap.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (item.location != null)
					{
						layMap.setMarker(item, ivAvatar);
					}
				}
			});
		}
	}

	/** 获取位置监听 */
	private class OnLocationListener implements cn.privatra.app.common.util.location.OnLocationListener
	{
		@Override
		public void onGetLocation(BDLocation location)
		{
			// Each fix rebuilds the user's own entry, sets its LatLng from the fix and stamps
			// updateTime with the current time in milliseconds before refreshing its list row.
			mMineItem = ItemMembershipLocation.parseMine(mActivity, mUser);
			mMineItem.location = new LatLng(location.getLatitude(), location.getLongitude());
			mMineItem.updateTime = System.currentTimeMillis();
			layMemberships.refreshItem(mMineItem);
		}

		@Override
		public void onGetLocationFail()
		{
		}
	}

	/** IM 群通知监听 */
	private class OnIMNotifyListener implements GroupNotificationObserver
	{
		@Override
		public void onNotification(String data)
		{
			try
			{
				// Empty payloads are ignored. Otherwise the item is parsed from the "data" object
				// of the JSON, and a JSON error is only logged.
				if (!TextUtils.isEmpty(data))
				{
					JSONObject jsonObject = new JSONObject(data);
					ItemMembershipLocation item = ItemMembershipLocation.parseItem(JsonParserBase.getJSONObject(jsonObject, "data"));
					// The user's own row is driven by the device location listener, so IM updates
					// about the current user are skipped.
					if (item.userId != mUser.id)
					{
						layMemberships.refreshItem(item);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
