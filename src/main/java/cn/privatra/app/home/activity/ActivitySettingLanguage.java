/*
 * Language picker with four rows, each with a check mark. Tapping a row only changes the selection
 * held in memory. Save stores it, closes every activity and restarts from the entry screen so the
 * UI is rebuilt. Back with an unsaved change asks for confirmation first.
 */
package cn.privatra.app.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.entry.activity.ActivityEntry;

public class ActivitySettingLanguage extends BaseActivity implements View.OnClickListener {

    /**
     * resLayouts and resImages are parallel arrays: index i is row i, check mark i, and the index
     * passed to Language.findByIndex. Their order and length must stay matched.
     */
    private int[] resLayouts = new int[]{
            R.id.lay_setting_language_system,
            R.id.lay_setting_language_simple,
            R.id.lay_setting_language_traditional,
            R.id.lay_setting_language_english,
    };
    private int[] resImages = new int[]{
            R.id.iv_setting_language_system,
            R.id.iv_setting_language_simple,
            R.id.iv_setting_language_traditional,
            R.id.iv_setting_language_english,
    };
    private Activity mActivity;
    private View layBack, tvSave;

    /**
     * mOldLan is the language on opening and mCurrentLan the pending choice. Change detection
     * compares them with !=, so it relies on findByIndex returning the same instance for the same
     * index.
     */
    private LanguageUtils.Language mOldLan, mCurrentLan;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySettingLanguage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_language);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvSave = layTitle.addTextButton(false, getString(R.string.txt_setting_language_save));
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        for (int resLayout : resLayouts) {
            findViewById(resLayout).setOnClickListener(this);
        }
    }

    private void bindData() {
        // mOldLan is copied after setCurrentLanguage has set mCurrentLan, so both start equal and
        // nothing counts as changed yet.
        setCurrentLanguage(LanguageUtils.getInstance().getCurrentLanguage().mIndex);
        mOldLan = mCurrentLan;
    }

    private void setCurrentLanguage(int index) {
        // Exactly one check mark stays visible for an index from 0 to 3. Any other index hides all
        // four.
        for (int i = 0; i < resImages.length; i++) {
            if (i == index) {
                findViewById(resImages[i]).setVisibility(View.VISIBLE);
            } else {
                findViewById(resImages[i]).setVisibility(View.GONE);
            }
        }
        mCurrentLan = LanguageUtils.Language.findByIndex(index);
    }

    private void saveLanguage() {
        // An unchanged choice just closes the screen and skips the restart.
        if (mOldLan != mCurrentLan) {
            LanguageUtils.getInstance().saveCurrentLanguage(mCurrentLan);
            // Every open activity is finished and the entry screen is started again, so existing
            // screens are rebuilt under the newly saved language.
            ActivitiesContainer.getInstance().finishAllActivities();
            ActivityEntry.redirectToActivity(mActivity);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // On confirm the choice is saved through saveLanguage. On cancel the screen closes and the
        // pending choice is dropped.
        if (mOldLan != mCurrentLan) {
            DialogUtils.createConfirmDialog(mActivity,
                    getString(R.string.txt_setting_language_save_dialog_content),
                    new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            saveLanguage();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    }).show();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        if (v == layBack) {
            onBackPressed();
        } else if (v == tvSave) {
            saveLanguage();
        } else {
            // Any other click must be a language row, so it is matched to its index by view id.
            for (int i = 0; i < resLayouts.length; i++) {
                if (resLayouts[i] == v.getId()) {
                    setCurrentLanguage(i);
                }
            }
        }
    }
}
