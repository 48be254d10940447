/*
 * Shows a two-tab screen in which a radio group and a ViewPager, fed by AdapterActionFilterPager,
 * stay in step with each other. The lifecycle methods build the screen in a fixed order: fields,
 * then views, then listeners, then the adapter. mCurrentIndex is shared by the radio and pager
 * callbacks, and each callback updates it before it moves the other widget, so neither change
 * echoes back. The screen owns a Volley queue that is stopped on destroy and exposed through
 * getRequestQueue.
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
import cn.privatra.app.plan.adapter.AdapterActionFilterPager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ActivityActionFilter extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    
    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterActionFilterPager mAdapter;
    
    private View layBack;
    private View laySearch;
    private View indicator;
    private RadioGroup rgActionList;
    private RadioButton rb0, rb1;
    private ViewPager vpActionList;
    
    private int mCurrentIndex;
    
    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityActionFilter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_filter);
        // The order matters: initView reads mActivity for the screen width, initListener needs the
        // views, and bindData needs both the adapter and the pager.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue keeps it from dispatching further requests once the screen is gone.
        mQueue.stop();
        super.onDestroy();
    }
    
    private void initVariable() {
        mCurrentIndex = 0;
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterActionFilterPager(getSupportFragmentManager());
    }
    
    private void initView() {
        layBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        laySearch = findViewById(R.id.lay_action_filter_search);
        indicator = findViewById(R.id.lay_action_filter_indicator);
        // The indicator is made half the screen width, one slot for each of the two radio buttons.
        indicator.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 2;
        rgActionList = (RadioGroup) findViewById(R.id.rg_action_filter);
        rb0 = (RadioButton) findViewById(R.id.rb_action_filter_0);
        rb1 = (RadioButton) findViewById(R.id.rb_action_filter_1);
        vpActionList = (ViewPager) findViewById(R.id.vp_action_filter);
        // With a limit this large the pager keeps every page it has created, so swiping back and
        // forth does not tear pages down.
        vpActionList.setOffscreenPageLimit(999);
    }
    
    private void initListener() {
        layBack.setOnClickListener(this);
        laySearch.setOnClickListener(this);
        rgActionList.setOnCheckedChangeListener(this);
        // The transformer is given the indicator and the same half-screen width that initView used
        // to size it.
        vpActionList.setPageTransformer(true, new PagerIndicatorTransformer(indicator, ScreenUtils.getScreenWidth(mActivity) / 2, R.id.rv_action_filter));
        vpActionList.addOnPageChangeListener(this);
    }
    
    private void bindData() {
        vpActionList.setAdapter(mAdapter);
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checked id that matches neither button leaves the index at 0.
        int newIndex = 0;
        switch (checkedId) {
        case R.id.rb_action_filter_0:
            newIndex = 0;
            break;
        case R.id.rb_action_filter_1:
            newIndex = 1;
            break;
        }
        // The index is updated before setCurrentItem, so the onPageSelected that follows sees an
        // equal position and does not re-check a button. For example, tapping rb1 sets the index
        // from 0 to 1, and onPageSelected(1) then stops at its guard.
        if (mCurrentIndex != newIndex) {
            mCurrentIndex = newIndex;
            vpActionList.setCurrentItem(mCurrentIndex, true);
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    @Override
    public void onPageSelected(int position) {
        // Swiping to page 1 stores 1 first, so the onCheckedChanged fired by rb1.setChecked
        // computes 1, finds it equal, and does not call setCurrentItem again.
        if (mCurrentIndex != position) {
            mCurrentIndex = position;
            switch (position) {
            case 0:
                rb0.setChecked(true);
                break;
            case 1:
                rb1.setChecked(true);
                break;
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == laySearch) {
            ActivityActionSearch.redirectToActivity(mActivity);
        }
    }
    
    /**
     * Returns this screen's own queue, which is only valid until onDestroy stops it.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }
}
