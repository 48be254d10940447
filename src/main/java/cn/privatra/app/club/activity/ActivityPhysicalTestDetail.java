/*
 * Lets a club user create or edit one physical test record: body measurements typed into text
 * fields, a test date and a grid of photos, and, for an existing record, delete it. Callers start
 * it through redirectToActivityCreate or redirectToActivityEdit, which put the mode, the record
 * and the member id in the intent. onCreate must run initVariable before initView, because the
 * view setup reads mItem and mType. On confirm, new local photos are uploaded first, and the
 * upload listener then merges their URLs into mItem.images before commitDataToServer posts every
 * field; with no new photos the post goes out at once. mItem is the shared state: refreshView
 * reads it, and the date picker, the upload listener and server responses write it.
 */
package cn.privatra.app.club.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterPhysicalTestImages;
import cn.privatra.app.club.model.ItemPhysicalTestData;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.MeasuredGridView;
import cn.privatra.app.common.view.TitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also the date picker's listener, so onDateSet receives the day chosen in dialogDate.
 */
public class ActivityPhysicalTestDetail extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_ITEM = "intent_item";
    private static final String INTENT_VIP_USER_ID = "intent_vip_user_id";
    private ActivityPhysicalTestDetail mActivity;
    private RequestQueue mQueue;

    private View ivBack;
    private View tvConfirm;
    private View layTime;
    private TextView tvTime;
    private EditText etHeight;
    private EditText etWeight;
    private EditText etBMI;
    private EditText etFatRate;
    private EditText etFat;
    private EditText etMetabolicRate;
    private EditText etWHR;
    private EditText etWater;
    private EditText etMuscle;
    private EditText etBicepsLeft;
    private EditText etBicepsRight;
    private EditText etChest;
    private EditText etWaistLine;
    private EditText etHipLines;
    private EditText etThighLeft;
    private EditText etThighRight;
    private EditText etCalfLeft;
    private EditText etCalfRight;
    private MeasuredGridView gvImages;
    private View layDelete;

    /**
     * Create or Edit, read from the intent; it decides whether mItem starts empty and whether the
     * delete row is shown.
     */
    private Type mType;
    /**
     * 0 when the intent carries none, and then it is left out of every request.
     */
    private int mVipUserId;
    private ItemPhysicalTestData mItem;
    private DatePickerDialog dialogDate;

    private AdapterPhysicalTestImages mAdapter;

    /**
     * Sent through the intent as a Serializable extra and read back by getSerializableExtra in
     * initVariable.
     */
    private enum Type {
        Create,
        Edit,
    }

    /**
     * Opens the screen for a new record; FLAG_ACTIVITY_NEW_TASK lets a Context that is not an
     * Activity start it.
     */
    public static void redirectToActivityCreate(Context attach, int vipUserId) {
        Intent intent = new Intent(attach, ActivityPhysicalTestDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TYPE, Type.Create);
        intent.putExtra(INTENT_VIP_USER_ID, vipUserId);
        attach.startActivity(intent);
    }

    /**
     * Opens the screen on an existing record passed as a Serializable extra; changes reach the
     * server only through commitDataToServer on confirm.
     */
    public static void redirectToActivityEdit(Context attach, ItemPhysicalTestData item, int vipUserId) {
        Intent intent = new Intent(attach, ActivityPhysicalTestDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TYPE, Type.Edit);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_VIP_USER_ID, vipUserId);
        attach.startActivity(intent);
    }

    private Dialog dialogWait;

    /**
     * Request code that onActivityResult matches to drop an image from the grid; exposed through
     * getDeleteImageRequestCode.
     */
    private final int REQUEST_CODE_DELETE_IMAGE = 3;

    public int getDeleteImageRequestCode() {
        return REQUEST_CODE_DELETE_IMAGE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on, so a canceled picker or a delete-image screen closed with
        // Back leaves the grid as it was.
        if (resultCode == RESULT_OK) {
            // 89: request code of the picture selector
            if (requestCode == SelectPicUtils.REQUEST_CODE) {
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                mAdapter.addImagePaths(selectList);
            } else if (requestCode == getDeleteImageRequestCode()) {
                mAdapter.deleteImage();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_test_detail);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterPhysicalTestImages(mActivity);
        // Created here, before any upload can start, because uploadImagesToServer hands this
        // listener to TaskUploadFiles.
        mOnUploadTestImageListener = new OnUploadTestImageListener();
        mVipUserId = getIntent().getIntExtra(INTENT_VIP_USER_ID, 0);
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        // A new record starts at the current time so the date label and the date dialog have a day
        // to show; in Edit mode the record comes from the intent instead.
        if (mType == Type.Create) {
            mItem = new ItemPhysicalTestData();
            mItem.physicalTime = System.currentTimeMillis();
        } else {
            mItem = (ItemPhysicalTestData) getIntent().getSerializableExtra(INTENT_ITEM);
        }
    }

    private void initView() {
        TitleView layTitle = findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        tvConfirm = layTitle.addTextButton(false, getString(R.string.txt_physical_test_detail_confirm));
        layTime = findViewById(R.id.lay_physical_test_detail_time);
        tvTime = (TextView) findViewById(R.id.tv_physical_test_detail_time);
        etHeight = (EditText) findViewById(R.id.et_physical_test_detail_height);
        etWeight = (EditText) findViewById(R.id.et_physical_test_detail_weight);
        etBMI = (EditText) findViewById(R.id.et_physical_test_detail_bmi);
        etFatRate = (EditText) findViewById(R.id.et_physical_test_detail_physical_fat_rate);
        etFat = (EditText) findViewById(R.id.et_physical_test_detail_fat);
        etMetabolicRate = (EditText) findViewById(R.id.et_physical_test_detail_metabolic_rate);
        etWHR = (EditText) findViewById(R.id.et_physical_test_detail_whr);
        etWater = (EditText) findViewById(R.id.et_physical_test_detail_water);
        etMuscle = (EditText) findViewById(R.id.et_physical_test_detail_muscle);
        etBicepsLeft = (EditText) findViewById(R.id.et_physical_test_detail_biceps_left);
        etBicepsRight = (EditText) findViewById(R.id.et_physical_test_detail_biceps_right);
        etChest = (EditText) findViewById(R.id.et_physical_test_detail_chest);
        etWaistLine = (EditText) findViewById(R.id.et_physical_test_detail_waist_line);
        etHipLines = (EditText) findViewById(R.id.et_physical_test_detail_hip_lines);
        etThighLeft = (EditText) findViewById(R.id.et_physical_test_detail_thigh_left);
        etThighRight = (EditText) findViewById(R.id.et_physical_test_detail_thigh_right);
        etCalfLeft = (EditText) findViewById(R.id.et_physical_test_detail_calf_left);
        etCalfRight = (EditText) findViewById(R.id.et_physical_test_detail_calf_right);
        gvImages = (MeasuredGridView) findViewById(R.id.gv_physical_test_detail_images);
        gvImages.setColumnWidth(ScreenUtils.dip2px(mActivity, 70));
        // The column count is the integer quotient of screen width by the 70dp column width, with
        // the remainder dropped; for example, 1080 px with 210 px columns gives 5.
        int sc = ScreenUtils.getScreenWidth(mActivity);
        int wd = ScreenUtils.dip2px(mActivity, 70);
        int n = sc / wd;
        gvImages.setNumColumns(n);
        layDelete = findViewById(R.id.lay_physical_test_detail_delete);
        // Create mode hides the delete row because there is no stored record to delete yet.
        if (mType == Type.Create) {
            layDelete.setVisibility(View.GONE);
        } else {
            layDelete.setVisibility(View.VISIBLE);
        }

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        // The date dialog is built once at mItem.physicalTime; onClick moves it to the current
        // value before each show.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mItem.physicalTime);
        dialogDate = new DatePickerDialog(mActivity, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        layTime.setOnClickListener(this);
        layDelete.setOnClickListener(this);
    }

    private void bindData() {
        gvImages.setAdapter(mAdapter);
        refreshView();
    }

    /**
     * Copies every mItem value into the form and hands mItem.images to the adapter; it runs at
     * start and again after a server fetch replaces mItem.
     */
    private void refreshView() {
        refreshTime();
        setValueToEditText(etHeight, mItem.height);
        setValueToEditText(etWeight, mItem.weight);
        setValueToEditText(etBMI, mItem.bmi);
        setValueToEditText(etFatRate, mItem.fatRate);
        setValueToEditText(etFat, mItem.fat);
        setValueToEditText(etMetabolicRate, mItem.metabolicRate);
        setValueToEditText(etWHR, mItem.whr);
        setValueToEditText(etWater, mItem.water);
        setValueToEditText(etMuscle, mItem.muscle);
        setValueToEditText(etBicepsLeft, mItem.bicepsLeft);
        setValueToEditText(etBicepsRight, mItem.bicepsRight);
        setValueToEditText(etChest, mItem.chest);
        setValueToEditText(etWaistLine, mItem.waistLine);
        setValueToEditText(etHipLines, mItem.hipLines);
        setValueToEditText(etThighLeft, mItem.thighLeft);
        setValueToEditText(etThighRight, mItem.thighRight);
        setValueToEditText(etCalfLeft, mItem.calfLeft);
        setValueToEditText(etCalfRight, mItem.calfRight);
        mAdapter.notifyDataSetChanged(mItem.images);
    }

    private void refreshTime() {
        // A time of 0 means no date and shows as an empty label.
        if (mItem.physicalTime != 0L) {
            tvTime.setText(DateUtils.formatDate(mItem.physicalTime, getString(R.string.time_format_date)));
        } else {
            tvTime.setText("");
        }
    }

    /**
     * Zero shows as blank and other values keep at most two decimals; for example, 72.456 shows as
     * "72.46" and 70.0 as "70".
     */
    private void setValueToEditText(EditText et, double value) {
        if (value == 0) {
            et.setText("");
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            et.setText(df.format(value));
        }
    }

    /**
     * Fetches the record by id, plus the member id when set, and on cn 0 replaces mItem with the
     * parsed data and redraws the form; a parse failure is only printed and onError does nothing.
     */
    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", String.valueOf(mItem.id));
        if (mVipUserId != 0) {
            params.put("vipUserId", String.valueOf(mVipUserId));
        }
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/physicalRecord/get-one", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        mItem = ItemPhysicalTestData.parseItem(item.data);
                        refreshView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    private void commitDataToServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The id is sent only when nonzero, so a new record posts without one.
        if (mItem.id != 0) {
            params.put("id", String.valueOf(mItem.id));
        }
        if (mVipUserId != 0) {
            params.put("vipUserId", String.valueOf(mVipUserId));
        }
        try {
            // physicalTime is kept in milliseconds but sent in whole seconds; for example, 12345
            // ms is sent as "12".
            params.put("physicalTime", String.valueOf(mItem.physicalTime / 1000));
            params.put("height", getValueFromEditText(etHeight));
            params.put("weight", getValueFromEditText(etWeight));
            params.put("bmi", getValueFromEditText(etBMI));
            params.put("physicalFat", getValueFromEditText(etFatRate));
            params.put("tz", getValueFromEditText(etFat));
            params.put("dxl", getValueFromEditText(etMetabolicRate));
            params.put("ytb", getValueFromEditText(etWHR));
            params.put("sfhl", getValueFromEditText(etWater));
            params.put("jrhl", getValueFromEditText(etMuscle));
            params.put("bicepsLeft", getValueFromEditText(etBicepsLeft));
            params.put("bicepsRight", getValueFromEditText(etBicepsRight));
            params.put("chest", getValueFromEditText(etChest));
            params.put("waistline", getValueFromEditText(etWaistLine));
            params.put("hiplines", getValueFromEditText(etHipLines));
            params.put("thighLeft", getValueFromEditText(etThighLeft));
            params.put("thighRight", getValueFromEditText(etThighRight));
            params.put("calfLeft", getValueFromEditText(etCalfLeft));
            params.put("calfRight", getValueFromEditText(etCalfRight));
        } catch (NumberFormatException e) {
            dialogWait.dismiss();
            ToastUtils.show(R.string.toast_physical_test_detail_send_fail);
            return;
        }
        // The image URLs assembled by onClick or the upload listener go out as one JSON array
        // string under "realavatar".
        JSONArray ja = new JSONArray(mItem.images);
        params.put("realavatar", ja.toString());
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/physicalRecord/addEdit", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // cn 0 marks success and closes the screen; otherwise the server's message is
                    // toasted and the form stays open for another try.
                    if (base.cn == 0) {
                        finish();
                        ToastUtils.show(R.string.toast_physical_test_detail_send_success);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (Exception e) {
                    ToastUtils.show(R.string.toast_physical_test_detail_send_fail);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_physical_test_detail_send_fail);
            }
        });
    }

    /**
     * An empty field is sent as "0", the same value that shows as blank, so empty and zero
     * round-trip the same way. Text that is not a number throws NumberFormatException, which
     * commitDataToServer catches.
     */
    private String getValueFromEditText(EditText et) {
        if (TextUtils.isEmpty(et.getText())) {
            return "0";
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            return df.format(Double.parseDouble(et.getText().toString()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == tvConfirm) {
            // The wait dialog shown here is dismissed only by commitDataToServer (a field that is
            // not a number, or the commit callbacks) or by the upload failure callbacks.
            dialogWait.show();
            // New local paths force an upload first. With none, mItem.images is rebuilt from the
            // adapter's URLs alone, so URLs removed in the grid are dropped from the record.
            if (mAdapter.getPaths().size() > 0) {
                uploadImagesToServer();
            } else {
                mItem.images.clear();
                mItem.images.addAll(mAdapter.getUrls());
                commitDataToServer();
            }
        } else if (v == layTime) {
            // The dialog is reset to the stored day before each show, so a pick the user canceled
            // earlier does not carry over.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mItem.physicalTime);
            dialogDate.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialogDate.show();
        }else if(v==layDelete){
            showDeleteDialog();
        }
    }

    /**
     * Asks for confirmation; only onConfirm posts the delete.
     */
    private void showDeleteDialog(){
        DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_physical_test_detail_delete_title),
                getString(R.string.txt_physical_test_detail_delete_content), new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        deleteItemToServer();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    /**
     * Deletes by mItem.id alone. The server's message is toasted whether or not cn is 0, and the
     * screen closes only on cn 0.
     */
    private void deleteItemToServer(){
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", String.valueOf(mItem.id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/physical-record/delete-one", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    ToastUtils.show(item.message);
                    if(item.cn==0) {
                        finish();
                    }
                } catch (JSONException e) {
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

    private TaskUploadFiles.OnUploadFilesListener mOnUploadTestImageListener;

    /**
     * Uploads every local path held by the adapter; only the current time in milliseconds is
     * inserted into the remote name template here, and the braced tokens pass through unchanged to
     * TaskUploadFiles.
     */
    private void uploadImagesToServer() {
        new TaskUploadFiles(mQueue).startUpload(mAdapter.getPaths(), "physicalTest/{year}/{mon}/from/{year}{mon}/{day}/"
                + System.currentTimeMillis() + "{random}{.suffix}", mOnUploadTestImageListener);
    }

    /**
     * Continues the confirm flow after uploads: success commits the record, either failure
     * callback closes the wait dialog and toasts, and the other callbacks do nothing.
     */
    private class OnUploadTestImageListener implements TaskUploadFiles.OnUploadFilesListener {
        @Override
        public void onGetUpyunSecretSuccess(String secret, String token) {

        }

        @Override
        public void onGetUpyunSecretFail() {
            ToastUtils.show(R.string.toast_physical_test_detail_upload_pic_fail);
            dialogWait.dismiss();
        }

        @Override
        public void onCancelSuccess() {

        }

        @Override
        public void onSuccess(List<String> urlList) {
            // Kept URLs come first, followed by the newly uploaded ones in the order urlList gives
            // them.
            mItem.images.clear();
            mItem.images.addAll(mAdapter.getUrls());
            mItem.images.addAll(urlList);
            commitDataToServer();
        }

        @Override
        public void onSingleSuccess(int totalNum, int num, String url) {

        }

        @Override
        public void onUploadFileError(String error) {
            ToastUtils.show(R.string.toast_physical_test_detail_upload_pic_fail);
            dialogWait.dismiss();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, hence the +1; a picked month index of 0 is written as
        // "1". The day string is parsed back into milliseconds and shown by refreshTime, and
        // nothing is sent until confirm.
        String date = year + "-" + (month + 1) + "-" + dayOfMonth;
        mItem.physicalTime = DateUtils.dateStringToDate(date, "yyyy-MM-dd").getTime();
        refreshTime();
    }
}
