/*
 * Lets the user record an exercise motion as a series of still frames, preview it as a looping
 * animation, and fill in name, difficulty, body part, equipment and description. It then uploads
 * the frames and saves the motion to the server. Recording happens in a separate recorder screen
 * whose result gives a frame count and path prefix; onResume starts the preview timer and onPause
 * stops it. Saving runs in two stages, file upload then a form post, with callbacks passed through
 * mHandler to the main thread. The done button's disabled state doubles as the "save in progress"
 * flag that the dialog's dismiss listener checks.
 */
package cn.privatra.app.plan.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.circularprogressview.CircularProgressView;
import cn.privatra.app.plan.adapter.AdapterActionBodyPartSpinner;
import cn.privatra.app.plan.adapter.AdapterPlanDifficultySpinner;
import cn.privatra.app.plan.model.ItemAction;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 自定义计划-自定义动作
 */
public class ActivityMakeAction extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, DialogInterface.OnDismissListener {

    /**
     * Request code for the recorder screen; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_CODE_RECORDER = 1001;
    /**
     * Message codes handled by mHandler: the single-image message carries the uploaded count in
     * arg1, and the upload-fail handler appends obj as text when present.
     */
    private static final int MSG_UPLOAD_SINGLE_IMAGE = 1003;
    private static final int MSG_UPLOAD_FAIL = 1004;
    private static final int MSG_SAVE_ACTION_TO_SERVICE = 1005;
    private static final int MSG_SAVE_ACTION_TO_SERVICE_FAIL = 1006;
    private static final int MSG_CANCEL_SAVE = 1007;

    /**
     * Extra key under which the saved ItemAction is returned in the result intent.
     */
    private static final String INTENT_ITEM = "intent_item";

    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack, layDone;
    private ImageView ivVideo, ivRecording, ivReRecording;
    private EditText etName;
    private Spinner spDifficulty, spBodyPart;
    private EditText etEquipment;
    private EditText etDescription;

    /**
     * Index of the next preview frame; wraps to zero after the last frame.
     */
    private int mCurrentImageIndex = 0;
    private ArrayList<String> mRecordedImagePaths;
    private Timer mTimer;
    /**
     * Set once a recording returns frames; decides whether onResume shows the preview or the
     * record button.
     */
    private boolean mIsPlaying;

    private Dialog dialogProgress;
    private CircularProgressView cpvUpload;
    private TextView tvUploadProgress;

    private ItemAction mItem;
    private List<String> mPartNames;

    /**
     * Scheduled time in milliseconds of the next preview frame. It is advanced by 100 per frame
     * instead of being reset to now, so playback stays near ten frames per second even when timer
     * ticks arrive late.
     */
    private long mCorrectPlayTime = 0L;

    /**
     * Starts this screen for a result; after a successful save the result intent holds the
     * ItemAction under INTENT_ITEM.
     */
    public static void redirectToActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityMakeAction.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_RECORDER:
                if (resultCode == Activity.RESULT_OK) {
                    // Rebuilds the frame list from scratch, so a re-recording replaces the old
                    // frames instead of appending to them.
                    int count = data.getIntExtra("intent_image_count", 0);
                    String pathBase = data.getStringExtra("intent_image_path_base");
                    mRecordedImagePaths.clear();
                    for (int i = 0; i < count; i++) {
                        String s = "" + i;
                        // Left-pads the index with zeros to four digits, e.g. 7 becomes 0007,
                        // giving pathBase + "0007.jpg".
                        while (s.length() < 4) {
                            s = String.format("0%s", s);
                        }
                        mRecordedImagePaths.add(pathBase + s + ".jpg");
                    }
                    // Playback itself starts in onResume, which runs after this result is
                    // delivered.
                    mIsPlaying = true;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_action);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first start, when no frames exist, so only the record button is shown.
        switchPlayStatus();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;

        mQueue = Volley.newRequestQueue(mActivity);

        mItem = new ItemAction();
        mRecordedImagePaths = new ArrayList<>();

