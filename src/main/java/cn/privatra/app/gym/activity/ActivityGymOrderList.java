/*
 * Hosts a pager of order-list pages for a single gym, with a tab strip above it kept on the same
 * page. mCurrentIndex is the selected position both sides share: a tab click moves the pager, a
 * swipe moves the tabs, and each side records the new index before moving the other, so an echo
 * with the same index is ignored. The activity owns a Volley queue, which it stops on destroy and
 * exposes through getRequestQueue.
 */
package cn.privatra.app.gym.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.gym.adapter.AdapterGymOrderListPager;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.view.ViewGymOrderListTab;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ActivityGymOrderList extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, ViewGymOrderListTab.OnTabClickListener {
    private static final String INTENT_GYM_ID = "intent_gym_id", INTENT_START_INDEX = "intent_start_index";
    private Activity mActivity;
    private RequestQueue mQueue;
    //View
    private View layBack;
    private ViewGymOrderListTab layTabs;
    private ViewPager vpOrderList;
    //Variable
    private AdapterGymOrderListPager mAdapter;
    private int mCurrentIndex;

    public static void redirectToActivity(Context context, int gymId, int startIndex) {
        Intent intent = new Intent(context, ActivityGymOrderList.class);
        intent.putExtra(INTENT_GYM_ID, gymId);
        intent.putExtra(INTENT_START_INDEX, startIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_order_list);
        initVariable();
        initView();
        initListener();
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
        // The gym id goes to the pager adapter; if the extra is missing, 0 is used.
        mAdapter = new AdapterGymOrderListPager(getSupportFragmentManager(), getIntent().getIntExtra(INTENT_GYM_ID, 0));
        // The starting tab index comes from the caller and defaults to 0, the first page.
        mCurrentIndex = getIntent().getIntExtra(INTENT_START_INDEX, 0);
    }

    private void initView() {
        layBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        layTabs = (ViewGymOrderListTab) findViewById(R.id.lay_gym_order_list_tab);
        vpOrderList = (ViewPager) findViewById(R.id.vp_gym_order_list);
        // The limit of 999 is far above any likely page count, so the ViewPager keeps every page
        // alive instead of destroying and rebuilding pages as the user swipes.
        vpOrderList.setOffscreenPageLimit(999);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layTabs.setOnTabClickListener(this);
        vpOrderList.addOnPageChangeListener(this);
    }

    private void bindData() {
        vpOrderList.setAdapter(mAdapter);
        layTabs.setCurrentIndex(mCurrentIndex);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The check stops a swipe from moving the tabs again once they already show this index.
        if (mCurrentIndex != position) {
            mCurrentIndex = position;
            layTabs.setCurrentIndex(mCurrentIndex);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onTabClick(int index) {
        // The check stops a repeated tab index from scrolling the pager; true animates the move to
        // the new page.
        if (mCurrentIndex != index) {
            mCurrentIndex = index;
            vpOrderList.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    /**
     * Gives out this activity's own queue, so requests made through it stop together with the
     * screen in onDestroy.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }
}
