/*
 * Shows a two-page ViewPager filled by AdapterMomentsHistoryPager, with two tab views kept in step
 * with it. A tab click scrolls the pager to page 0 or 1, and the pager's onPageSelected callback
 * then updates which tab is selected through changeIndex. onCreate runs initVariable, initView,
 * initListener and bindData in that order, because bindData needs the adapter and views created by
 * the earlier steps.
 */
package cn.privatra.app.moments.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.adapter.AdapterMomentsHistoryPager;

public class ActivityMomentsHistory extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {
    
    private View layBack;
    private View tvTabLeft;
    private View tvTabRight;
    private ViewPager vpMomentsHistory;

    private Activity mActivity;
    private AdapterMomentsHistoryPager mAdapter;

    /**
     * Launches the screen from any Context; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start it.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMomentsHistory.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_history);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mAdapter = new AdapterMomentsHistoryPager(getSupportFragmentManager());
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvTabLeft = findViewById(R.id.tv_moments_history_tab_left);
        tvTabRight = findViewById(R.id.tv_moments_history_tab_right);
        vpMomentsHistory = (ViewPager) findViewById(R.id.vp_moments_history);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvTabLeft.setOnClickListener(this);
        tvTabRight.setOnClickListener(this);
        vpMomentsHistory.addOnPageChangeListener(this);
    }

    private void bindData() {
        vpMomentsHistory.setAdapter(mAdapter);
        // Marks the left tab selected so the tabs match the pager's first page as soon as the
        // adapter is set.
        changeIndex(0);
    }

    /**
     * Position 0 selects the left tab, and every other position selects the right tab.
     */
    private void changeIndex(int position) {
        if (position == 0) {
            tvTabLeft.setSelected(true);
            tvTabRight.setSelected(false);
        } else {
            tvTabLeft.setSelected(false);
            tvTabRight.setSelected(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        changeIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Tab clicks only move the pager, with smooth scrolling; the tab highlight changes later in
     * onPageSelected, not here.
     */
    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvTabLeft) {
            vpMomentsHistory.setCurrentItem(0, true);
        } else if (v == tvTabRight) {
            vpMomentsHistory.setCurrentItem(1, true);
        }
    }

}
