/*
 * Lets the user edit one plan day and hands the edited day back to the activity that opened it.
 * The day arrives as a serializable extra in mItem, which every handler reads and changes.
 * refreshList flattens mItem's stages and actions into mRows for the list adapter, and a Handler
 * message then tells the adapter to redraw. Stage edits go through a text dialog, and action edits
 * go through other activities whose results come back in onActivityResult. The lock switch and
 * password dialog set mItem.isLocked and mItem.password. finish writes the title and description
 * back and returns mItem as the result.
 */
package cn.privatra.app.plan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.DialogEditOne;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.adapter.AdapterMakePlanDay;
import cn.privatra.app.plan.model.ItemMakePlanAction;
import cn.privatra.app.plan.model.ItemMakePlanDay;
import cn.privatra.app.plan.model.ItemMakePlanDayRow;
import cn.privatra.app.plan.model.ItemMakePlanStage;

import java.util.ArrayList;
import java.util.List;

public class ActivityMakePlanDay extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterMakePlanDay.IMakePlanDayDeleteRow {
    /**
     * One extra key serves three transfers: the day passed in, the action returned by the action
     * screens, and the day returned from finish.
     */
    private static final String INTENT_ITEM = "intent_item";
    private static final int REQUEST_CODE_CHOOSE_ACTION = 3001;

    /**
     * The caller gets the edited day back in its onActivityResult under the requestCode it passes
     * here.
     */
    public static void redirectToActivity(Activity from, int requestCode, ItemMakePlanDay item) {
        Intent intent = new Intent(from, ActivityMakePlanDay.class);
        intent.putExtra(INTENT_ITEM, item);
        from.startActivityForResult(intent, requestCode);
    }

    private Activity mActivity;
    private List<ItemMakePlanDayRow> mRows;
    private AdapterMakePlanDay mAdapter;

    private View layBack, layHelp;
    private ListView lvMakePlan;
    private ImageView ivTips;

    private View viewHeader;
    private TextView tvIndex;
    private EditText etTitle, etDescription;
    private ImageView ivLock;
    private View layLockOff, layLockOn;
    private TextView tvPassword;

    private DialogEditOne dialogEditStage, dialogChangePassword;

    /**
     * Working copy of the day; every edit changes it directly, and finish returns it.
     */
    private ItemMakePlanDay mItem;
    /**
     * Index of the next tip image, cycling 0 to 3; it starts at 0, so the first showTips call
     * makes the tips visible.
     */
    private int mTipsStep;
    /**
     * Set to -1 when the stage dialog adds a new stage, otherwise the index of the stage being
     * renamed; read in the dialog's onConfirm.
     */
    private int mTempStageIndex;
    /**
     * Last row tapped in the list; it records which stage and action slot a returned action
     * belongs to.
     */
    private ItemMakePlanDayRow mTempRow;
    /**
     * Preference key for whether the tips have been shown once; bindData reads it with true as the
     * default and then sets it to false.
     */
    public final String SP_FIRST_HERE = "make_plan_day_first_in";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_ACTION:
                    // 选择或编辑动作
                    ItemMakePlanAction action =
                            (ItemMakePlanAction) data.getSerializableExtra(INTENT_ITEM);
                    if (action != null) {
                        if (mTempRow != null) {
                            // For an action row, actionIndex is below the stage's action count, so
                            // the returned action replaces the old one. For an add-action row it
                            // equals the count, so the action is appended: with 2 actions, index 2
                            // is not less than 2 and takes the add branch.
                            if (mTempRow.actionIndex < mItem.stages.get(mTempRow.stageIndex).actions.size()) {
                                mItem.stages.get(mTempRow.stageIndex).actions.set(mTempRow.actionIndex, action);
                            } else {
                                mItem.stages.get(mTempRow.stageIndex).actions.add(action);
                            }
                            refreshList();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_plan_day);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mRows = new ArrayList<>();
        mAdapter = new AdapterMakePlanDay(this, mRows, this);
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        layHelp = layTitle.addImageButton(false, R.drawable.ic_title_help, ScreenUtils
                .dip2px(mActivity, 8));

        ivTips = (ImageView) findViewById(R.id.iv_make_plan_day_tips);
        lvMakePlan = (ListView) findViewById(R.id.lv_make_plan_day);

        // mItem must be read before the dialogs are built, because the password dialog is seeded
        // with mItem.password.
        mItem = (ItemMakePlanDay) getIntent().getSerializableExtra(INTENT_ITEM);

        dialogChangePassword = DialogEditOne.build(mActivity).setData(getString(R.string
                .txt_make_plan_day_lock_dialog_title), getString(R.string
                .txt_make_plan_day_lock_dialog_des), getString(R.string
                .hint_make_plan_day_lock_dialog), mItem.password, 12).setInputType(InputType
                .TYPE_CLASS_NUMBER).setOnClickListener(new OnChangePasswordDialogBtnClickListener());

        dialogEditStage = DialogEditOne.build(mActivity).setData(getString(R.string
                .txt_make_plan_day_add_stage_dialog_title), "", getString(R.string
                .hint_make_plan_day_add_stage_dialog), "", 10)
                .setOnClickListener(new OnEditStageDialogBtnClickListener());

        // 初始化header
        initListViewHeader();
    }

