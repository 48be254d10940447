/*
 * Front-desk scan screen that finds a member either from a scanned QR code or from a phone number
 * typed into a bottom bar, both handing the value to searchMember. The title comes from the
 * intent, falling back to a default string when it is empty. The base scan activity calls the
 * overridden hooks to set the texts, build the bottom view and deliver scan results, with the
 * light switch turned off.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivityScan;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.TitleView;

/**
 * 前台會員掃描界面（包含輸入手機號搜索的功能）
 */
public class ActivityReceptionistMemberScan extends BaseActivityScan
		implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Extra key for an optional title; null or empty selects the default title.
	 */
	private static final String INTENT_TITLE = "intent_title";

	private EditText etInputMemberPhone;
	private TextView tvConfirm;

	private String mTitle;

	public static void redirectToActivity(Activity activity, String title) {
		Intent intent = new Intent(activity, ActivityReceptionistMemberScan.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_TITLE, title);
		activity.startActivity(intent);
	}

	@Override
	protected void initText(TitleView titleView, TextView scanTextView) {
		if (TextUtils.isEmpty(mTitle)) {
			titleView.setTitle(R.string.txt_receptionist_member_scan_title);
		} else {
			titleView.setTitle(mTitle);
		}
		scanTextView.setText(R.string.txt_receptionist_member_scan_subtitle);
	}

	@Override
	protected boolean showLightSwitch() {
		return false;
	}

	@Override
	protected View initBottomView() {
		View bottomView = LayoutInflater.from(mActivity).inflate(R.layout.view_receptionist_member_scan_bottom, null);
		etInputMemberPhone = (EditText) bottomView.findViewById(R.id.et_receptionist_member_scan_bottom);
		tvConfirm = (TextView) bottomView.findViewById(R.id.tv_receptionist_member_scan_bottom_confirm);
		tvConfirm.setOnClickListener(this);
		etInputMemberPhone.setOnEditorActionListener(this);
		return bottomView;
	}

	/**
	 * A result containing all three markers is cut to the text after the first "{-[" and before
	 * the next "(vip)". For example, "...?authCode=x&i=#{-[123(vip)" searches "123". Any other
	 * result is searched unchanged. Every path returns true.
	 */
	@Override
	protected boolean onQRCode(final String result) {
		if (result.contains("?authCode=") && result.contains("&i=#{-[") && result.contains("(vip)")) {
			String phone = result.split("\\{-\\[")[1].split("\\(vip\\)")[0];
			searchMember(phone);
		} else {
			searchMember(result);
		}
		return true;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getIntent().getStringExtra(INTENT_TITLE);
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first so the base class still handles its own views.
		super.onClick(v);
		if (v == tvConfirm) {
			if (!TextUtils.isEmpty(etInputMemberPhone.getText().toString())) {
				searchMember(etInputMemberPhone.getText().toString());
			} else {
				ToastUtils.show(R.string.toast_receptionist_member_scan_empty);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action triggers a search. Returning false leaves the rest of the action to
		// the editor's default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (!TextUtils.isEmpty(etInputMemberPhone.getText().toString())) {
				searchMember(etInputMemberPhone.getText().toString());
			} else {
				ToastUtils.show(R.string.toast_receptionist_member_scan_empty);
			}
		}
		return false;
	}
}
