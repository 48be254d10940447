/*
 * Lets the user build a new training plan or edit an existing one as weeks of days, each day
 * holding stages, with a cover image, title, description, period, difficulty and an optional
 * password. One ItemMakePlan, mItem, is the single model: header dialogs, the week dialog and
 * results from the day editor all write into it, and refreshList flattens it into the row list
 * that AdapterMakePlan shows. Saving runs savePlan, then uploadImage if a new cover was picked,
 * then savePlanToServer. The steps are chained through mHandler messages so that each one and its
 * failure handling run on the main thread.
 */
package cn.privatra.app.plan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.UserCacheUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.plan.adapter.AdapterMakePlan;
import cn.privatra.app.plan.adapter.AdapterPlanDifficultySpinner;
import cn.privatra.app.plan.model.ItemMakePlan;
import cn.privatra.app.plan.model.ItemMakePlanDay;
import cn.privatra.app.plan.model.ItemMakePlanRow;
import cn.privatra.app.plan.model.ItemMakePlanStage;
import cn.privatra.app.plan.model.ItemMakePlanWeek;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The activity is its own listener for title and header clicks, list item clicks, the difficulty
 * spinner and the adapter's row delete callbacks.
 */
public class ActivityMakePlan extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterMakePlan.IMakePlanDeleteRow, AdapterView.OnItemSelectedListener {

    /**
     * Carries the ItemMakePlan into this activity for editing. The edited ItemMakePlanDay is also
     * read back from the day editor's result under this key.
     */
    private static final String INTENT_ITEM = "intent_item";
    private static final String INTENT_TYPE = "intent_type";
    /**
     * Message codes handled by mHandler.
     */
    private static final int MSG_REFRESH_LIST = 1001;
    private static final int MSG_UPLOAD_IMAGE_FAIL = 1004;
    private static final int MSG_SAVE_PLAN_TO_SERVICE = 1005;
    private static final int MSG_SAVE_PLAN_TO_SERVICE_FAIL = 1006;

    /**
     * Launch modes read in bindData; a missing extra is treated as create.
     */
    private static final int TYPE_CREATE = 0;
    private static final int TYPE_EDIT = 1;
    /**
     * Request code for the day editor. It must differ from SelectPicUtils.REQUEST_CODE so
     * onActivityResult can tell the two results apart.
     */
    private static final int REQUEST_EDIT_DAY = 2003;
    /**
     * Preference key whose default of true makes the tips show on the first visit only.
     */
    private final String SP_FIRST_HERE = "make_plan_first_in";
    private TitleView layTitle;
    private ListView lvMakePlan;
    private View layBack;
    private View layHelp;
    private View layDone;
    private ImageView ivTips;
    //header
    private View layHeaderEditable;
    private RoundedImageView ivPlanTakePhoto;
    private ImageView ivPlanCover;
    private EditText etPlanTitle;
    private ImageView ivPlanDifficulty;
    private TextView tvPlanPeriod;
    private RoundedImageView ivUserAvatar;
    private TextView tvUserName;
    private EditText etPlanDescription;

    private Activity mActivity;
    private RequestQueue mQueue;
    private List<ItemMakePlanRow> mRows;
    private AdapterMakePlan mAdapter;

    /**
     * The plan being built. refreshList derives every row from it, and savePlanToServer sends it.
     */
    private ItemMakePlan mItem;
    /**
     * Current tip page, cycling 0 to 4 in showTips.
     */
    private int mTipsStep;
    /**
     * Local path of a newly cropped cover that has not been uploaded yet. When it is non-null,
     * refreshHeader shows it instead of the remote cover and savePlan uploads it first.
     */
    private String mTempCoverPath;
    /**
     * Week being edited in the week dialog, or -1 when the dialog adds a new week.
     */
    private int mTempWeekIndex = -1;
    private Dialog dialogAddWeek;
    private EditText etAddDialogTitle;
    private EditText etAddDialogDescription;
    private Dialog dialogEditPlan;
    private EditText etEditDialogTitle;
    private EditText etEditDialogPeriod;
    private Spinner spDifficulty;
    /**
     * Difficulty picked in the header dialog, 1-based. It reaches mItem only when the dialog is
     * confirmed.
     */
    private int mTempDifficulty;
    private Dialog dialogFinish;
    private Dialog dialogSave;
    private View.OnClickListener mOnEditWeekDialogClick;
    private View.OnClickListener mOnEditPlanDialogClick;

