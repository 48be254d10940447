/*
 * Takes an amount and a remark for a receptionist charge and hands them to the scan screen. The
 * TextWatcher keeps mInputMoney, the amount field's size and style, and the confirm button's
 * enabled state in step with what is typed. A title-bar text button opens the charge record list.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.view.TitleView;

/**
 * 功能：前台收混卡
 */
public class ActivityReceptionistChargeMoney extends BaseActivity implements View.OnClickListener, TextWatcher
{
	private Activity mActivity;
	
	private View ivBack;
	private TextView tvRecord;
	private EditText etAmount;
	private EditText etRemark;
	private TextView tvConfirm;

	/**
	 * A copy of the amount field's text, kept current by afterTextChanged and passed as-is to the
	 * scan screen.
	 */
	private String mInputMoney;

	public static void redirectToActivity(Activity mActivity)
	{
		Intent mIntent = new Intent(mActivity, ActivityReceptionistChargeMoney.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(mIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receptionist_charge_money);

		initVariable();
		initView();
		initListener();
	}

	private void initVariable()
	{
		mActivity = this;
	}

	private void initView()
	{
		TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
		ivBack = layTitle.getBackButton();
		tvRecord = layTitle.addTextButton(false, getString(R.string.txt_receptionist_charge_money_record));

		etAmount = (EditText) findViewById(R.id.et_receptionist_charge_money_amount);
		etRemark = (EditText) findViewById(R.id.et_receptionist_charge_money_remark);
		tvConfirm = (TextView) findViewById(R.id.tv_receptionist_charge_money_confirm);
	}

	private void initListener()
	{
		ivBack.setOnClickListener(this);
		tvRecord.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
		etAmount.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v == ivBack)
		{
			finish();
		}
		else if (v == tvRecord)
		{
			ActivityReceptionistChargeMoneyRecord.redirectToActivity(mActivity);
		}
		// Confirm passes the amount and remark on, then clears both fields. Clearing the amount
		// fires afterTextChanged again, which resets mInputMoney to an empty string and disables
		// confirm.
		if (v == tvConfirm)
		{
			ActivityReceptionistChargeMoneyScan.redirectToActivity(mActivity, mInputMoney, etRemark.getText().toString());
			etAmount.setText("");
			etRemark.setText("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Non-empty input switches the field to 24, bold, and enables confirm; empty input returns
		// it to 15, normal, and disables confirm. For example, typing "5" enlarges the text, and
		// deleting it restores the small style.
		mInputMoney = etAmount.getText().toString();
		if (!TextUtils.isEmpty(mInputMoney))
		{
			etAmount.setTextSize(24);
			etAmount.setTypeface(Typeface.DEFAULT_BOLD);
			tvConfirm.setEnabled(true);
		}
		else
		{
			etAmount.setTextSize(15);
			etAmount.setTypeface(Typeface.DEFAULT);
			tvConfirm.setEnabled(false);
		}
	}
}
