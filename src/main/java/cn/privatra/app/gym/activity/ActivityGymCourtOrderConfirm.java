/*
 * Shows a confirmation screen for court bookings passed in through the launching Intent. It lists
 * them in date and start-time order, totals their prices, and submits the order when the pay
 * button is tapped. onCreate runs the init steps and then bindData. bindData must run before any
 * submission, because it writes totalPrice and courtWeek into the shared order item that
 * sendCourtOrderDataToServer sends. A "0.00" total uses a separate endpoint and opens the result
 * screen directly; any other total opens the payment screen. Either way the screen returns
 * RESULT_OK and closes.
 */
package cn.privatra.app.gym.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.gym.model.ItemGymCourtOrderConfirm;
import cn.privatra.app.gym.model.ItemGymCourtOrderOneCourt;
import cn.privatra.app.gym.model.ItemGymPay;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityGymCourtOrderConfirm extends BaseActivity implements View.OnClickListener {

	private Activity mActivity;

	// views
	private ImageView ivGymLogo;
	private TextView tvGoPay;
	private TextView tvGymName;
	private TextView tvTotalPrice;
	private View ivBack;
	private TextView tvProjectName;
	private LinearLayout layCourtOrderInfo;

	// data
	private static final String INTENT_COURT_ORDER_CONFIRM_ITEM = "intent_site_order_confirm_item";
	/**
	 * Read from the Intent extra; bindData later writes totalPrice and courtWeek into this same
	 * object, and the order request reads them from here.
	 */
	private ItemGymCourtOrderConfirm mItemGymCourtOrderConfirm;

	private Dialog mWaitDialog;

	/**
	 * Request queue owned by this screen; it is stopped in onDestroy, so it lives only as long as
	 * the activity.
	 */
	private RequestQueue mQueue;

	/**
	 * The caller gets RESULT_OK only after the server accepts the order; the item travels as a
	 * Serializable extra under the key read back in initVariable.
	 */
	public static void redirectToActivityForResult(Activity activity, ItemGymCourtOrderConfirm itemGymCourtOrderConfirm, int requestCode) {
		Intent intent = new Intent(activity, ActivityGymCourtOrderConfirm.class);
		intent.putExtra(INTENT_COURT_ORDER_CONFIRM_ITEM, itemGymCourtOrderConfirm);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gym_court_order_confirm);
		// Order matters: initVariable loads the order item and queue, initView finds the views
		// that initListener and bindData then use.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	private void initVariable() {

		mActivity = this;

		mQueue = Volley.newRequestQueue(mActivity);

		mItemGymCourtOrderConfirm = (ItemGymCourtOrderConfirm) getIntent().getSerializableExtra(INTENT_COURT_ORDER_CONFIRM_ITEM);
		mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
	}

	private void initView() {
		TitleView titleView = (TitleView) findViewById(R.id.lay_title);
		ivBack = titleView.getBackButton();

		tvGoPay = (TextView) findViewById(R.id.tv_go_pay);
		tvGoPay.setSelected(true);
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		tvProjectName = (TextView) findViewById(R.id.tv_project_name);
		tvGymName = (TextView) findViewById(R.id.tv_gym_name);
		ivGymLogo = (ImageView) findViewById(R.id.iv_gym_logo);

		layCourtOrderInfo = (LinearLayout) findViewById(R.id.lay_court_order_info);
	}

	private void initListener() {
		ivBack.setOnClickListener(this);
		tvGoPay.setOnClickListener(this);
	}

	/**
	 * Sorts the selected courts chronologically, adds one row per court, sums the chosen prices
	 * and serializes every court into the courtWeek JSON string.
	 */
	private void bindData() {
		List<ItemGymCourtOrderOneCourt> mCourtSelectedList = mItemGymCourtOrderConfirm.mCourtSelectedList;
		// 按日期和开始时间排序
		Collections.sort(mCourtSelectedList, new Comparator<ItemGymCourtOrderOneCourt>() {

			@Override
			public int compare(ItemGymCourtOrderOneCourt lhs, ItemGymCourtOrderOneCourt rhs) {

				// Compares full start timestamps, so courts on the same day are ordered by start
				// time; equal timestamps return 0.
				if (parserDate(lhs) > parserDate(rhs)) {
					return 1;
				} else if (parserDate(lhs) < parserDate(rhs)) {
					return -1;
				}

				return 0;
			}
		});

		JSONArray jsonArray = new JSONArray();

		long date = 0;
		double price = 0.00;
		for (int i = 0; i < mCourtSelectedList.size(); i++) {
			ItemGymCourtOrderOneCourt itemGymCourtOrderOneCourt = mCourtSelectedList.get(i);

			// date starts at 0, so the first court always gets a date header; after sorting,
			// same-day courts are adjacent, e.g. days A, A, B give header, no header, header.
			if (itemGymCourtOrderOneCourt.date != date) {
				addCourtOrderInfoView(itemGymCourtOrderOneCourt, true);
				date = itemGymCourtOrderOneCourt.date;
			} else {
				addCourtOrderInfoView(itemGymCourtOrderOneCourt, false);
			}

			String strPrice = null;

			// A nonzero courtType is a half court (1 left, 2 right in addCourtOrderInfoView), so
			// half prices apply; isMember then picks member or normal price.
			if (itemGymCourtOrderOneCourt.courtType != 0) {
				if (itemGymCourtOrderOneCourt.isMember) {
					strPrice = itemGymCourtOrderOneCourt.memberPriceHalf;
				} else {
					strPrice = itemGymCourtOrderOneCourt.normalPriceHalf;
				}
			} else {
				if (itemGymCourtOrderOneCourt.isMember) {
					strPrice = itemGymCourtOrderOneCourt.memberPrice;
				} else {
					strPrice = itemGymCourtOrderOneCourt.normalPrice;
				}
			}

			// "-1" is treated as no price; together with the next check, "-1", empty or null all
			// become "0" and add nothing to the total.
			if (!TextUtils.isEmpty(strPrice) && "-1".equals(strPrice)) {
				strPrice = "";
			}

			if (TextUtils.isEmpty(strPrice)) {
				strPrice = "0";
			}

			price += Double.parseDouble(strPrice);
			try {
				// Each court is serialized with the project name; on JSONException that court is
				// left out of courtWeek, though its price was already added above.
				jsonArray.put(ItemGymCourtOrderOneCourt.getCourtWeekObject(itemGymCourtOrderOneCourt, mItemGymCourtOrderConfirm.courtProjectName));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A zero total labels the button as ordering rather than paying.
		int resId = price == 0 ? R.string.txt_gym_court_order_confirm_court_go_to_order : R.string.txt_gym_court_order_confirm_court_go_to_pay;
		tvGoPay.setText(resId);

		// US symbols force a dot separator with two decimals, e.g. 60 + 30.5 gives "90.50"; a zero
		// total gives exactly "0.00", the string the submit code compares against.
		mItemGymCourtOrderConfirm.totalPrice = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(price);
		tvTotalPrice.setText(String.format("¥ %s", mItemGymCourtOrderConfirm.totalPrice));

		mItemGymCourtOrderConfirm.courtWeek = jsonArray.toString();
		
		tvProjectName.setText(String.format("%s: %s", getString(R.string.txt_gym_court_order_confirm_court_project_name), mItemGymCourtOrderConfirm.courtProjectName));
		tvGymName.setText(mItemGymCourtOrderConfirm.gymName);
		ImageUtils.loadImage(mActivity, mItemGymCourtOrderConfirm.gymLogo, ivGymLogo, R.drawable.default_img);
	}

	/**
	 * Inflates one row into layCourtOrderInfo showing the date line, court name with half-court
	 * suffix and time span, and the court's price.
	 */
	private void addCourtOrderInfoView(ItemGymCourtOrderOneCourt itemGymCourtOrderOneCourt, boolean isFirstWithSameDate) {

		View courtOrderInfoView = View.inflate(mActivity, R.layout.item_gym_court_order_confirm_info, null);
		layCourtOrderInfo.addView(courtOrderInfoView);

		TextView tvCourtOrderDate = (TextView) courtOrderInfoView.findViewById(R.id.tv_court_order_date);
		TextView tvCourtName = (TextView) courtOrderInfoView.findViewById(R.id.tv_court_name);
		TextView tvCourtPrice = (TextView) courtOrderInfoView.findViewById(R.id.tv_court_price);

		// Only the first row of each day shows the date and weekday; later rows of that day hide
		// it with GONE.
		tvCourtOrderDate.setVisibility(isFirstWithSameDate ? View.VISIBLE : View.GONE);
		tvCourtOrderDate.setText(String.format("%s (%s)", DateUtils.getFormatTimeDate(itemGymCourtOrderOneCourt.date, "yyyy.MM.dd"), DateUtils.getWeek(mActivity, itemGymCourtOrderOneCourt.date)));

		String courtHalfDesc = "";

		// courtType 0 gets no suffix, 1 and 2 get the left or right half-court text.
		if (itemGymCourtOrderOneCourt.courtType == 1) {
			courtHalfDesc = getString(R.string.txt_gym_court_order_left_half_court);
		} else if (itemGymCourtOrderOneCourt.courtType == 2) {
			courtHalfDesc = getString(R.string.txt_gym_court_order_right_half_court);
		}

		tvCourtName.setText(String.format("%s%s %s-%s", itemGymCourtOrderOneCourt.courtName, courtHalfDesc, itemGymCourtOrderOneCourt.startTime, itemGymCourtOrderOneCourt.endTime));

		// Uses the same price choice as bindData, so row prices add up to the shown total.
		String strPrice = null;

		if (itemGymCourtOrderOneCourt.courtType != 0) {
			if (itemGymCourtOrderOneCourt.isMember) {
				strPrice = itemGymCourtOrderOneCourt.memberPriceHalf;
			} else {
				strPrice = itemGymCourtOrderOneCourt.normalPriceHalf;
			}
		} else {
			if (itemGymCourtOrderOneCourt.isMember) {
				strPrice = itemGymCourtOrderOneCourt.memberPrice;
			} else {
				strPrice = itemGymCourtOrderOneCourt.normalPrice;
			}
		}

		if (!TextUtils.isEmpty(strPrice) && "-1".equals(strPrice)) {
			strPrice = "";
		}

		// An empty price shows as 0, and values are shown to two decimals, e.g. "45" becomes
		// "45.00".
		tvCourtPrice.setText(String.format("¥ %s", new DecimalFormat("0.00").format(Double.parseDouble(TextUtils.isEmpty(strPrice) ? "0" : strPrice))));
	}

	/**
	 * Shows the wait dialog and posts the club, project, total, courtWeek and a fixed payPort to
	 * the server, then routes by the response.
	 */
	private void sendCourtOrderDataToServer() {
		mWaitDialog.show();

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("clubId", String.valueOf(mItemGymCourtOrderConfirm.gymId));
		params.put("courtProjectId", mItemGymCourtOrderConfirm.courtProjectId);
		params.put("actualMoney", mItemGymCourtOrderConfirm.totalPrice);
		params.put("payPort", "1");
		params.put("courtWeek", mItemGymCourtOrderConfirm.courtWeek);
		
		//0.00 是0元支付
		String url = "0.00".equals(mItemGymCourtOrderConfirm.totalPrice) ? "app/court/subscribe/zerosPay" : "app/court/subscribe/subscribe";

		VolleyUtils.post(mQueue, Constant.ROOT_URL + url, params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String result) {
				mWaitDialog.dismiss();

				try {
					ItemResponseBase itemResponseBase = ItemResponseBase.parse(result);
					// cn 0 means success; any other value shows the server's message and leaves
					// the screen open.
					if (itemResponseBase.cn == 0) {
						ItemGymPay itemGymPay = ItemGymPay.parseItem(itemResponseBase.data, mItemGymCourtOrderConfirm.gymId);
						// 0.00是0元支付
						if ("0.00".equals(mItemGymCourtOrderConfirm.totalPrice)) {
							ActivityGymPayResult.redirectToActivitySuccess(mActivity, itemGymPay);
						} else {
							ActivityGymPay.redirectToActivity(mActivity, itemGymPay);
						}
						// Set before finish so the launching activity's onActivityResult receives
						// RESULT_OK.
						setResult(RESULT_OK);
						finish();

					} else {
						ToastUtils.show(itemResponseBase.message);
					}
				} catch (JSONException e) {
					// A parse failure only logs the stack trace; the dialog is already dismissed
					// and the screen stays open.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(VolleyError error) {
				// Any network error dismisses the dialog and asks the user to try again.
				mWaitDialog.dismiss();
				ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
			}
		});
	}

	/**
	 * Builds "yyyy-MM-dd HH:mm:00" from the court's day and startTime, e.g. startTime "09:00"
	 * gives "... 09:00:00", and converts it to a timestamp for sorting.
	 */
	private long parserDate(ItemGymCourtOrderOneCourt itemGymCourtOrderOneCourt) {

		String dateStr = DateUtils.getFormatTimeDate(itemGymCourtOrderOneCourt.date, "yyyy-MM-dd");

		String timeStr = String.format("%s %s:00", dateStr, itemGymCourtOrderOneCourt.startTime);

		return DateUtils.stingIntoTimestamp(timeStr);
	}

	@Override
	public void onClick(View v) {

		// The back button just closes without a result; the pay button submits the order.
		if (v == ivBack) {
			finish();
		} else if (v == tvGoPay) {
			sendCourtOrderDataToServer();
		}
	}

}