    private void initListViewHeader() {
        viewHeader = View.inflate(this, R.layout.view_make_plan_day_top, null);

        tvIndex = (TextView) viewHeader.findViewById(R.id.tv_make_plan_day_top_index);
        etTitle = (EditText) viewHeader.findViewById(R.id.et_make_plan_day_top_title);
        etDescription = (EditText) viewHeader.findViewById(R.id
                .et_make_plan_day_top_description);

        ivLock = (ImageView) viewHeader.findViewById(R.id.iv_make_plan_day_lock);
        layLockOff = viewHeader.findViewById(R.id.lay_make_plan_day_lock_off);
        layLockOn = viewHeader.findViewById(R.id.lay_make_plan_day_lock_on);
        tvPassword = (TextView) viewHeader.findViewById(R.id.tv_make_plan_day_password);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layHelp.setOnClickListener(this);
        ivTips.setOnClickListener(this);

        lvMakePlan.setOnItemClickListener(this);

        ivLock.setOnClickListener(this);
        layLockOn.setOnClickListener(this);
    }

    private void bindData() {
        // 必须在setadapter之前
        lvMakePlan.addHeaderView(viewHeader);

        lvMakePlan.setAdapter(mAdapter);

        // The header and list are filled only after the adapter is attached, so the first
        // refreshList already redraws through the adapter.
        refreshHeader();

        refreshList();

        if (SPUtils.getInstance().getBoolean(SP_FIRST_HERE, true)) {
            showTips();
            SPUtils.getInstance().putBoolean(SP_FIRST_HERE, false);
        }
    }

    private void refreshHeader() {
        // dayIndex is zero-based, so day 0 is shown as "1".
        tvIndex.setText(String.valueOf(mItem.dayIndex + 1));
        etTitle.setText(mItem.title);
        etDescription.setText(mItem.description);

        // Routes the stored lock flag and password through changeLockStatus. A locked day with an
        // empty password would open the password dialog right away.
        changeLockStatus(mItem.isLocked == 1, mItem.password);
    }

