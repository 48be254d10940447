/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender, real name, weight,
 * height and age. On each resume it shows the locally stored user, then reloads that user from the
 * server. Every edit, whether from a text dialog, the gender menu or an avatar upload, first
 * writes into the shared mUser field and then sends only that one field to the save endpoint. A
 * successful save replaces mUser with the server's copy and redraws the view. The avatar follows a
 * longer path: the picked and cropped image comes back in onActivityResult, is uploaded by
 * TaskUploadFiles, and its remote path arrives in onSingleSuccess before the save call.
 */
package cn.privatra.app.home.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemDialogMenu;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogEditOne;
import cn.privatra.app.common.view.DialogMenu;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityProfile extends BaseActivity implements View.OnClickListener, TaskUploadFiles.OnUploadFilesListener {

    /**
     * Each value is both the name sent in the "fields" parameter and a switch label; switch on
     * String needs compile-time constants, which these final literal fields are.
     */
    private final String TYPE_AVATAR = "avatar";
    private final String TYPE_NAME = "nickname";
    private final String TYPE_GENDER = "gender";
    private final String TYPE_REAL_NAME = "realname";
    private final String TYPE_WEIGHT = "weight";
    private final String TYPE_HEIGHT = "height";
    private final String TYPE_AGE = "age";

    private View layBack;
    private View layAvatar;
    private View layName;
    private View layGender;
    private View layRealName;
    private View layWeight;
    private View layHeight;
    private View layAge;
    private RoundedImageView ivAvatar;
    private TextView tvName;
    private TextView tvGender;
    private TextView tvRealName;
    private TextView tvNumber;
    private TextView tvWeight;
    private TextView tvHeight;
    private TextView tvAge;
    private Dialog dialogWait;

    private DialogEditOne dialogEdit;

    private Activity mActivity;
    private RequestQueue mQueue;

    /**
     * Edits change this object directly before the server confirms them; only a successful save or
     * fetch replaces it with the server's version.
     */
    private ItemUser mUser;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityProfile.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the avatar stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SelectPicUtils.REQUEST_CODE:
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // Only the first selected item is used; an empty result list would throw here.
                    LocalMedia media = selectList.get(0);  // 1 pic in total
                    // Uses the cropped file's path rather than the original image.
                    String path = media.getCutPath();

                    // The current millis keep names distinct; the brace tokens are passed as they
                    // are to TaskUploadFiles.
                    final String savePath = "avatar/{year}{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}";

                    // This activity is the listener, so the result arrives in onSingleSuccess or
                    // onUploadFileError below.
                    new TaskUploadFiles(mQueue).startUpload(path, savePath, this);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so returning from another screen re-reads the
        // stored user and refetches it.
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
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();

        layAvatar = findViewById(R.id.lay_profile_avatar);
        ivAvatar = (RoundedImageView) findViewById(R.id.iv_profile_avatar);
        layName = findViewById(R.id.lay_profile_name);
        tvName = (TextView) findViewById(R.id.tv_profile_name);
        layGender = findViewById(R.id.lay_profile_gender);
        tvGender = (TextView) findViewById(R.id.tv_profile_gender);
        layRealName = findViewById(R.id.lay_profile_real_name);
        tvRealName = (TextView) findViewById(R.id.tv_profile_real_name);
        tvNumber = (TextView) findViewById(R.id.tv_profile_number);
        layWeight = findViewById(R.id.lay_profile_weight);
        tvWeight = (TextView) findViewById(R.id.tv_profile_weight_value);
        layHeight = findViewById(R.id.lay_profile_height);
        tvHeight = (TextView) findViewById(R.id.tv_profile_height_value);
        layAge = findViewById(R.id.lay_profile_age);
        tvAge = (TextView) findViewById(R.id.tv_profile_age_value);

        dialogWait = DialogUtils.createWaitProgressDialog(this, null);
        // Keeps the wait dialog from being closed by a tap outside while a save is running.
        dialogWait.setCanceledOnTouchOutside(false);

        dialogEdit = DialogEditOne.build(mActivity);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layAvatar.setOnClickListener(this);
        layName.setOnClickListener(this);
        layGender.setOnClickListener(this);
        layRealName.setOnClickListener(this);
        layWeight.setOnClickListener(this);
        layHeight.setOnClickListener(this);
        layAge.setOnClickListener(this);
    }

    private void bindData() {
        mUser = SPUtils.getInstance().getCurrentUser();
        refreshView();
        // The local copy is drawn first so the screen is never blank, then overwritten if the
        // fetch succeeds.
        updateUserInfoFromServer();
    }

    private void refreshView() {
        ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar, R.drawable.default_avatar);
        tvName.setText(mUser.name);
        tvRealName.setText(mUser.realName);
        tvNumber.setText(mUser.phone);
        // An empty value and "0" are both shown as the "empty" placeholder text; weight, height
        // and age follow the same rule.
        tvWeight.setText(TextUtils.isEmpty(mUser.weight) || "0".equals(mUser.weight) ? getString(R.string.txt_profile_empty) : mUser.weight);
        tvHeight.setText(TextUtils.isEmpty(mUser.height) || "0".equals(mUser.height) ? getString(R.string.txt_profile_empty) : mUser.height);
        tvAge.setText(TextUtils.isEmpty(mUser.age) || "0".equals(mUser.age) ? getString(R.string.txt_profile_empty) : mUser.age);
        // Gender 0 clears the text, 1 and 2 pick a label, and any other value leaves the previous
        // text in place.
        if (mUser.gender == 0)
            tvGender.setText("");
        else if (mUser.gender == 1)
            tvGender.setText(R.string.txt_profile_gender_male);
        else if (mUser.gender == 2)
            tvGender.setText(R.string.txt_profile_gender_female);
    }

    private void showChangeSexDialog() {
        List<ItemDialogMenu> data = new ArrayList<>();
        data.add(new ItemDialogMenu(getString(R.string.txt_profile_gender_male), 0, false));
        data.add(new ItemDialogMenu(getString(R.string.txt_profile_gender_female), 0, false));

        DialogMenu
                .build(mActivity)
                .setItemExtraLeftRightPadding(30)
                .setData(data)
                .setOnItemClickListener(new DialogMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // Menu position 0 is the male entry and maps to gender 1; any other
                        // position maps to 2.
                        if (position == 0)
                            mUser.gender = 1;
                        else
                            mUser.gender = 2;
                        updateUserInfoToServer(TYPE_GENDER);
                    }
                })
                .show();
    }

    public void showEditDialog(final String editType) {
        // Both are final, so every branch, the default one too, must assign them before the dialog
        // uses them.
        final String title, hint;
        String content = null;

        switch (editType) {
            case TYPE_NAME:
                title = getString(R.string.txt_profile_name_edit_title);
                hint = getString(R.string.hint_profile_name_edit);
                content = mUser.name;
                break;
            case TYPE_REAL_NAME:
                title = getString(R.string.txt_profile_real_name_edit_title);
                hint = getString(R.string.hint_profile_real_name_edit);
                content = mUser.realName;
                break;
            case TYPE_WEIGHT:
                title = getString(R.string.txt_profile_weight_edit_title);
                hint = getString(R.string.hint_profile_weight_edit);
                // A stored "0" means not set, so the field opens empty instead of showing 0.
                content = "0".equals(mUser.weight) ? "" : mUser.weight;
                break;
            case TYPE_HEIGHT:
                title = getString(R.string.txt_profile_height_edit_title);
                hint = getString(R.string.hint_profile_height_edit);
                content = "0".equals(mUser.height) ? "" : mUser.height;
                break;
            case TYPE_AGE:
                title = getString(R.string.txt_profile_age_edit_title);
                hint = getString(R.string.hint_profile_age_edit);
                content = "0".equals(mUser.age) ? "" : mUser.age;
                break;
            default:
                title = hint = null;
                break;
        }

        // Names and real names accept up to 10 characters of text; the numeric fields accept 5 and
        // switch the keyboard to numbers.
        final int maxLength = editType.equals(TYPE_NAME) || editType.equals(TYPE_REAL_NAME) ? 10 : 5;
        final boolean showTextInput = editType.equals(TYPE_NAME) || editType.equals(TYPE_REAL_NAME);

        dialogEdit
                .setData(title, null, hint, content, maxLength)
                .setInputType(showTextInput ? EditorInfo.TYPE_CLASS_TEXT : EditorInfo.TYPE_CLASS_NUMBER)
                .showClearBtn(true)
                .setOnClickListener(new DialogEditOne.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm(String result) {
                        switch (editType) {
                            case TYPE_NAME:
                                // An input of only spaces counts as empty here, but when accepted
                                // the untrimmed text is stored and sent.
                                if (result.trim().length() == 0) {
                                    ToastUtils.show(R.string.toast_profile_name_empty);
                                    return;
                                }
                                mUser.name = result;
                                break;
                            case TYPE_REAL_NAME:
                                if (result.trim().length() == 0) {
                                    ToastUtils.show(R.string.toast_profile_real_name_empty);
                                    return;
                                }
                                mUser.realName = result;
                                break;
                            case TYPE_WEIGHT:
                                if (result.trim().length() == 0) {
                                    ToastUtils.show(R.string.toast_profile_weight_empty);
                                    return;
                                }
                                mUser.weight = result;
                                break;
                            case TYPE_HEIGHT:
                                if (result.trim().length() == 0) {
                                    ToastUtils.show(R.string.toast_profile_height_empty);
                                    return;
                                }
                                mUser.height = result;
                                break;
                            case TYPE_AGE:
                                if (result.trim().length() == 0) {
                                    ToastUtils.show(R.string.toast_profile_age_empty);
                                    return;
                                }
                                mUser.age = result;
                                break;
                        }
                        // Runs only when no case returned early, that is, only for non-empty
                        // input.
                        updateUserInfoToServer(editType);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    private void updateUserInfoToServer(String updateType) {
        // Shown before the request and dismissed in both callbacks, so it stays up until the
        // server answers.
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Tells the server which single field this save changes; only that field's value is added
        // below.
        params.put("fields", updateType);
        switch (updateType) {
            case TYPE_AVATAR:
                params.put("avatar", mUser.avatar);
                break;
            case TYPE_NAME:
                // The empty-string prefix turns a null value into the text "null" rather than a
                // null entry.
                params.put("nickname", "" + mUser.name);
                break;
            case TYPE_GENDER:
                params.put("gender", "" + mUser.gender);
                break;
            case TYPE_REAL_NAME:
                params.put("realname", "" + mUser.realName);
                break;
            case TYPE_WEIGHT:
                params.put("weight", "" + mUser.weight);
                break;
            case TYPE_HEIGHT:
                params.put("height", "" + mUser.height);
                break;
            case TYPE_AGE:
                params.put("age", "" + mUser.age);
                break;
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/save-profile", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();

                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    // mUser becomes the server's returned user, so the view shows what was
                    // actually saved.
                    if (item.cn == 0) {
                        mUser = ItemUser.parseItem(item.data);
                        refreshView();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On failure the local mUser still holds the edited value, but the view is not
                // redrawn, so the old text stays on screen.
                ToastUtils.show(R.string.toast_profile_update_fail);
            }

            @Override
            public void onError(VolleyError e) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_profile_update_fail);
            }
        });
    }

    private void updateUserInfoFromServer() {
        // Sends no extra parameters, so the request identifies the user only by whatever
        // VolleyUtils.post adds.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/users/info", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    // A non-zero cn or a failed parse leaves the local copy on screen with no
                    // message; network errors are ignored as well.
                    if (item.cn == 0) {
                        mUser = ItemUser.parseItem(item.data);
                        refreshView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layAvatar) {
            SelectPicUtils.selectPicAndCut(mActivity, true, 1, 1);
        } else if (v == layName) {
            showEditDialog(TYPE_NAME);
        } else if (v == layGender) {
            showChangeSexDialog();
        } else if (v == layRealName) {
            showEditDialog(TYPE_REAL_NAME);
        } else if (v == layWeight) {
            showEditDialog(TYPE_WEIGHT);
        } else if (v == layHeight) {
            showEditDialog(TYPE_HEIGHT);
        } else if (v == layAge) {
            showEditDialog(TYPE_AGE);
        }
    }

    @Override
    public void onGetUpyunSecretSuccess(String identifier, String signature) {

    }

    @Override
    public void onGetUpyunSecretFail() {
        ToastUtils.show(R.string.toast_profile_update_avatar_fail);
    }

    @Override
    public void onCancelSuccess() {

    }

    @Override
    public void onSuccess(List<String> lResultPaths) {

    }

    @Override
    public void onSingleSuccess(int index, int total, String singlePath) {
        // Stores the uploaded file's remote path and saves only the avatar field; the image
        // changes on screen once the save succeeds.
        mUser.avatar = singlePath;
        updateUserInfoToServer(TYPE_AVATAR);
    }

    @Override
    public void onUploadFileError(String errorInfo) {
        ToastUtils.show(R.string.toast_profile_update_avatar_fail);
    }
}
