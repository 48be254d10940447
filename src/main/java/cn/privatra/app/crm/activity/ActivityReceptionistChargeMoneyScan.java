/*
 * Lets the receptionist take a payment from a member's cards: the page is opened with an amount
 * and a remark, waits for the member's QR code, and posts the code, amount and remark through
 * postAfterScan. On success the reply is parsed into ItemReceptionistChargeMoneyResult and shown
 * in a dialog that cannot be dismissed, and confirming it finishes the page. mMoney and mRemark
 * are read from the intent in onCreate. They are used twice: once for the tip text and once for
 * the request.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivityScan;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemReceptionistChargeMoneyResult;
import cn.privatra.app.crm.model.ItemReceptionistScanToCheckResultCardRecord;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 前台收混卡扫描：扫描会员出示的会员卡二维码，按输入的金额和备注从会员卡中收款，结果以对话框显示。
 */
public class ActivityReceptionistChargeMoneyScan extends BaseActivityScan {
	/**
	 * Intent extra keys. Only redirectToActivity writes them and only onCreate reads them, so both
	 * sides must use these same constants.
	 */
	private static final String INTENT_MONEY = "intent_money";
	private static final String INTENT_REMARK = "intent_remark";

	private String mMoney;
	private String mRemark;

	/**
	 * The amount travels as a string and is never parsed here. It is shown in the tip text and
	 * sent unchanged as payMoney.
	 */
	public static void redirectToActivity(Activity activity, String money, String remark) {
		Intent intent = new Intent(activity, ActivityReceptionistChargeMoneyScan.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_MONEY, money);
		intent.putExtra(INTENT_REMARK, remark);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before onPostCreate calls initText.
		mMoney = getIntent().getStringExtra(INTENT_MONEY);
		mRemark = getIntent().getStringExtra(INTENT_REMARK);
	}

	@Override
	protected void initText(TitleView titleView, TextView tvTip) {
		titleView.setTitle(R.string.txt_receptionist_charge_money_scan_title);
		tvTip.setText(getString(R.string.txt_receptionist_charge_money_scan_subtitle, mMoney));
	}

	@Override
	protected View initBottomView() {
		return null;
	}

	@Override
	protected boolean showLightSwitch() {
		return false;
	}

	@Override
	protected boolean onQRCode(String result) {
		// The raw scan text goes straight to the server with no local check, and true is returned
		// in every case.
		chargeMoney(result);
		return true;
	}

	/**
	 * 提交收款：会员二维码的内容原样交给服务器识别会员
	 */
	private void chargeMoney(String qrCode) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("qrcode", qrCode);
		params.put("payMoney", mMoney);
		// With no remark extra, the remark parameter is still sent, as an empty string.
		params.put("remark", mRemark == null ? "" : mRemark);
		// The same toast id is passed for both failure arguments, so every failure reported
		// through postAfterScan shows one message.
		postAfterScan(Constant.ROOT_URL + "app/club/membership/receptionist/receptionist-bank", params,
				R.string.toast_receptionist_charge_money_scan_fail, R.string.toast_receptionist_charge_money_scan_fail,
				new OnScanPostSuccessListener() {
					@Override
					public void onSuccess(JSONObject data) throws JSONException {
						// parseItem may throw JSONException, which this listener signature lets
						// propagate back to postAfterScan.
						showResult(ItemReceptionistChargeMoneyResult.parseItem(data));
					}
				});
	}

	/**
	 * 收款结果：会员、已收金额、尚缺金额（大于 0 时）及每张卡的扣款和余额；确定后关闭扫码页
	 */
	private void showResult(ItemReceptionistChargeMoneyResult item) {
		// "#.##" keeps at most two decimals and drops trailing zeros: 30.0 gives "30", 12.50 gives
		// "12.5", 3.456 gives "3.46".
		DecimalFormat format = new DecimalFormat("#.##");
		StringBuilder sb = new StringBuilder();
		// When the member name is missing, this line is skipped, and appendLine then adds no
		// leading newline before the paid line.
		if (item.userInfo.userName != null) {
			sb.append(getString(R.string.txt_receptionist_charge_money_scan_result_member, item.userInfo.userName));
		}
		appendLine(sb, getString(R.string.txt_receptionist_charge_money_scan_result_paid, format.format(item.payInfo.hasPayMoney)));
		// The shortfall line appears only for a positive value; zero or a negative value leaves it
		// out.
		if (item.payInfo.lacksMoney > 0) {
			appendLine(sb, getString(R.string.txt_receptionist_charge_money_scan_result_lacks, format.format(item.payInfo.lacksMoney)));
		}
		// Each card record adds one line with the card title, the amount taken from it and what is
		// left on it.
		for (ItemReceptionistScanToCheckResultCardRecord record : item.cardRecords) {
			appendLine(sb, getString(R.string.txt_receptionist_charge_money_scan_result_card, record.title,
					format.format(record.spendMoney), format.format(record.remainMoney)));
		}
		Dialog dialog = DialogUtils.createAlertDialogWithTitle(mActivity,
				getString(R.string.txt_receptionist_charge_money_scan_result_title), sb.toString(),
				new DialogUtils.OnDialogButtonClickListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onConfirm() {
						finish();
					}
				});
		// The charge is done: the only way out is the confirm button, which closes this page.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Puts "\n" only between lines, never before the first: appending "A" and then "B" gives
	 * "A\nB".
	 */
	private static void appendLine(StringBuilder sb, String line) {
		if (sb.length() > 0) {
			sb.append("\n");
		}
		sb.append(line);
	}
}
