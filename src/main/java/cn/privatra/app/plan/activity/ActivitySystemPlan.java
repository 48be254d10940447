/*
 * Shows four plan pages in a ViewPager under a row of four radio buttons, keeping the checked
 * button and the visible page in step. The radio group listener moves the pager, and the page
 * listener checks the matching button. Both go through the shared mCurrentIndex so that neither
 * change sets off the other again. A quarter-screen-wide indicator view is handed to a
 * PagerIndicatorTransformer that runs as the pages scroll. A Volley queue is created on start,
 * handed out through getRequestQueue and stopped in onDestroy.
 */
package cn.privatra.app.plan.activity;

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
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.PagerIndicatorTransformer;
import cn.privatra.app.plan.adapter.AdapterSystemPlanPager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ActivitySystemPlan extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    private Activity mActivity;
    private View layBack;
    private View indicator;
    private AdapterSystemPlanPager mAdapter;

    private RadioGroup rgAddPlan;
    private RadioButton rb0;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rb3;
    private ViewPager vpAddPlan;

    /**
     * Index of the page both listeners last agreed on; each listener acts only when the new index
     * differs from it.
     */
    private int mCurrentIndex;

    private RequestQueue mQueue;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySystemPlan.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_plan);

        // Order matters: initVariable sets mActivity, which initView needs for the screen width;
        // initListener needs the views found in initView; the adapter is attached last, once the
        // listeners are in place.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterSystemPlanPager(getSupportFragmentManager());

    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        layBack = titleView.getBackButton();

        indicator = findViewById(R.id.lay_system_plan_indicator);
        // One indicator slot per tab, so it takes a quarter of the screen; on a 1080px-wide screen
        // it is 270px wide.
        indicator.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 4;
        rgAddPlan = (RadioGroup) findViewById(R.id.rg_system_plan);
        rb0 = (RadioButton) findViewById(R.id.rb_system_plan_0);
        rb1 = (RadioButton) findViewById(R.id.rb_system_plan_1);
        rb2 = (RadioButton) findViewById(R.id.rb_system_plan_2);
        rb3 = (RadioButton) findViewById(R.id.rb_system_plan_3);
        vpAddPlan = (ViewPager) findViewById(R.id.vp_system_plan);
        // A limit this high keeps every page of the adapter alive after creation instead of
        // destroying pages out of view.
        vpAddPlan.setOffscreenPageLimit(999);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        rgAddPlan.setOnCheckedChangeListener(this);

        // The transformer gets the same quarter width as the indicator, so the indicator's steps
        // line up with the tabs.
        vpAddPlan.setPageTransformer(true, new PagerIndicatorTransformer(indicator, ScreenUtils.getScreenWidth(mActivity) / 4, R.id.lv_add_plan_pager));
        vpAddPlan.addOnPageChangeListener(this);
    }

    private void bindData() {
        vpAddPlan.setAdapter(mAdapter);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unrecognised id leaves the index at 0.
        int newIndex = 0;
        switch (checkedId) {
            case R.id.rb_system_plan_0:
                newIndex = 0;
                break;
            case R.id.rb_system_plan_1:
                newIndex = 1;
                break;
            case R.id.rb_system_plan_2:
                newIndex = 2;
                break;
            case R.id.rb_system_plan_3:
                newIndex = 3;
                break;
        }
        if (mCurrentIndex != newIndex) {
            mCurrentIndex = newIndex;
            // The smooth scroll then fires onPageSelected, which finds the index already equal and
            // leaves the buttons alone.
            vpAddPlan.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // On a swipe the index is updated before setChecked, so the resulting onCheckedChanged
        // sees no change and does not call setCurrentItem again.
        if (this.mCurrentIndex != position) {
            mCurrentIndex = position;
            switch (position) {
                case 0:
                    rb0.setChecked(true);
                    break;
                case 1:
                    rb1.setChecked(true);
                    break;
                case 2:
                    rb2.setChecked(true);
                    break;
                case 3:
                    rb3.setChecked(true);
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
        }
    }

    @Override
    protected void onDestroy() {
        // The queue is stopped before the base teardown so pending Volley work ends with the
        // screen.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Gives pages this activity's queue; it only works until onDestroy stops it.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }
}
