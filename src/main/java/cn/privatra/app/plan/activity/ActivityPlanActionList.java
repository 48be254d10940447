/*
 * Presents a three-tab pager of actions and routes the user's pick back to the caller, either at
 * once or through an extra step that turns the action into a plan action. The launch mode read
 * from the intent decides the route: in create mode a picked action goes to ActivityActionToPlan
 * and only the plan action it returns is handed up, while in edit mode the picked action is
 * returned directly. Picks arrive from the pager's fragments through onClick(ItemAction), and from
 * the search and make-action screens through onActivityResult. mCurrentIndex is shared by the
 * radio group and pager listeners so each can follow the other without looping.
 */
package cn.privatra.app.plan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.PagerIndicatorTransformer;
import cn.privatra.app.plan.adapter.AdapterPlanActionList;
import cn.privatra.app.plan.adapter.AdapterPlanActionPager;
import cn.privatra.app.plan.model.ItemAction;
import cn.privatra.app.plan.model.ItemMakePlanAction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 添加动作列表
 */
public class ActivityPlanActionList extends BaseActivity implements
        View.OnClickListener,
        ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener,
        AdapterPlanActionList.OnAddButtonClickListener {

    /**
     * Extra key holding TYPE_CREATE or TYPE_EDIT; initVariable falls back to TYPE_CREATE when the
     * extra is absent.
     */
    private static final String INTENT_TYPE = "intent_type"; //主要用于判断是要创建计划还是编辑计划
    /**
     * Items are read from child screens' results under this key, and the result sent to the caller
     * is written under it too.
     */
    private static final String INTENT_ITEM = "intent_item";

    /**
     * Results under this code come from ActivityMakeAction, opened either by the add button or
     * after the search screen finishes with RESULT_MAKE_ACTION.
     */
    public static final int REQUEST_CODE_CREATE_ACTION = 4003; //进入制作动作

    private static final int REQUEST_CODE_SEARCH_ACTION = 4001; //进入搜索
    private static final int REQUEST_CODE_CREATE_PLAN_ACTION = 4002; //制作计划

    private static final int TYPE_CREATE = 0; //创建计划进入
    private static final int TYPE_EDIT = 1; //编辑计划进入

    private RadioGroup rgAction;
    private RadioButton rbNoEquipment;
    private RadioButton rbEquipment;
    private RadioButton rbMine;
    private View indicator;

    private ViewPager vpAction;

    private View layBack;
    private View layTitleHelp;
    private View layAdd;
    private View laySearch;
    private ImageView ivTips;

    /**
     * Step of the tip overlay cycle: 0 shows the first image, 1 swaps to the second, 2 hides it,
     * then it wraps to 0.
     */
    private int mTipsStep;
    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterPlanActionPager mAdapter;
    /**
     * Selected tab (0, 1 or 2), shared by onCheckedChanged and onPageSelected; each updates it
     * before moving the other widget, so the echoed callback sees no change and stops.
     */
    private int mCurrentIndex;

    /**
     * TYPE_CREATE or TYPE_EDIT; any other value makes the pick handlers below do nothing.
     */
    private int mType;

    /**
     * Opens the list in create mode, where a picked action must pass through ActivityActionToPlan
     * before anything is returned.
     */
    public static void redirectToActivityCreate(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityPlanActionList.class);
        intent.putExtra(INTENT_TYPE, TYPE_CREATE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the list in edit mode, where a picked ItemAction is returned to the caller directly.
     */
    public static void redirectToActivityEdit(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityPlanActionList.class);
        intent.putExtra(INTENT_TYPE, TYPE_EDIT);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK carries an item; the search screen's RESULT_MAKE_ACTION is handled in the
        // last branch.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEARCH_ACTION) { //搜索
                if (mType == TYPE_CREATE) { //这是来自创建计划
                    ItemAction itemAction = (ItemAction) data.getSerializableExtra(INTENT_ITEM);
                    // In create mode the chosen action is sent to ActivityActionToPlan, whose
                    // result returns here under REQUEST_CODE_CREATE_PLAN_ACTION.
                    ActivityActionToPlan.redirectToActivityCreate(mActivity, itemAction, REQUEST_CODE_CREATE_PLAN_ACTION);
                } else if (mType == TYPE_EDIT) { //这个来自编辑计划 直接返回给上一层
                    // Passes the search result intent through unchanged; it carries the item under
                    // the same "intent_item" key.
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else if (requestCode == REQUEST_CODE_CREATE_PLAN_ACTION) { //制作计划动作成功
                /**
                 * 这里不需要再二次判断 因为肯定来自创建计划
                 */
                ItemMakePlanAction itemMakePlanAction = (ItemMakePlanAction) data.getSerializableExtra(INTENT_ITEM);
                // Without a plan action in the result the screen stays open so the user can pick
                // again.
                if (itemMakePlanAction != null) {
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_ITEM, itemMakePlanAction);
                    setResult(RESULT_OK, intent); //返回给创建计划主界面
                    finish();
                }
            } else if (requestCode == REQUEST_CODE_CREATE_ACTION) { //制作动作
                //选中一个制作好的动作
                ItemAction itemAction = (ItemAction) data.getSerializableExtra(INTENT_ITEM);
                if (mType == TYPE_CREATE) { //来自创建计划的正常流程 与搜索的类似 无特殊处理
                    ActivityActionToPlan.redirectToActivityCreate(mActivity, itemAction, REQUEST_CODE_CREATE_PLAN_ACTION);
                } else if (mType == TYPE_EDIT) { //来自编辑计划
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_ITEM, itemAction);
                    setResult(RESULT_OK, intent); //返回给创建计划主界面
                    finish();
                }
            }
        } else if (resultCode == ActivityPlanActionSearch.RESULT_MAKE_ACTION) { //来自搜索底部的跳转
            // The search screen finishes with RESULT_MAKE_ACTION when its footer row is tapped;
            // opening the make-action screen from here brings its result back under
            // REQUEST_CODE_CREATE_ACTION, so it follows the same create/edit routing.
            ActivityMakeAction.redirectToActivity(mActivity, REQUEST_CODE_CREATE_ACTION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_action_list);
        // initVariable must run first: initView uses mActivity for pixel sizes and bindData
        // attaches mAdapter.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue this screen created and shares with its fragments through
        // getRequestQueue.
        mQueue.stop();
        super.onDestroy();
    }

    //=============================================================================== 常规函数 调用位置保持与 Activity 的声明周期一致

    private void initVariable() {
        mType = getIntent().getIntExtra(INTENT_TYPE, TYPE_CREATE);
        mCurrentIndex = 0; //默认第一个 无器械
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mAdapter = new AdapterPlanActionPager(this.getSupportFragmentManager());
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();

        layTitleHelp = layTitle.addImageButton(false, R.drawable.ic_title_help, ScreenUtils.dip2px(mActivity, 8.0F));
        layAdd = layTitle.addImageButton(false, R.drawable.selector_plan_title_add, ScreenUtils.dip2px(mActivity, 8.0F));

        ivTips = (ImageView) findViewById(R.id.iv_action_list_tips);
        laySearch = findViewById(R.id.lay_action_list_search);
        indicator = findViewById(R.id.lay_action_list_indicator);
        // The indicator is one third of the screen wide to match the three tabs; a 1080 px wide
        // screen gives a 360 px indicator, and the transformer gets the same width.
        indicator.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 3; //三等份设置切换补间动画

        rgAction = (RadioGroup) findViewById(R.id.rg_action_list);
        rbNoEquipment = (RadioButton) findViewById(R.id.rb_action_list_without_equipment);
        rbEquipment = (RadioButton) findViewById(R.id.rb_action_list_equipment);
        rbMine = (RadioButton) findViewById(R.id.rb_action_list_mine);

        vpAction = (ViewPager) findViewById(R.id.vp_action_list);
        // A limit far above the three pages keeps every page's fragment alive, so switching tabs
        // does not rebuild them.
        vpAction.setOffscreenPageLimit(999); //让 Fragment 不会每次都销毁
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layAdd.setOnClickListener(this);
        layTitleHelp.setOnClickListener(this);
        ivTips.setOnClickListener(this);
        laySearch.setOnClickListener(this);

        rgAction.setOnCheckedChangeListener(this);
        vpAction.setPageTransformer(true, new PagerIndicatorTransformer(indicator, ScreenUtils.getScreenWidth(mActivity) / 3, R.id.lv_action_pager)); //实现移动动画
        vpAction.addOnPageChangeListener(this); //给 ViewPager 加上滑动翻页监听
    }

    private void bindData() {
        vpAction.setAdapter(mAdapter);
        // Tips appear automatically only on the first visit; the flag is cleared right after, and
        // later the help button replays them.
        if (SPUtils.getInstance().getBoolean(SP_FIRST_HERE, true)) { //首次进入显示提示
            showTips();
            SPUtils.getInstance().putBoolean(SP_FIRST_HERE, false);
        }
    }

    /**
     * Preferences key of the first-visit flag read and cleared in bindData.
     */
    private final String SP_FIRST_HERE = "plan_action_list_first_in";

    /**
     * Advances the tip overlay one step per call, from the help button or a tap on the tip image.
     * Starting at 0, successive calls show the first image, show the second, then hide and clear
     * it; the counter then wraps so the next call starts over.
     */
    private void showTips() {
        switch (mTipsStep) {
            case 0:
                ivTips.setVisibility(View.VISIBLE);
                ivTips.setImageResource(R.drawable.tips_action_list_0);
                break;
            case 1:
                ivTips.setImageResource(R.drawable.tips_action_list_1);
                break;
            case 2:
                ivTips.setVisibility(View.GONE);
                ivTips.setImageResource(0);
                break;
        }
        mTipsStep++;
        mTipsStep %= 3;
    }

    //=============================================================================== 常规内容 Fragment 抽象数据拼接

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unknown ids fall back to tab 0.
        int targetIndex = 0;
        switch (checkedId) {
            case R.id.rb_action_list_without_equipment:
                targetIndex = 0;
                break;
            case R.id.rb_action_list_equipment:
                targetIndex = 1;
                break;
            case R.id.rb_action_list_mine:
                targetIndex = 2;
                break;
        }
        // The equality check stops the loop: setCurrentItem triggers onPageSelected, which finds
        // mCurrentIndex already equal and leaves the radio buttons alone.
        if (mCurrentIndex != targetIndex) {
            mCurrentIndex = targetIndex;
            vpAction.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe updates mCurrentIndex before checking the matching button, so onCheckedChanged
        // sees no change and does not move the pager again.
        if (mCurrentIndex != position) {
            mCurrentIndex = position;
            switch (position) {
                case 0: //无器械
                    rbNoEquipment.setChecked(true);
                    break;
                case 1: //器械
                    rbEquipment.setChecked(true);
                    break;
                case 2: //我的
                    rbMine.setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layAdd) {
            ActivityMakeAction.redirectToActivity(mActivity, REQUEST_CODE_CREATE_ACTION);
        } else if (v == layTitleHelp || v == ivTips) {
            showTips();
        } else if (v == laySearch) {
            ActivityPlanActionSearch.redirectToActivity(mActivity, REQUEST_CODE_SEARCH_ACTION);
        }
    }

    @Override
    public void onClick(ItemAction itemAction) { //来自子 Fragment 的数据回调
        if (mType == TYPE_CREATE) { //这是来自创建计划
            ActivityActionToPlan.redirectToActivityCreate(mActivity, itemAction, REQUEST_CODE_CREATE_PLAN_ACTION);
        } else if (mType == TYPE_EDIT) { //这个来自编辑计划 直接返回给上一层
            Intent intent = new Intent();
            intent.putExtra(INTENT_ITEM, itemAction);
            setResult(RESULT_OK, intent); //返回给创建计划主界面
            finish();
        }
    }

    /**
     * Lets hosted fragments reuse this screen's queue instead of creating their own.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Lets fragments give this activity to their adapters so their add buttons reach
     * onClick(ItemAction).
     */
    public AdapterPlanActionList.OnAddButtonClickListener getOnAddButtonClickListener() {
        return this;
    }

}
