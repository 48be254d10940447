/*
 * Edits one plan entry, made of an action with its number, repeat count, unit, rest time and
 * description, and returns it to the caller as an activity result. Callers open it in create mode
 * with a chosen ItemAction, or in edit mode with an existing ItemMakePlanAction. Tapping the
 * action field opens ActivityPlanActionList; the action picked there comes back through
 * onActivityResult and fills in the name and description. Confirm merges the chosen action and the
 * form into mPlanAction and returns it with RESULT_OK. In create mode, cancelling the chooser also
 * closes this page.
 */
package cn.privatra.app.plan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.plan.adapter.AdapterActionUnitSpinner;
import cn.privatra.app.plan.model.ItemAction;
import cn.privatra.app.plan.model.ItemMakePlanAction;

/**
 * 功能：动作添加到计划页
 */
public class ActivityActionToPlan extends BaseActivity
        implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * One key serves the incoming item, the entry returned to the caller and the action returned
     * by the chooser.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_ITEM = "intent_item";
    private static final int REQUEST_CODE_CHOOSE_ACTION = 3001;

    /**
     * An intent without a type is treated as create mode.
     */
    private static final int TYPE_CREATE = 0;
    private static final int TYPE_EDIT = 1;

    /**
     * 跳转至动作添加到计划页(创建动作)
     */
    public static void redirectToActivityCreate(Activity mActivity, ItemAction item, int requestCode) {
        Intent intent = new Intent(mActivity, ActivityActionToPlan.class);
        intent.putExtra(INTENT_TYPE, TYPE_CREATE);
        intent.putExtra(INTENT_ITEM, item);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转至动作添加到计划页(编辑动作)
     */
    public static void redirectToActivityEdit(Activity mActivity, ItemMakePlanAction item, int requestCode) {
        Intent intent = new Intent(mActivity, ActivityActionToPlan.class);
        intent.putExtra(INTENT_TYPE, TYPE_EDIT);
        intent.putExtra(INTENT_ITEM, item);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 初始化
     */
    private TitleView layTitle;
    private View layBack;
    private View layDone;
    private EditText etAction;
    private View layAction;
    private Activity mActivity;
    private EditText etRepeat;
    private EditText etNumber;
    private EditText etRestTime;
    private EditText etDescription;
    private Spinner spUnit;

    /**
     * 传递数据
     */
    private int mType;
    /**
     * mPlanAction is the entry that is returned to the caller; mAction stays null in edit mode
     * until an action is picked in the chooser.
     */
    private ItemMakePlanAction mPlanAction;
    private ItemAction mAction;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful chooser result with a non-null action replaces mAction and refreshes
        // the name and description fields.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_ACTION:
                    ItemAction action = (ItemAction) data.getSerializableExtra(INTENT_ITEM);
                    if (action != null) {
                        mAction = action;
                        etAction.setText(mAction.name);
                        etDescription.setText(mAction.description);
                    }
                    break;
            }
        } else {
            // In create mode, leaving the chooser without a result closes this page as well.
            if (mType == TYPE_CREATE) {
                switch (requestCode) {
                    case REQUEST_CODE_CHOOSE_ACTION:
                        finish();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_to_plan);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mType = getIntent().getIntExtra(INTENT_TYPE, TYPE_CREATE);
        if (mType == TYPE_CREATE) {
            mAction = (ItemAction) getIntent().getSerializableExtra(INTENT_ITEM);
            // Default values for a new entry: number 1, repeat 1 and rest time 30.
            mPlanAction = new ItemMakePlanAction();
            mPlanAction.number = 1;
            mPlanAction.repeat = 1;
            mPlanAction.restTime = 30;
        } else if (mType == TYPE_EDIT) {
            mPlanAction = (ItemMakePlanAction) getIntent().getSerializableExtra(INTENT_ITEM);
        }
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        layDone = layTitle.addTextButton(false, getString(R.string.txt_action_to_plan_confirm));
        etDescription = (EditText) findViewById(R.id.et_action_to_plan_description);
        spUnit = (Spinner) findViewById(R.id.sp_action_to_plan_unit);
        layAction = findViewById(R.id.lay_action_to_plan_action);
        etAction = (EditText) findViewById(R.id.et_action_to_plan_action);
        etRepeat = (EditText) findViewById(R.id.et_action_to_plan_repeat);
        etNumber = (EditText) findViewById(R.id.et_action_to_plan_number);
        etRestTime = (EditText) findViewById(R.id.et_action_to_plan_rest_time);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layDone.setOnClickListener(this);
        layAction.setOnClickListener(this);
        etAction.setOnClickListener(this);
        spUnit.setOnItemSelectedListener(this);
        // The adapter is given the spinner and is not kept by this page.
        new AdapterActionUnitSpinner(mActivity, spUnit);
    }

    private void bindData() {
        etAction.setText(mPlanAction.name);
        etDescription.setText(mPlanAction.description);
        // The unit is stored as a spinner position, and onItemSelected writes the position back.
        spUnit.setSelection(mPlanAction.unit);
        etNumber.setText(String.valueOf(mPlanAction.number));
        etRepeat.setText(String.valueOf(mPlanAction.repeat));
        etRestTime.setText(String.valueOf(mPlanAction.restTime));

        // Create mode then overwrites the name and description with those of the passed action.
        if (mType == TYPE_CREATE) {
            layTitle.setTitle(R.string.txt_action_to_plan_title_create);
            etAction.setText(mAction.name);
            etDescription.setText(mAction.description);
        } else if (mType == TYPE_EDIT) {
            layTitle.setTitle(R.string.txt_action_to_plan_title_edit);
        }
    }

    private void saveAction() {
        // Without a chosen action, saving requires an entry that already has an id; a new entry
        // with id 0 shows a toast and the page stays open.
        if (mAction == null) {
            if (mPlanAction.id == 0) {
                ToastUtils.show(R.string.toast_action_to_plan_no_action);
                return;
            }
        } else {
            // A chosen action overwrites the entry's identity and display fields, including its
            // id.
            mPlanAction.name = mAction.name;
            mPlanAction.id = mAction.id;
            mPlanAction.description = mAction.description;
            mPlanAction.difficulty = mAction.difficulty;
            mPlanAction.icon = mAction.icon;
            mPlanAction.type = mAction.type;
        }

        // A blank number, or one below 1, is saved as 1; for example "0" becomes 1, and the repeat
        // count below follows the same rule.
        if (etNumber.getText().toString().isEmpty()) {
            mPlanAction.number = 1;
        } else {
            mPlanAction.number = Integer.parseInt(etNumber.getText().toString());
            if (mPlanAction.number < 1) {
                mPlanAction.number = 1;
            }
        }

        if (etRepeat.getText().toString().isEmpty()) {
            mPlanAction.repeat = 1;
        } else {
            mPlanAction.repeat = Integer.parseInt(etRepeat.getText().toString());
            if (mPlanAction.repeat < 1) {
                mPlanAction.repeat = 1;
            }
        }

        // A blank rest time is saved as 0, and no lower bound is applied to a typed value.
        if (etRestTime.getText().toString().isEmpty()) {
            mPlanAction.restTime = 0;
        } else {
            mPlanAction.restTime = Integer.parseInt(etRestTime.getText().toString());
        }

        // The text in the description field wins over the description copied from the action
        // above.
        mPlanAction.description = etDescription.getText().toString();

        Intent intent = new Intent();
        intent.putExtra(INTENT_ITEM, mPlanAction);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layDone) {
            saveAction();
        } else if (v == layAction || v == etAction) {
            // The chooser is started for a result so that onActivityResult can match
            // REQUEST_CODE_CHOOSE_ACTION.
            ActivityPlanActionList.redirectToActivityEdit(mActivity, REQUEST_CODE_CHOOSE_ACTION);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mPlanAction.unit = spUnit.getSelectedItemPosition();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
