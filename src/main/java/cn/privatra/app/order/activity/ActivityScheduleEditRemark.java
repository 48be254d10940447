/*
 * Lets the user edit a schedule's remark and save it to the server. A caller starts it through
 * redirectToActivity with a schedule ID and the current remark. onCreate reads those extras, fills
 * the text field and wires the back and confirm buttons. Confirm posts the ID and the edited text
 * through this activity's own Volley queue while a wait dialog shows. When the response's cn field
 * is 0, it returns RESULT_OK with the new remark under INTENT_REMARK and finishes; the queue is
 * stopped in onDestroy.
 */
package cn.privatra.app.order.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 编辑排课备注 <br>
 */
public class ActivityScheduleEditRemark extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_ID = "intent_id";
    /**
     * INTENT_REMARK is public so the caller can read the saved remark from the result Intent in
     * onActivityResult; INTENT_ID is only read inside this class.
     */
    public static final String INTENT_REMARK = "intent_remark";

    private Activity mActivity;
    private RequestQueue mQueue;
    private int mScheduleId;
    private String mRemark;
    private Dialog dialogWait;

    private View ivBack;
    private View tvConfirm;

    private EditText etRemark;

    /**
     * @param schedulId 排课ID
     * @param remark    排课备注
     */
    public static void redirectToActivity(Activity activity, int schedulId, String remark, int requestCode) {
        Intent intent = new Intent(activity, ActivityScheduleEditRemark.class);
        intent.putExtra(INTENT_ID, schedulId);
        intent.putExtra(INTENT_REMARK, remark);
        // Starting for a result is what lets the caller receive the RESULT_OK data set after a
        // successful save; requestCode is passed through unchanged.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_edit_remark);
        // The order matters: initVariable must fill mRemark before bindData writes it to the
        // field, and initView must find both buttons before initListener attaches to them.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // The queue is created for this screen alone in initVariable, so it is stopped when the
        // screen goes away.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // A missing ID falls back to 0 and is still posted as "0"; a missing remark gives null,
        // which bindData passes straight to setText.
        mScheduleId = getIntent().getIntExtra(INTENT_ID, 0);
        mRemark = getIntent().getStringExtra(INTENT_REMARK);
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.lay_title);
        ivBack = title.getBackButton();
        tvConfirm = title.addTextButton(false, getString(R.string.confirm));

        etRemark = (EditText) findViewById(R.id.et_schedule_edit_remark);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        etRemark.setText(mRemark);
    }

    private void sendDataToServer() {
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("scheduleId", String.valueOf(mScheduleId));
        // The text is read when confirm is pressed, so whatever is in the field is posted, even if
        // it is unchanged.
        params.put("remark", etRemark.getText().toString());

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/scheduleAddRemark", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            dialogWait.dismiss();
                            ItemResponseBase response = ItemResponseBase.parse(result);
                            // A cn of 0 means success; any other value keeps the screen open. The
                            // server message is toasted in both cases, after finish() on success.
                            if (response.cn == 0) {
                                Intent data = new Intent();
                                // The field is read again when the response arrives, and that text
                                // is what the caller gets back.
                                data.putExtra(INTENT_REMARK, etRemark.getText().toString());
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                            ToastUtils.show(response.message);

                        } catch (JSONException e) {
                            // The wait dialog was already dismissed before parsing, so a parse
                            // failure only needs the generic network-error toast.
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity because both buttons were taken from the TitleView in
        // initView.
        if (v == ivBack) {
            finish();

        } else if (v == tvConfirm) {
            sendDataToServer();
        }
    }
}