    /**
     * Rebuilds mRows from scratch after every structural change, so row indexes always match
     * positions in mItem. Stage A with 2 actions and stage B with none give 7 rows: A title, A
     * action 0, A action 1, A add-action (actionIndex 2), B title, B add-action (actionIndex 0),
     * add-stage.
     */
    private void refreshList() {
        mRows.clear();

        for (int i = 0; i < mItem.stages.size(); i++) {
            // 阶段标题行
            ItemMakePlanDayRow item = new ItemMakePlanDayRow(ItemMakePlanDayRow.TYPE_STAGE);
            ItemMakePlanStage stage = mItem.stages.get(i);
            item.stageIndex = i;
            item.stageTitle = stage.title;
            mRows.add(item);

            for (int j = 0; j < stage.actions.size(); j++) {
                // 动作行
                item = new ItemMakePlanDayRow(ItemMakePlanDayRow.TYPE_ACTION);
                ItemMakePlanAction action = stage.actions.get(j);
                item.stageIndex = i;
                item.stageTitle = stage.title;
                item.actionIndex = j;
                item.actionName = action.name;
                item.actionIcon = action.icon;
                item.difficulty = action.difficulty;
                item.repeat = action.repeat;
                item.number = action.number;
                item.unit = action.unit;
                item.restTime = action.restTime;

                mRows.add(item);
            }

            // 添加动作行
            item = new ItemMakePlanDayRow(ItemMakePlanDayRow.TYPE_ADD_ACTION);
            item.stageIndex = i;
            item.stageTitle = stage.title;
            // Stores the next free action slot, so onActivityResult appends an action chosen from
            // this row.
            item.actionIndex = stage.actions.size();
            mRows.add(item);
        }

        // 添加阶段行
        mRows.add(new ItemMakePlanDayRow(ItemMakePlanDayRow.TYPE_ADD_STAGE));

        // The adapter is refreshed from the handler's message instead of directly, so the redraw
        // runs on a later pass of the main thread's message loop.
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    private static final int MSG_REFRESH_LIST = 1001;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_REFRESH_LIST) {
                mAdapter.notifyDataSetChanged(mRows);
            }
        }

    };

    private class OnEditStageDialogBtnClickListener implements DialogEditOne.OnDialogButtonClickListener {

        @Override
        public void onCancel() {}

        @Override
        public void onConfirm(String content) {
            // -1 comes from showEditStageDialog's add branch; any other value renames an existing
            // stage.
            if (mTempStageIndex == -1) {
                // 添加
                ItemMakePlanStage stage = new ItemMakePlanStage();
                stage.title = content;
                mItem.stages.add(stage);
            } else {
                mItem.stages.get(mTempStageIndex).title = content;
            }
            refreshList();
        }

    }

    private class OnChangePasswordDialogBtnClickListener implements DialogEditOne.OnDialogButtonClickListener {

        @Override
        public void onCancel() {
            // 如果是第一次开启，没有密码，则关闭开关
            if (TextUtils.isEmpty(mItem.password) && mItem.isLocked == 1) {
                changeLockStatus(false, "");
            }
        }

        @Override
        public void onConfirm(String password) {
            // Confirming an empty password switches the lock off and leaves the stored password
            // unchanged.
            if (TextUtils.isEmpty(password)) {
                changeLockStatus(false, "");
            } else {
                changeLockStatus(true, password);
            }
        }

    }

    /**
     * isOpenLock is the requested state. Turning the lock on with no password only opens the
     * password dialog and leaves the flag as it is. The flag and password change only when a
     * non-empty password is supplied, and that dialog's onConfirm calls back here.
     */
    private void changeLockStatus(boolean isOpenLock, String password) {
        if (isOpenLock) {
            if (password.isEmpty()) {
                // 打开设锁开关，提示设置密码
                dialogChangePassword.show();
            } else {
                // 已设置密码正常显示
                layLockOn.setVisibility(View.VISIBLE);
                layLockOff.setVisibility(View.GONE);
                ivLock.setImageResource(R.drawable.ic_switch_on);
                mItem.isLocked = 1;
                mItem.password = password;

                tvPassword.setText(password);
            }
        } else {
            // Turning off resets only the flag and leaves mItem.password, so turning the switch on
            // again reuses the old password without asking.
            layLockOn.setVisibility(View.GONE);
            layLockOff.setVisibility(View.VISIBLE);
            ivLock.setImageResource(R.drawable.ic_switch_off);
            mItem.isLocked = 0;
        }
    }

    /**
     * stage is read only when editing; the add branch ignores both stage and stageIndex, which is
     * why the add-stage row passes null and 0.
     */
    private void showEditStageDialog(boolean isAdd, ItemMakePlanStage stage, int stageIndex) {
        if (isAdd) {
            mTempStageIndex = -1;
            dialogEditStage.setTitleRes(R.string.txt_make_plan_day_add_stage_dialog_title)
                    .setContent(R.string.txt_make_plan_day_add_stage_default_name);
        } else {
            mTempStageIndex = stageIndex;
            dialogEditStage.setTitleRes(R.string.txt_make_plan_day_add_stage_dialog_edit_title)
                    .setContent(stage.title);
        }
        dialogEditStage.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header view takes list position 0, so subtracting 1 turns the tapped position into
        // an index in the adapter's rows.
        position -= 1;
        if (position >= 0 && position < mAdapter.getCount() + 1) {
            // The tapped row is kept so that an action chosen on the next screen can be placed at
            // its stage and action index.
            mTempRow = mAdapter.getItem(position);
                switch (mTempRow.type) {
                    case ItemMakePlanDayRow.TYPE_STAGE:
                        // 编辑阶段
                        showEditStageDialog(false, mItem.stages.get(mTempRow.stageIndex),
                                mTempRow.stageIndex);
                        break;
                    case ItemMakePlanDayRow.TYPE_ACTION:
                        // 编辑动作
                        ActivityActionToPlan.redirectToActivityEdit(mActivity, mItem.stages
                                .get(mTempRow.stageIndex).actions.get(mTempRow.actionIndex),
                                REQUEST_CODE_CHOOSE_ACTION);
                        break;
                    case ItemMakePlanDayRow.TYPE_ADD_ACTION:
                        // 创建动作
                        ActivityPlanActionList.redirectToActivityCreate(mActivity,
                                REQUEST_CODE_CHOOSE_ACTION);
                        break;
                    case ItemMakePlanDayRow.TYPE_ADD_STAGE:
                        // 创建阶段
                        showEditStageDialog(true, null, 0);
                        break;
                }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layHelp || v == ivTips) {
            showTips();
        } else if (v == ivLock) {
            // Passes the opposite of the current flag: an unlocked day asks to lock with the
            // stored password, and a locked day asks to unlock.
            changeLockStatus(mItem.isLocked == 0, mItem.password);
        } else if (v == layLockOn) {
            dialogChangePassword.show();
        }
    }

    /**
     * Each call moves one step through the cycle: step 0 shows the overlay with the first image,
     * steps 1 and 2 swap images, and step 3 hides it and clears the image.
     */
    private void showTips() {
        switch (mTipsStep) {
            case 0:
                ivTips.setVisibility(View.VISIBLE);
                ivTips.setImageResource(R.drawable.tips_make_plan_day_0);
                break;
            case 1:
                ivTips.setImageResource(R.drawable.tips_make_plan_day_1);
                break;
            case 2:
                ivTips.setImageResource(R.drawable.tips_make_plan_day_2);
                break;
            case 3:
                ivTips.setVisibility(View.GONE);
                ivTips.setImageResource(0);
                break;
        }

        // The modulo wraps the counter, so after four calls (3 + 1 = 4, 4 % 4 = 0) the next call
        // shows the first tip again.
        mTipsStep++;
        mTipsStep %= 4;
    }

    /**
     * Every way out through finish, including the back button, returns RESULT_OK with the edited
     * day. The text fields are copied into mItem here because they are not synced while the user
     * types.
     */
    @Override
    public void finish() {
        mItem.title = etTitle.getText().toString();
        mItem.description = etDescription.getText().toString();

        Intent intent = new Intent();
        intent.putExtra(INTENT_ITEM, mItem);
        setResult(RESULT_OK, intent);

        super.finish();
    }

    /**
     * Called by the adapter with a stage index; the rows are rebuilt because the stage indexes
     * that follow it shift down by one.
     */
    @Override
    public void deleteStage(int position) {
        mItem.stages.remove(position);
        refreshList();
    }

    /**
     * Removes the action from its stage and rebuilds the rows, so the later actions and the
     * add-action row get their new indexes.
     */
    @Override
    public void deleteAction(int stagePosition, int actionPosition) {
        mItem.stages.get(stagePosition).actions.remove(actionPosition);
        refreshList();
    }
}