    /**
     * Opens an empty plan in create mode; the caller's requestCode receives RESULT_OK after a
     * successful save.
     */
    public static void redirectToActivityCreate(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityMakePlan.class);
        intent.putExtra(INTENT_TYPE, TYPE_CREATE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fetches the full plan by id behind a progress dialog, then opens edit mode with it. If the
     * response code is not 0 or the plan does not parse, the dialog closes and nothing opens.
     */
    public static void redirectToActivityEdit(final Activity activity, RequestQueue queue, int planId, final int requestCode) {
        final Dialog dialog = DialogUtils.createWaitProgressDialog(activity, null);
        dialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", String.valueOf(planId));
        VolleyUtils.post(queue, Constant.ROOT_URL + "app/customplan/get-one", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                ItemResponseBase item = null;
                try {
                    item = ItemResponseBase.parse(response);
                    // A code of 0 means success, both here and in the other server calls in this
                    // class.
                    if (item.cn == 0) {
                        ItemMakePlan plan = ItemMakePlan.parseItem(item.data.getJSONObject("customPlan"));
                        if (plan != null) {
                            Intent intent = new Intent(activity, ActivityMakePlan.class);
                            intent.putExtra(INTENT_ITEM, plan);
                            intent.putExtra(INTENT_TYPE, TYPE_EDIT);
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_load_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_load_error);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so backing out of the day editor or the picture picker
        // leaves the plan unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_EDIT_DAY) {
                ItemMakePlanDay day = (ItemMakePlanDay) data.getSerializableExtra(INTENT_ITEM);
                // A non-empty password set in the day editor becomes the plan-wide password.
                // refreshList then copies it into every day.
                if (!day.password.isEmpty()) {
                    mItem.password = day.password;
                }
                // Rows for existing days carry dayIndex below the day count, so the day is
                // replaced. The add-day row carries dayIndex equal to the count, so the day is
                // appended. For example, a week with 3 days gets dayIndex 3 from its add-day row,
                // and the new day lands at the end.
                if (day.dayIndex < mItem.weeks.get(day.weekIndex).days.size()) {
                    mItem.weeks.get(day.weekIndex).days.set(day.dayIndex, day);
                } else {
                    mItem.weeks.get(day.weekIndex).days.add(day);
                }
                refreshList();
            } else if (requestCode == SelectPicUtils.REQUEST_CODE) {
                List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
                // Only the first selected image is used, and its cropped file becomes the pending
                // cover.
                mTempCoverPath = images.get(0).getCutPath();
                Bitmap bitmap = BitmapFactory.decodeFile(mTempCoverPath);
                ivPlanCover.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_plan);
        // The order matters: initVariable creates the adapter and dialog listeners, initView finds
        // the views, initListener wires them, and bindData needs all of them.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the request queue so no more Volley requests are dispatched for this screen.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mRows = new ArrayList<>();
        // The adapter is given mRows, which refreshList later refills, and this activity as the
        // delete callback.
        mAdapter = new AdapterMakePlan(this, mRows, this);
        mOnEditWeekDialogClick = new OnEditWeekDialogClick();
        mOnEditPlanDialogClick = new OnEditPlanDialogClick();
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        // Help and save buttons are added to the custom title bar; the help icon gets 8dp of
        // padding.
        layHelp = layTitle.addImageButton(false, R.drawable.ic_title_help, ScreenUtils.dip2px(mActivity, 8));
        layDone = layTitle.addTextButton(false, getString(R.string.txt_make_plan_title_save));
        ivTips = (ImageView) findViewById(R.id.iv_make_plan_tips);
        lvMakePlan = (ListView) findViewById(R.id.lv_make_plan);
        initListViewHeader();
    }

    private void initListViewHeader() {
        View layHeader = View.inflate(this, R.layout.view_make_plan_top, null);
        // The header takes list position 0, so every row position in onItemClick is shifted by
        // one.
        lvMakePlan.addHeaderView(layHeader);
        ivPlanTakePhoto = (RoundedImageView) layHeader.findViewById(R.id.iv_make_plan_take_photo);
        ivPlanCover = (ImageView) layHeader.findViewById(R.id.iv_make_plan_cover);
        layHeaderEditable = layHeader.findViewById(R.id.lay_make_plan_editable);
        etPlanTitle = (EditText) layHeader.findViewById(R.id.et_make_plan_title);
        ivPlanDifficulty = (ImageView) layHeader.findViewById(R.id.iv_make_plan_difficulty);
        tvPlanPeriod = (TextView) layHeader.findViewById(R.id.tv_make_plan_period);
        tvUserName = (TextView) layHeader.findViewById(R.id.tv_make_plan_user);
        ivUserAvatar = (RoundedImageView) layHeader.findViewById(R.id.iv_make_plan_user);
        etPlanDescription = (EditText) layHeader.findViewById(R.id.et_make_plan_description);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layHelp.setOnClickListener(this);
        layDone.setOnClickListener(this);
        ivTips.setOnClickListener(this);
        ivPlanTakePhoto.setOnClickListener(this);
        etPlanTitle.setOnClickListener(this);
        lvMakePlan.setOnItemClickListener(this);
        layHeaderEditable.setOnClickListener(this);
    }

    /**
     * The adapter is attached here, after the header was added in initView.
     */
    private void bindData() {
        lvMakePlan.setAdapter(mAdapter);
        int type = getIntent().getIntExtra(INTENT_TYPE, TYPE_CREATE);
        // A new plan starts with defaults: 30-day period, difficulty 1, and one week containing
        // one day with one stage, all titled from string resources.
        if (type == TYPE_CREATE) {
            layTitle.setTitle(R.string.txt_make_plan_title);
            mItem = new ItemMakePlan();
            // The owner is the logged-in user id kept in preferences.
            mItem.userId = SPUtils.getInstance().getInt("userid");
            mItem.period = 30;
            mItem.difficulty = 1;
            ItemMakePlanWeek week = new ItemMakePlanWeek();
            week.title = getString(R.string.txt_make_plan_default_week_title);
            week.description = getString(R.string.txt_make_plan_default_week_des);
            ItemMakePlanDay day = new ItemMakePlanDay();
            day.title = getString(R.string.txt_make_plan_default_day_title);
            ItemMakePlanStage stage = new ItemMakePlanStage();
            stage.title = getString(R.string.txt_make_plan_default_stage_title);
            day.stages.add(stage);
            week.days.add(day);
            mItem.weeks.add(week);
        } else {
            layTitle.setTitle(R.string.txt_make_plan_edit_title);
            mItem = (ItemMakePlan) getIntent().getSerializableExtra(INTENT_ITEM);
        }
        refreshHeader();
        refreshList();
        // Only new plans ask the server for a default cover. The reply arrives later and replaces
        // the blank cover.
        if (type == TYPE_CREATE) {
            getDefaultCoverFromServer();
        }
        //显示第一次进入提示
        if (SPUtils.getInstance().getBoolean(SP_FIRST_HERE, true)) {
            showTips();
            SPUtils.getInstance().putBoolean(SP_FIRST_HERE, false);
        }
    }

    /**
     * Copies mItem into the header views. A pending local cover wins over the remote cover URL.
     */
    private void refreshHeader() {
        UserCacheUtils.setUserAvatar(mItem.userId + "", ivUserAvatar);
        UserCacheUtils.setUserName(mItem.userId + "", tvUserName, "");
        ivPlanDifficulty.setImageResource(mItem.getDifficultyRes());
        tvPlanPeriod.setText(getString(R.string.txt_make_plan_header_period, mItem.period));
        etPlanTitle.setText(mItem.title);
        etPlanDescription.setText(mItem.description);
        if (TextUtils.isEmpty(mTempCoverPath)) {
            ImageUtils.loadImage(mActivity, mItem.cover, ivPlanCover, 0);
        } else {
            ivPlanCover.setImageURI(Uri.parse(mTempCoverPath));
        }
    }

    /**
     * Rebuilds mRows from mItem. Each week gets a week row, one row per day and an add-day row,
     * and one add-week row ends the list. For example, weeks with 2 and 1 days give W0, D0.0,
     * D0.1, Add(0,2), W1, D1.0, Add(1,1), AddWeek, which is 8 rows.
     */
    private void refreshList() {
        mRows.clear();
        for (int w = 0; w < mItem.weeks.size(); w++) {
            ItemMakePlanRow weekRow = new ItemMakePlanRow(ItemMakePlanRow.TYPE_WEEK);
            ItemMakePlanWeek week = mItem.weeks.get(w);
            weekRow.weekTitle = week.title;
            weekRow.weekDescription = week.description;
            weekRow.weekIndex = w;
            mRows.add(weekRow);
            for (int d = 0; d < week.days.size(); d++) {
                ItemMakePlanRow dayRow = new ItemMakePlanRow(ItemMakePlanRow.TYPE_DAY);
                ItemMakePlanDay day = week.days.get(d);
                dayRow.weekIndex = w;
                dayRow.dayIndex = d;
                dayRow.dayTitle = day.title;
                // The model stores the lock flag as an int, where 1 means locked.
                dayRow.isLocked = day.isLocked == 1;
                dayRow.password = mItem.password;

                // Writes the plan password and the current indices back into each day. After a
                // deletion or an insert, the indices the day editor returns still match the day's
                // real position.
                day.password = dayRow.password;
                day.weekIndex = w;
                day.dayIndex = d;
                mRows.add(dayRow);
            }
            ItemMakePlanRow addDayRow = new ItemMakePlanRow(ItemMakePlanRow.TYPE_ADD_DAY);
            addDayRow.weekIndex = w;
            addDayRow.dayIndex = week.days.size();
            addDayRow.password = mItem.password;
            mRows.add(addDayRow);
        }
        mRows.add(new ItemMakePlanRow(ItemMakePlanRow.TYPE_ADD_WEEK));
        // The adapter is refreshed through the handler rather than directly, so the refresh runs
        // in a later pass on the handler's thread.
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    /**
     * Errors are ignored here; the plan keeps an empty cover until the user picks one.
     */
    private void getDefaultCoverFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/customplan/get-plan-cover", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                ItemResponseBase item = null;
                try {
                    item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        mItem.cover = item.data.getString("background");
                        ImageUtils.loadImage(mActivity, mItem.cover, ivPlanCover, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * The dialog is built once and reused. It is sized to 85% of the screen width, and its fields
     * are reloaded from mItem on every show, so edits discarded with cancel do not reappear.
     */
    private void showEditHeaderDialog() {
        if (dialogEditPlan == null) {
            dialogEditPlan = new Dialog(mActivity, R.style.CustomDialog);
            View dialogView = View.inflate(mActivity, R.layout.dialog_make_plan_header_edit, null);
            View layDialog = dialogView.findViewById(R.id.lay_dialog);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
            params.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.85);
            layDialog.setLayoutParams(params);
            etEditDialogTitle = (EditText) dialogView.findViewById(R.id.et_dialog_make_plan_title);
            etEditDialogPeriod = (EditText) dialogView.findViewById(R.id.et_dialog_make_plan_period);
            spDifficulty = (Spinner) dialogView.findViewById(R.id.sp_dialog_make_plan_difficulty);
            AdapterPlanDifficultySpinner adapter = new AdapterPlanDifficultySpinner(mActivity, spDifficulty);
            spDifficulty.setAdapter(adapter);
            spDifficulty.setOnItemSelectedListener(this);
            dialogView.findViewById(R.id.tv_dialog_confirm).setOnClickListener(mOnEditPlanDialogClick);
            dialogView.findViewById(R.id.tv_dialog_cancel).setOnClickListener(mOnEditPlanDialogClick);
            dialogEditPlan.setContentView(dialogView);
        }
        // Resets the pending difficulty so a spinner change from a cancelled session is not
        // carried over.
        mTempDifficulty = mItem.difficulty;
        etEditDialogTitle.setText(mItem.title);
        etEditDialogPeriod.setText(String.valueOf(mItem.period));
        // Spinner positions are difficulty minus one; for example, difficulty 1 selects position
        // 0. onItemSelected maps it back.
        spDifficulty.setSelection(mTempDifficulty - 1);
        dialogEditPlan.show();
    }

    /**
     * When isAdd is true, the week and weekIndex arguments are ignored and the fields start empty.
     * Otherwise they are filled from the given week, and its index is remembered for the confirm
     * handler.
     */
    private void showEditWeekDialog(boolean isAdd, ItemMakePlanWeek week, int weekIndex) {
        if (dialogAddWeek == null) {
            dialogAddWeek = new Dialog(mActivity, R.style.CustomDialog);
            View dialogView = View.inflate(mActivity, R.layout.dialog_make_plan_add_week, null);
            View layDialog = dialogView.findViewById(R.id.lay_dialog);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
            params.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.85);
            layDialog.setLayoutParams(params);
            etAddDialogTitle = (EditText) dialogView.findViewById(R.id.et_dialog_add_week_title);
            etAddDialogDescription = (EditText) dialogView.findViewById(R.id.et_dialog_add_week_description);
            dialogView.findViewById(R.id.tv_dialog_confirm).setOnClickListener(mOnEditWeekDialogClick);
            dialogView.findViewById(R.id.tv_dialog_cancel).setOnClickListener(mOnEditWeekDialogClick);
            dialogAddWeek.setContentView(dialogView);
        }
        if (!isAdd) {
            mTempWeekIndex = weekIndex;
            etAddDialogTitle.setText(week.title);
            etAddDialogDescription.setText(week.description);
        } else {
            mTempWeekIndex = -1;
            etAddDialogTitle.setText("");
            etAddDialogDescription.setText("");
        }
        dialogAddWeek.show();
    }

    /**
     * Leaving asks for confirmation. Confirm runs the normal save, while cancel finishes without
     * saving or setting a result.
     */
    private void showFinishDialog() {
        if (dialogFinish == null) {
            dialogFinish = DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_make_plan_back_title), getString(R.string.txt_make_plan_back_content), getString(R.string.txt_make_plan_back_cancel), getString(R.string.txt_make_plan_back_confirm), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onConfirm() {
                    savePlan();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
        dialogFinish.show();
    }

    /**
     * Requires a non-empty header title and disables the save button while the request runs. Every
     * failure path in mHandler enables it again.
     */
    private void savePlan() {
        if (etPlanTitle.getText().toString().isEmpty()) {
            ToastUtils.show(R.string.toast_make_plan_empty_title);
            return;
        }
        mItem.title = etPlanTitle.getText().toString();
        layDone.setEnabled(false);
        if (dialogSave == null) {
            dialogSave = DialogUtils.createWaitProgressDialog(mActivity, null);
            dialogSave.setCanceledOnTouchOutside(false);
        }
        dialogSave.show();
        mItem.description = etPlanDescription.getText().toString();
        // If there is no pending cover, or its file no longer exists, saving skips the upload and
        // keeps the current cover value.
        if (mTempCoverPath == null || !new File(mTempCoverPath).exists()) {
            mHandler.sendEmptyMessage(MSG_SAVE_PLAN_TO_SERVICE);
        } else {
            uploadImage();
        }
    }

    private void uploadImage() {
        Calendar calendar = Calendar.getInstance();
        // The remote path is grouped by the YEAR, MONTH and DAY_OF_MONTH fields of Calendar. The
        // brace placeholders are passed through unchanged to the upload task.
        String remoteName = "custom/motion/" + calendar.get(Calendar.YEAR) + "/" + calendar.get(Calendar.MONTH) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "/{filename}_{random}{.suffix}";
        TaskUploadFiles task = new TaskUploadFiles(mQueue);
        task.startUpload(mTempCoverPath, remoteName, new TaskUploadFiles.OnUploadFilesListener() {
            @Override
            public void onGetUpyunSecretFail() {
                // The upload failing at its first request and a failed file upload both end in the
                // same upload-failure message.
                mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_FAIL);
            }

            @Override
            public void onGetUpyunSecretSuccess(String policy, String signature) {

            }

            @Override
            public void onSuccess(List<String> response) {

            }

            @Override
            public void onSingleSuccess(int orderId, int index, String response) {
                // The response for the uploaded file becomes the plan cover. Clearing the pending
                // path means a retry after a later server failure does not upload again.
                mItem.cover = response;
                mTempCoverPath = null;
                mHandler.sendEmptyMessage(MSG_SAVE_PLAN_TO_SERVICE);
            }

            @Override
            public void onCancelSuccess() {

            }

            @Override
            public void onUploadFileError(String msg) {
                mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_FAIL);
            }
        });
    }

    /**
     * Sends the whole plan as form fields, with weeks, days and stages serialized into the loop
     * JSON array. Any exception from building the params reaches the handler's catch, which
     * reports a save failure.
     */
    private void savePlanToServer() throws Exception {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("loop", ItemMakePlan.compoundPlan(mItem).getJSONArray("loop").toString());
        params.put("id", "" + mItem.id);
        params.put("title", "" + mItem.title);
        params.put("difficulty", "" + mItem.difficulty);
        params.put("icon", "" + mItem.icon);
        params.put("cover", "" + mItem.cover);
        params.put("explain", "" + mItem.description);
        params.put("cycle", "" + mItem.period);
        params.put("password", "" + mItem.password);
        // The same endpoint serves create and edit; the id field is taken from mItem.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/customplan/add-edit", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                ItemResponseBase item = null;
                try {
                    item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        ToastUtils.show(R.string.toast_make_plan_title_save_success);
                        // The caller sees RESULT_OK only after the server accepts the plan.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        mHandler.sendEmptyMessage(MSG_SAVE_PLAN_TO_SERVICE_FAIL);
                    }
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(MSG_SAVE_PLAN_TO_SERVICE_FAIL);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_SAVE_PLAN_TO_SERVICE_FAIL);
            }
        });
    }

    /**
     * 显示提示图片
     */
    private void showTips() {
        // Each call shows the next tip. Step 0 makes the overlay visible, steps 1 to 3 swap the
        // image, and step 4 hides it and clears the drawable. The step then wraps modulo 5, so the
        // next help click starts again at the first tip.
        switch (mTipsStep) {
            case 0:
                ivTips.setVisibility(View.VISIBLE);
                ivTips.setImageResource(R.drawable.tips_make_plan_0);
                break;
            case 1:
                ivTips.setImageResource(R.drawable.tips_make_plan_1);
                break;
            case 2:
                ivTips.setImageResource(R.drawable.tips_make_plan_2);
                break;
            case 3:
                ivTips.setImageResource(R.drawable.tips_make_plan_3);
                break;
            case 4:
                ivTips.setVisibility(View.GONE);
                ivTips.setImageResource(0);
                break;
        }
        mTipsStep++;
        mTipsStep %= 5;
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            showFinishDialog();
        } else if (v == layDone) {
            savePlan();
        } else if (v == layHelp || v == ivTips) {
            showTips();
        } else if (v == ivPlanTakePhoto) {
            // Starts picking and cropping a cover with a 1080 by 608 size. The result is handled
            // in the SelectPicUtils.REQUEST_CODE branch of onActivityResult.
            SelectPicUtils.selectPicAndCut(mActivity, true, 1080, 608);
        } else if (v == layHeaderEditable || v == etPlanTitle) {
            showEditHeaderDialog();
        }
    }

    @Override
    public void onBackPressed() {
        showFinishDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list view has one header view, so shift the position
        int index = position - 1;
        // The range check drops the header, whose index is -1, and any position past the adapter's
        // rows.
        if (index >= 0 && index < mAdapter.getCount()) {
            ItemMakePlanRow item = mAdapter.getItem(index);
            switch (item.type) {
                case ItemMakePlanRow.TYPE_WEEK:
                    ItemMakePlanWeek week = mItem.weeks.get(item.weekIndex);
                    showEditWeekDialog(false, week, item.weekIndex);
                    break;
                case ItemMakePlanRow.TYPE_DAY:
                    // The day object already carries the indices refreshList assigned, so the
                    // result can be put back in place.
                    ItemMakePlanDay day = mItem.weeks.get(item.weekIndex).days.get(item.dayIndex);
                    ActivityMakePlanDay.redirectToActivity(mActivity, REQUEST_EDIT_DAY, day);
                    break;
                case ItemMakePlanRow.TYPE_ADD_DAY:
                    // A new day starts with one default stage. Its indices point one past the
                    // week's last day, so onActivityResult appends it.
                    ItemMakePlanDay day2 = new ItemMakePlanDay();
                    day2.description = "";
                    day2.dayIndex = item.dayIndex;
                    day2.weekIndex = item.weekIndex;
                    day2.password = item.password;
                    ItemMakePlanStage stage = new ItemMakePlanStage();
                    stage.title = getString(R.string.txt_make_plan_default_stage_title);
                    day2.stages.add(stage);
                    ActivityMakePlanDay.redirectToActivity(mActivity, REQUEST_EDIT_DAY, day2);
                    break;
                case ItemMakePlanRow.TYPE_ADD_WEEK:
                    // Adding ignores the week and index arguments.
                    showEditWeekDialog(true, null, 0);
                    break;
            }
        }
    }

    @Override
    public void deleteWeek(int position) {
        mItem.weeks.remove(position);
        refreshList();
    }

    @Override
    public void deleteDay(int weekIndex, int position) {
        mItem.weeks.get(weekIndex).days.remove(position);
        refreshList();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner position 0 maps to difficulty 1. Selection changes stay pending until the header
        // dialog is confirmed.
        mTempDifficulty = position + 1;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    mAdapter.notifyDataSetChanged(mRows);
                    break;
                case MSG_UPLOAD_IMAGE_FAIL:
                    // An upload failure dismisses the progress dialog and enables the save button
                    // again. A message that carries an object has it appended to the toast.
                    dialogSave.dismiss();
                    layDone.setEnabled(true);
                    String content = getString(R.string.toast_make_plan_title_save_fail);
                    if (msg.obj != null) {
                        content += ". " + msg.obj;
                    }
                    ToastUtils.show(content);
                    break;
                case MSG_SAVE_PLAN_TO_SERVICE:
                    try {
                        savePlanToServer();
                    } catch (Exception e) {
                        // A failure while building the request is turned into the save-failure
                        // case, which runs on a later pass.
                        sendEmptyMessage(MSG_SAVE_PLAN_TO_SERVICE_FAIL);
                        e.printStackTrace();
                    }
                    break;
                case MSG_SAVE_PLAN_TO_SERVICE_FAIL:
                    // A server rejection, a parse error or a network error dismisses the progress
                    // dialog, shows the failure toast and lets the user retry.
                    dialogSave.dismiss();
                    ToastUtils.show(R.string.toast_make_plan_title_save_fail);
                    layDone.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Confirm either appends a new week or updates the week at mTempWeekIndex, depending on how
     * showEditWeekDialog was opened.
     */
    class OnEditWeekDialogClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dialog_cancel:
                    dialogAddWeek.dismiss();
                    break;
                case R.id.tv_dialog_confirm:
                    if (mTempWeekIndex == -1) {
                        ItemMakePlanWeek week = new ItemMakePlanWeek();
                        week.title = etAddDialogTitle.getText().toString();
                        week.description = etAddDialogDescription.getText().toString();
                        mItem.weeks.add(week);
                    } else {
                        mItem.weeks.get(mTempWeekIndex).title = etAddDialogTitle.getText().toString();
                        mItem.weeks.get(mTempWeekIndex).description = etAddDialogDescription.getText().toString();
                    }
                    // The fields are cleared after confirming, so an empty form is left for the
                    // next add.
                    etAddDialogTitle.setText("");
                    etAddDialogDescription.setText("");
                    refreshList();
                    dialogAddWeek.dismiss();
                    break;
            }
        }
    }

    /**
     * Confirm commits title, period and difficulty to mItem. A blank period keeps the old value.
     */
    class OnEditPlanDialogClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dialog_cancel:
                    dialogEditPlan.dismiss();
                    break;
                case R.id.tv_dialog_confirm:
                    mItem.title = etEditDialogTitle.getText().toString();
                    if (!TextUtils.isEmpty(etEditDialogPeriod.getText().toString())) {
                        mItem.period = Integer.parseInt(etEditDialogPeriod.getText().toString());
                    }
                    mItem.difficulty = mTempDifficulty;
                    // refreshHeader rewrites etPlanTitle and etPlanDescription from mItem, so the
                    // description typed in the header is stored in mItem first.
                    mItem.description = etPlanDescription.getText().toString();
                    refreshHeader();
                    dialogEditPlan.dismiss();
                    break;
            }
        }
    }
}
