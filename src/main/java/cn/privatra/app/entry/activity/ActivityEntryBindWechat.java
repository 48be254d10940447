/*
 * An Android screen that offers to link a WeChat account or skip to the home screen. Confirm shows
 * a wait dialog and asks ShareSDK for the WeChat user's info. The SDK listener's results go as
 * message codes to mHandler. On success it posts that info as JSON to the server's bind endpoint;
 * on failure or cancel it shows a toast. A zero result code from the server, or the skip button,
 * opens the home screen and finishes this activity.
 */
package cn.privatra.app.entry.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.home.activity.ActivityHome;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEntryBindWechat extends BaseActivity implements View.OnClickListener{
	private Activity mActivity;
	private RequestQueue mQueue;

	/**
	 * Codes the ShareSDK listener sends to mHandler; they only need to differ from each other.
	 */
	private static final int MSG_WECHAT_SUCCESS = 101;
	private static final int MSG_SSO_FAIL = 200;
	private static final int MSG_SSO_CANCEL = 300;
	
	private View laySkip;
	private View tvConfirm;
	
	private Dialog dialogWait;
	
	/**
	 * JSON text of the WeChat user info, written in onComplete and sent by bindWechatToServer; if
	 * building the JSON throws, it keeps its earlier value, null at first.
	 */
	private String mWechatData;
	
	/**
	 * Back is ignored, so the screen is left only through skip or a successful bind.
	 */
	@Override
	public void onBackPressed() {
		//Disabled
		return;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_bind_wechat);
		
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		// Stopping the queue here halts its dispatching once the screen is gone.
		mQueue.stop();
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = ActivityEntryBindWechat.this;
		mQueue = Volley.newRequestQueue(mActivity);
		
	}

	private void initView() {
		laySkip = findViewById(R.id.lay_title_skip);
		tvConfirm = findViewById(R.id.tv_entry_bind_wechat_confirm);
		
		dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
	}
	
	private void initListener() {
		laySkip.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
	}
	
	private void bindData() {
		
	}
	
	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityEntryBindWechat.class);
		// NEW_TASK lets this start from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	switch (msg.what) {
				case MSG_WECHAT_SUCCESS:
					// The wait dialog is left showing; bindWechatToServer dismisses it when the
					// request ends.
					bindWechatToServer();
					break;
				case MSG_SSO_FAIL:
					dialogWait.dismiss();
					ToastUtils.show(R.string.toast_login_wechat_fail);
					break;
				case MSG_SSO_CANCEL:
					dialogWait.dismiss();
					ToastUtils.show(R.string.toast_login_wechat_cancel);
					break;
				default:
					break;
			}
        }
    };
    
    @SuppressWarnings("unchecked")
	private void getSSOWechat(){
		dialogWait.show();
        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
        platform.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
            	mHandler.sendEmptyMessage(MSG_SSO_FAIL);
			}
			
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> userInfo) {
				// A null user map counts as a failed login.
				if (userInfo == null) {
	            	mHandler.sendEmptyMessage(MSG_SSO_FAIL);
				} else {
					try {
						JSONObject json = new JSONObject();
						Set<String> keys = userInfo.keySet();
						Iterator<String> iter = keys.iterator();
						// Each map entry is copied as is, so a map with the key nickname becomes a
						// JSON object with the same nickname key and value.
						while(iter.hasNext()) {
							String key = iter.next();
							Object value = userInfo.get(key);
							json.put(key, value);
						}
						mWechatData = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(MSG_WECHAT_SUCCESS);
				}
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				mHandler.sendEmptyMessage(MSG_SSO_CANCEL);
			}
		});
        platform.SSOSetting(false);
        // Passing null asks for the current authorized user; the answer arrives through the
        // listener set above.
        platform.showUser(null);
	}
    
    private void bindWechatToServer() {
    	dialogWait.show();

    	HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
    	// The server gets the user info as one JSON string under wxdata, beside the base params
    	// from getBaseHttpParams.
    	params.put("wxdata", mWechatData);
    	
    	VolleyUtils.post(
    			mQueue, 
    			Constant.ROOT_URL + "app/users/bind-wx",
    			params,
    			new VolleyUtils.OnResponseListener() {
					
					public void onSuccess(String response) {
						dialogWait.dismiss();
						
						try {
							ItemResponseBase responseBase = ItemResponseBase.parse(response);
							// Only a code of 0 leaves the screen; the server's message is shown
							// either way.
							if (responseBase.cn == 0) {
								ActivityHome.redirectToActivity(mActivity);
								ActivityEntryBindWechat.this.finish();
							} 
							
							ToastUtils.show(responseBase.message);
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that cannot be parsed is shown to the user as a network
							// error.
							ToastUtils.show(R.string.toast_network_error);
						}
					}

					public void onError(VolleyError error) {
						dialogWait.dismiss();
						ToastUtils.show(R.string.toast_network_error);
					}
				});
	}
	
	@Override 
	public void onClick(View v) {
		if (v == laySkip) {
			ActivityHome.redirectToActivity(mActivity);
			ActivityEntryBindWechat.this.finish();
		} else if (v == tvConfirm) {
			dialogWait.show();
			getSSOWechat();
		}
	}
}