        // Clears frames left in the recorder directory from an earlier session before anything new
        // is recorded.
        delAllFile(ActivityMakeActionRecorder.DIRECTORY);
    }

    private void initView() {
        TitleView titleView = findViewById(R.id.lay_title);
        layBack = titleView.getBackButton();
        layDone = titleView.addTextButton(false, getString(R.string.txt_make_action_confirm));
        ivVideo = findViewById(R.id.iv_make_action_video);
        ivRecording = findViewById(R.id.iv_make_action_recording);
        ivReRecording = findViewById(R.id.iv_make_action_rerecording);
        etName = findViewById(R.id.et_make_action_name);
        spDifficulty = findViewById(R.id.sp_make_action_difficulty);
        spBodyPart = findViewById(R.id.sp_make_action_body_part);
        etEquipment = findViewById(R.id.et_make_action_equipment);
        etDescription = findViewById(R.id.et_make_action_description);
    }

    private void initListener() {
        spDifficulty.setOnItemSelectedListener(this);
        spBodyPart.setOnItemSelectedListener(this);

        layBack.setOnClickListener(this);
        layDone.setOnClickListener(this);
        ivRecording.setOnClickListener(this);
        ivReRecording.setOnClickListener(this);
    }

    private void bindData() {
        // 动作难度
        AdapterPlanDifficultySpinner adapterDifficulty = new AdapterPlanDifficultySpinner(mActivity, spDifficulty);
        spDifficulty.setAdapter(adapterDifficulty);
        // 动作部位
        mPartNames = new ArrayList<>();
        // Order matters: onItemSelected maps a spinner position to the same index in this list and
        // stores that string as the part.
        mPartNames.add(getString(R.string.txt_make_action_body_part1));
        mPartNames.add(getString(R.string.txt_make_action_body_part2));
        mPartNames.add(getString(R.string.txt_make_action_body_part3));
        mPartNames.add(getString(R.string.txt_make_action_body_part4));
        mPartNames.add(getString(R.string.txt_make_action_body_part5));
        mPartNames.add(getString(R.string.txt_make_action_body_part6));
        mPartNames.add(getString(R.string.txt_make_action_body_part7));
        AdapterActionBodyPartSpinner adapterBodyPart = new AdapterActionBodyPartSpinner(mActivity, spBodyPart, mPartNames);
        spBodyPart.setAdapter(adapterBodyPart);
    }

    /**
     * Swaps the record and re-record buttons; only the playing branch starts the preview.
     */
    private void switchPlayStatus() {
        if (mIsPlaying) {
            ivReRecording.setVisibility(View.VISIBLE);
            ivRecording.setVisibility(View.GONE);

            play();
        } else {
            ivReRecording.setVisibility(View.GONE);
            ivRecording.setVisibility(View.VISIBLE);
        }
    }

    private void play() {
        mCurrentImageIndex = 0;
        mCorrectPlayTime = System.currentTimeMillis();
        // An existing timer is kept and only rewound to the first frame; onPause nulls the field
        // so the next resume creates a new one. The 20 ms tick is finer than the 100 ms frame
        // step, so frames land close to their scheduled time.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TaskPlay(), 0, 20);
        }
    }

    /**
     * Created on the main thread, so every message, including those sent from upload and network
     * callbacks, is handled on the UI thread where views can be changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_UPLOAD_SINGLE_IMAGE:
                    // Percentage is count*100/size minus one, clamped at zero: with 10 frames, 3
                    // uploaded gives 29, 0 uploaded gives -1 shown as 0, and all 10 give 99.
                    int progress = message.arg1 * 100 / mRecordedImagePaths.size() - 1;
                    if (progress < 0) progress = 0;
                    tvUploadProgress.setText(String.format("%s%%", progress));
                    cpvUpload.setProgress(progress);
                    break;
                case MSG_UPLOAD_FAIL:
                    dialogProgress.dismiss();
                    layDone.setEnabled(true);
                    String text = getString(R.string.toast_make_action_upload_fail);
                    if (message.obj != null) {
                        text += "\n" + message.obj;
                    }
                    ToastUtils.show(text);
                    break;
                case MSG_SAVE_ACTION_TO_SERVICE:
                    // Any exception while building or sending the save request, such as an empty
                    // image list, goes to the save-failure path, which re-enables the button.
                    try {
                        saveActionToServer();
                    } catch (Exception e) {
                        sendEmptyMessage(MSG_SAVE_ACTION_TO_SERVICE_FAIL);
                        e.printStackTrace();
                    }
                    break;
                case MSG_SAVE_ACTION_TO_SERVICE_FAIL:
                    dialogProgress.dismiss();
                    ToastUtils.show(R.string.toast_make_action_upload_fail);
                    layDone.setEnabled(true);
                    break;
                // Reached when the progress dialog is closed while a save is still running; it
                // re-enables the button and cancels the current upload task.
                case MSG_CANCEL_SAVE:
                    ToastUtils.show("");
                    layDone.setEnabled(true);
                    mTaskUploadFiles.cancel();
                    break;
            }
        }
    };

    /**
     * Validates input and then starts the upload; returns early, leaving the button enabled, if
     * the name is blank or nothing has been recorded.
     */
    private void saveAction() {
        if (etName.getText().toString().trim().isEmpty()) {
            ToastUtils.show(R.string.toast_make_action_name_empty);
            return;
        } else {
            mItem.name = etName.getText().toString().trim();
        }
        if (mRecordedImagePaths.size() == 0) {
            ToastUtils.show(R.string.toast_make_action_video_empty);
            return;
        }
        // Disabling the button blocks double submission and marks a save as in progress for
        // onDismiss; the failure and cancel handlers re-enable it.
        layDone.setEnabled(false);

        mItem.weapon = etEquipment.getText().toString().trim();
        mItem.description = etDescription.getText().toString().trim();

        // Images are refilled with remote paths only once the upload task reports success.
        mItem.images.clear();

        // The dialog and its progress views are created once and reused; this activity is passed
        // as the dismiss listener.
        if (dialogProgress == null) {
            dialogProgress = createProgressDialog(this);
            cpvUpload = dialogProgress.findViewById(R.id.cpv_loading);
            tvUploadProgress = dialogProgress.findViewById(R.id.tv_dialog_progress);
        }
        cpvUpload.setProgress(0);
        tvUploadProgress.setText("0%");
        dialogProgress.show();
        uploadImages();
    }

    public Dialog createProgressDialog(DialogInterface.OnDismissListener OnDismissListener) {
        Dialog dialog = new Dialog(mActivity, R.style.CustomDialog);
        View view = View.inflate(mActivity, R.layout.dialog_make_action_progress, null);
        dialog.setOnDismissListener(OnDismissListener);
        dialog.setContentView(view);
        // Only outside touches are blocked; the back key can still cancel the dialog, which
        // dismisses it and reaches the dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Current upload task, kept so MSG_CANCEL_SAVE can cancel it.
     */
    private TaskUploadFiles mTaskUploadFiles;

    private void uploadImages() {
        showUploadProgress(0);
        Calendar calendar = Calendar.getInstance();

        mTaskUploadFiles = new TaskUploadFiles(mQueue);
        // The remote path groups files by year, month and day; the brace placeholders are passed
        // unchanged to the upload task.
        mTaskUploadFiles.startUpload(mRecordedImagePaths, "app/custom/motion/" + calendar.get(Calendar.YEAR) + "/" + calendar.get(Calendar.MONTH) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "/{filename}_{random}{.suffix}",
                new TaskUploadFiles.OnUploadFilesListener() {
                    // Callbacks post each outcome to mHandler instead of touching views directly.
                    @Override
                    public void onGetUpyunSecretSuccess(String token, String publicKey) {

                    }

                    @Override
                    public void onGetUpyunSecretFail() {
                        mHandler.sendEmptyMessage(MSG_UPLOAD_FAIL);
                    }

                    @Override
                    public void onSingleSuccess(int position, int count, String errorMessage) {
                        // Forwards the reported count as arg1 for the percentage shown in the
                        // handler.
                        showUploadProgress(count);
                    }

                    @Override
                    public void onSuccess(List<String> successPaths) {
                        // Replaces the item's images with the remote paths returned by the upload;
                        // the first of these becomes the cover.
                        mItem.images.clear();
                        mItem.images.addAll(successPaths);
                        mHandler.sendEmptyMessage(MSG_SAVE_ACTION_TO_SERVICE);
                    }

                    @Override
                    public void onUploadFileError(String errorMessage) {
                        mHandler.sendEmptyMessage(MSG_UPLOAD_FAIL);
                    }

                    @Override
                    public void onCancelSuccess() {

                    }
                });
    }

    /**
     * Wraps a count in a message so the progress views update on the handler's thread;
     * uploadImages calls it with 0 to reset the display.
     */
    private void showUploadProgress(int count) {
        Message msg = Message.obtain();
        msg.what = MSG_UPLOAD_SINGLE_IMAGE;
        msg.arg1 = count;
        mHandler.sendMessage(msg);
    }

    /**
     * Posts the form fields together with the uploaded image paths; the first image doubles as the
     * cover, so an empty list throws here and the handler's catch reports failure.
     */
    private void saveActionToServer() {
        tvUploadProgress.setText(R.string.txt_make_action_upload_success);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", "1");
        params.put("id", "" + mItem.id);
        params.put("title", "" + mItem.name);
        params.put("cover", "" + mItem.images.get(0));
        params.put("difficulty", "" + mItem.difficulty);
        params.put("part", "" + mItem.part);
        params.put("weapon", "" + mItem.weapon);
        params.put("explain", "" + mItem.description);
        // All image paths are sent as one JSON array string, e.g. ["a.jpg","b.jpg"].
        JSONArray vArray = new JSONArray();
        for (int i = 0; i < mItem.images.size(); i++) {
            vArray.put(mItem.images.get(i));
        }
        params.put("images", vArray.toString());
        VolleyUtils.post(mQueue,
                Constant.ROOT_URL + "app/customplan/add-edit-motion",
                params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            ItemResponseBase response = ItemResponseBase.parse(result);
                            // A cn of zero counts as success; any other value, a missing id or
                            // updateTime, or malformed JSON sends the failure message.
                            if (response.cn == 0) {
                                mItem.id = response.data.getInt("id");
                                mItem.updateTime = response.data.getInt("updateTime");
                                ToastUtils.show(response.message);
                                dialogProgress.dismiss();
                                Intent intent = new Intent();
                                // The item now carries the server id and update time before it is
                                // returned to the caller.
                                intent.putExtra(INTENT_ITEM, mItem);
                                setResult(RESULT_OK, intent);
                                // finish() only schedules teardown, so the frame files are still
                                // deleted by the following line.
                                finish();
                                // 删除所有图片
                                delAllFile(ActivityMakeActionRecorder.DIRECTORY);
                            } else {
                                mHandler.sendEmptyMessage(MSG_SAVE_ACTION_TO_SERVICE_FAIL);
                            }
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessage(MSG_SAVE_ACTION_TO_SERVICE_FAIL);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        mHandler.sendEmptyMessage(MSG_SAVE_ACTION_TO_SERVICE_FAIL);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Both record buttons go through the same permission check before opening the recorder.
        if (view == layBack) {
            finish();
        } else if (view == layDone) {
            saveAction();
        } else if (view == ivRecording || view == ivReRecording) {
            checkPermission();
        }
    }

    private void checkPermission() {
        // The recorder opens only when camera and external-storage write permissions are granted;
        // otherwise a toast is shown.
        performCodeWithPermission(new BaseActivity.PermissionCallback() {
            @Override
            public void hasPermission() {
                ActivityMakeActionRecorder.redirectToActivity(mActivity, REQUEST_CODE_RECORDER);
            }

            @Override
            public void noPermission() {
                ToastUtils.show(R.string.toast_make_action_no_permission);
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        if (adapterView == spDifficulty) {
            // Spinner positions are zero-based, so the first difficulty entry is stored as 1.
            mItem.difficulty = position + 1;
        } else if (adapterView == spBodyPart) {
            mItem.part = mPartNames.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onPause() {
        // Cancelling and nulling the timer stops the preview while the screen is hidden; play() on
        // the next resume creates a fresh timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // A dismiss while the button is disabled means the dialog closed mid-save, so the save is
        // cancelled.
        if (!layDone.isEnabled()) {
            mHandler.sendEmptyMessage(MSG_CANCEL_SAVE);
        }
    }

    // 循环播放录制的图片，每100毫秒一帧
    class TaskPlay extends TimerTask {
        @Override
        public void run() {
            // Timer ticks run on a background thread; the frame update moves to the UI thread
            // because it changes views and reads the shared frame list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no frames the preview switches itself off and stops the timer; the
                    // check below then does nothing because mIsPlaying is false.
                    if (mRecordedImagePaths.size() == 0) {
                        mIsPlaying = false;
                        switchPlayStatus();
                        mTimer.cancel();
                    }

                    // A frame is drawn once the clock passes 95 ms after the scheduled time, e.g.
                    // with schedule 1000 it draws at the first tick after 1095 and moves the
                    // schedule to 1100.
                    if (mIsPlaying && System.currentTimeMillis() > mCorrectPlayTime + 95) {
                        ivVideo.setImageURI(Uri.parse(mRecordedImagePaths.get(mCurrentImageIndex)));
                        // Wraps around so the recording loops: with 10 frames, index 9 is followed
                        // by 0.
                        mCurrentImageIndex = (mCurrentImageIndex + 1) % mRecordedImagePaths.size();
                        mCorrectPlayTime = mCorrectPlayTime + 100;
                    }
                }
            });
        }
    }

    /**
     * Deletes the entries directly inside path; path must end with a separator because child names
     * are appended to it as plain text.
     */
    public void delAllFile(final String path) {
        // run() is called instead of start(), so the body executes on the calling thread and
        // deletion is finished when this method returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File f = new File(path);
                // A missing directory, or a path naming a plain file, is ignored.
                if (!f.exists() || !f.isDirectory()) {
                    return;
                }
                String[] fileList = f.list();
                for (String temp : fileList) {//遍历文件夹下所有的文件
                    File temp2 = new File(path + temp);
                    temp2.delete();
                }
            }
        }).run();
    }
}
