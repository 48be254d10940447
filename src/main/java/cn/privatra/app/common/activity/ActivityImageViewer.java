/*
 * A full-screen pager that shows a list of image URLs, starting at a chosen index. A
 * "current/total" counter follows the selected page and is hidden when there is at most one image.
 * Launch goes through the static helpers, which copy the list into an ArrayList extra. Custom fade
 * transitions apply when the screen opens and when it finishes.
 */
package cn.privatra.app.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.adapter.AdapterPagerImageViewer;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.StatusBarUtils;
import cn.privatra.app.common.view.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityImageViewer extends BaseActivity implements ViewPager.OnPageChangeListener {
    public static final String INTENT_IMAGE_URLS = "images";
    public static final String INTENT_FIRST_INDEX = "showIndex";
    public static final String PREFIX_URI = "uri:";
    private List<String> mUrls;
    private HackyViewPager mViewPager;
    private int mFirstIndex;
    private TextView tvIndex;

    /**
     * The list is copied into an ArrayList because the extra is read back as a Serializable
     * ArrayList. FLAG_ACTIVITY_NEW_TASK allows callers holding a non-activity context.
     */
    public static void redirectToActivity(Context context, List<String> urls, int firstIndex) {
        Intent intent = new Intent(context, ActivityImageViewer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_IMAGE_URLS, new ArrayList<>(urls));
        intent.putExtra(INTENT_FIRST_INDEX, firstIndex);
        context.startActivity(intent);
    }

    public static void redirectToActivity(Context context, String url) {
        List<String> images = new ArrayList<>();
        images.add(url);
        ActivityImageViewer.redirectToActivity(context, images, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setFullScreen(this);
        StatusBarUtils.setStatusBarIconColor(this, true);
        this.overridePendingTransition(android.R.anim.fade_in, 0);
        setContentView(R.layout.activity_image_viewer);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        // A missing extra becomes an empty list, so the pager and counter still bind without
        // failing.
        mUrls = (ArrayList<String>) getIntent().getSerializableExtra(INTENT_IMAGE_URLS);
        if (mUrls == null) {
            mUrls = new ArrayList<>();
        }
        if (mUrls.size() == 0) {
            mFirstIndex = 0;
        } else {
            // The start index wraps by the list size; for example, index 5 with 3 images starts at
            // index 2.
            mFirstIndex = getIntent().getIntExtra(INTENT_FIRST_INDEX, 0) % mUrls.size();
        }
    }

    private void initView() {
        mViewPager = findViewById(R.id.vp_image_viewer);
        tvIndex = findViewById(R.id.tv_image_viewer_index);
    }

    private void initListener() {
        mViewPager.addOnPageChangeListener(this);
    }

    private void bindData() {
        AdapterPagerImageViewer adapterPagerImageViewer = new AdapterPagerImageViewer(this, mUrls);
        mViewPager.setAdapter(adapterPagerImageViewer);
        mViewPager.setCurrentItem(mFirstIndex);
        // The counter is one-based, for example "3/5" for index 2 of five images.
        tvIndex.setText(String.format("%s/%s", mFirstIndex + 1, mUrls.size()));
        if (mUrls.size() <= 1) {
            tvIndex.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tvIndex.setText(String.format("%s/%s", position + 1, mUrls.size()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
