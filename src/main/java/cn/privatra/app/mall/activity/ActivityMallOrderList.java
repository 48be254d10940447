/*
 * Shows a store's orders in five tabs, each tab a page of a ViewPager whose fragments come from
 * AdapterMallOrderListPager for the store ID passed in the intent. The RadioGroup and the pager
 * drive each other, and mCurrentIndex is the shared state that keeps their listeners from bouncing
 * changes back and forth. An indicator view one fifth of the screen wide is moved by
 * PagerIndicatorTransformer as pages scroll. The activity owns a Volley queue, stops it in
 * onDestroy and hands it out through getRequestQueue.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.PagerIndicatorTransformer;
import cn.privatra.app.mall.adapter.AdapterMallOrderListPager;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 订单列表页
 */

public class ActivityMallOrderList extends BaseActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Intent extra keys, written by redirectToActivity and read back in initVariable.
     */
    private static final String INTENT_STORE_ID = "intent_store_id";
    private static final String INTENT_START_INDEX = "intent_start_index";
    /**
     * Tab IDs in page order: the index of an ID here is the pager position of its tab, so both
     * listeners convert through this array.
     */
    private final int[] RB_RES_IDS = {
            R.id.rb_mall_order_list_tab_all,
            R.id.rb_mall_order_list_tab_paying,
            R.id.rb_mall_order_list_tab_pre_shipping,
            R.id.rb_mall_order_list_tab_shipping,
            R.id.rb_mall_order_list_tab_finished
    };

    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private RadioGroup rgOrderList;
    private RadioButton[] rbOrderList;
    private View indicator;
    private ViewPager vpOrderList;

    /**
     * Position both widgets agree on; each listener updates it before touching the other widget,
     * so the echoed callback sees no change and does nothing.
     */
    private int mCurrentIndex;
    private AdapterMallOrderListPager mAdapter;

    public static void redirectToActivity(Context context, int storeId, int startIndex) {
        Intent intent = new Intent(context, ActivityMallOrderList.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_START_INDEX, startIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // A missing store ID extra falls back to 0.
        mAdapter = new AdapterMallOrderListPager(getSupportFragmentManager(),
                getIntent().getIntExtra(INTENT_STORE_ID, 0));
        mCurrentIndex = getIntent().getIntExtra(INTENT_START_INDEX, 0);
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
        indicator = findViewById(R.id.lay_mall_order_list_indicator);
        // Five equal tabs, so the indicator is one fifth of the screen; the same width goes to the
        // transformer.
        indicator.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 5;
        rgOrderList = (RadioGroup) findViewById(R.id.rg_mall_order_list);
        rbOrderList = new RadioButton[5];
        for (int i = 0; i < rbOrderList.length; i++) {
            rbOrderList[i] = (RadioButton) findViewById(RB_RES_IDS[i]);
        }
        vpOrderList = (ViewPager) findViewById(R.id.vp_mall_order_list);
        // With five pages a limit of 999 keeps every page alive once created instead of rebuilding
        // it on return.
        vpOrderList.setOffscreenPageLimit(999);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        rgOrderList.setOnCheckedChangeListener(this);
        // The transformer gets the indicator and the tab width, so the indicator follows page
        // scrolling.
        vpOrderList.setPageTransformer(
                true,
                new PagerIndicatorTransformer(
                        indicator,
                        ScreenUtils.getScreenWidth(mActivity) / 5,
                        R.id.lv_mall_order_list));
        vpOrderList.addOnPageChangeListener(this);
    }

    private void bindData() {
        vpOrderList.setAdapter(mAdapter);
        // Checking the tab fires onCheckedChanged, but mCurrentIndex already equals the start
        // index, so the pager is moved there here. The start index must be within 0..4 or this
        // throws.
        rgOrderList.check(RB_RES_IDS[mCurrentIndex]);
        vpOrderList.setCurrentItem(mCurrentIndex, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // When the change came from a tab click, mCurrentIndex already matches, so the radio
        // button is not checked a second time.
        if (mCurrentIndex != position) {
            mCurrentIndex = position;
            rbOrderList[mCurrentIndex].setChecked(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // An ID not found in RB_RES_IDS falls back to index 0, the first tab.
        int index = 0;
        for (int i = 0; i < RB_RES_IDS.length; i++) {
            if (RB_RES_IDS[i] == id) {
                index = i;
                break;
            }
        }
        if (mCurrentIndex != index) {
            mCurrentIndex = index;
            // Scrolls with animation, unlike the jump in bindData; onPageSelected then finds the
            // index unchanged.
            vpOrderList.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }
}
