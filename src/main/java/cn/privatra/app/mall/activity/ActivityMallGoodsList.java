/*
 * Shows one store category as a row of sub-category tabs over a ViewPager of goods lists, with a
 * thin cursor image under the selected tab. onCreate reads the category and starting sub-position
 * from the Intent, builds one RadioButton per sub-category, and records each tab's measured width.
 * Paging and tab checking are linked: a page change clicks the matching tab, and a checked tab
 * sets the pager page, recolors every tab, scrolls the tab strip and resizes the cursor. Tab ids
 * equal page indexes, so a page position, a view id and an index into the width list all name the
 * same tab.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.mall.adapter.AdapterMallGoodsListFragmentPager;
import cn.privatra.app.mall.model.ItemCategory;
import cn.privatra.app.mall.view.MallTitleView;

import java.util.ArrayList;

public class ActivityMallGoodsList extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private static final String INTENT_ITEM = "categoryItem";
    private static final String INTENT_CATEGORY_SUB_POSITION = "categorySubPosition";

    private Activity mActivity;

    private ItemCategory mItem;
    private AdapterMallGoodsListFragmentPager mAdapter;
    /**
     * Number of sub-categories; it sets the page count, the tab count and the layout mode (under 5
     * tabs share the screen equally, 5 or more scroll).
     */
    private int mPages;
    private int mSelectedCategorySubPosition;

    private Handler mHandler = new Handler();

    private View layBack;
    private View laySearch;
    private TextView tvTile;

    private ImageView ivCategoryCursor;
    private LinearLayout lyCategory;
    private HorizontalScrollView horizontalSvCategory;
    private RadioGroup radioGroup;
    private ViewPager vpGoodsList;

    /**
     * Tabs in page order, so index i is the tab for page i; used when recoloring.
     */
    private ArrayList<RadioButton> mRadioList;
    /**
     * Natural width in pixels of each tab, stored as a decimal string and parsed back with
     * Integer.parseInt when a tab is checked.
     */
    private ArrayList<String> mCategoryTextWidths;
    /**
     * Equal tab width when there are 1 to 4 tabs, for example 1080 px / 3 = 360 px; stays 0
     * otherwise and is then never read.
     */
    private int mSpaceSize;

    /**
     * 界面跳转
     *
     * @param context
     * @param item
     * @param categorySubPosition
     */
    public static void redirectToActivity(Context context, ItemCategory item, int categorySubPosition) {
        Intent intent = new Intent(context, ActivityMallGoodsList.class);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_CATEGORY_SUB_POSITION, categorySubPosition);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_goods_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;

        // Assumes the extra is present; a missing category would fail when categorySubs is read
        // just below.
        mItem = (ItemCategory) getIntent().getSerializableExtra(INTENT_ITEM);
        // Defaults to the first page when no position was passed.
        mSelectedCategorySubPosition = getIntent().getIntExtra(INTENT_CATEGORY_SUB_POSITION, 0);
        mPages = mItem.categorySubs.size();
        mRadioList = new ArrayList<>();
        mCategoryTextWidths = new ArrayList<>();

        mAdapter = new AdapterMallGoodsListFragmentPager(getSupportFragmentManager(), mItem);

        // The guard also keeps an empty category from dividing by zero.
        if (mPages > 0 && mPages < 5) {
            mSpaceSize = ScreenUtils.getScreenWidth(mActivity) / mPages;
        }
    }

    private void initView() {
        MallTitleView layTitle = (MallTitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvTile = layTitle.getTitleTextView();
        laySearch = layTitle.addImageButton(false, R.drawable.selector_mall_title_search, false);

        horizontalSvCategory = (HorizontalScrollView) findViewById(R.id.hv_mall_goods_list);
        lyCategory = (LinearLayout) findViewById(R.id.ly_mall_list_category);
        ivCategoryCursor = (ImageView) findViewById(R.id.iv_mall_list_cursor);
        vpGoodsList = (ViewPager) findViewById(R.id.vp_mall_goods_list);

        initRadioGroupView();
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        laySearch.setOnClickListener(this);
        vpGoodsList.addOnPageChangeListener(this);
        radioGroup.setOnCheckedChangeListener(this);
    }

    private void bindData() {
        tvTile.setText(mItem.categoryName);
        vpGoodsList.setAdapter(mAdapter);

        // Keeps every page alive, so switching tabs never recreates a goods list.
        vpGoodsList.setOffscreenPageLimit(mPages);
        if (mSelectedCategorySubPosition == 0)
            vpGoodsList.setCurrentItem(mSelectedCategorySubPosition);
        else {
            // A non-zero start page is selected 400 ms later on the main-thread Handler instead of
            // at once; page 0 is already the pager's default.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vpGoodsList.setCurrentItem(mSelectedCategorySubPosition);
                }
            }, 400);
        }
    }

    /**
     * Called once from initView, before listeners exist, so setting the starting tab's color and
     * cursor here triggers no callbacks.
     */
    private void initRadioGroupView() {
        mRadioList.clear();
        mCategoryTextWidths.clear();
        radioGroup = new RadioGroup(this);
        radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        lyCategory.addView(radioGroup);

        for (int i = 0; i < mPages; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setButtonDrawable(android.R.color.transparent);
            LinearLayout.LayoutParams params;

            // Fewer than 5 tabs: each is mSpaceSize wide with centered text. Otherwise tabs wrap
            // their text with 20 dp side padding and the strip scrolls.
            if (mPages < 5) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.width = mSpaceSize;
                radioButton.setGravity(Gravity.CENTER);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                radioButton.setPadding(ScreenUtils.dip2px(mActivity, 20), 0, ScreenUtils.dip2px(mActivity, 20), 0);
            }

            radioButton.setLayoutParams(params);
            // The id is the page index; onPageSelected and onCheckedChanged find tabs and widths
            // by this id.
            radioButton.setId(i);
            radioButton.setText(mItem.categorySubs.get(i).categorySubName);
            radioButton.setTextColor(Color.parseColor("#333333"));
            radioButton.setTextSize(16);
            // Sizes the cursor for the starting tab. Example with fewer than 5 tabs at density 3:
            // text 64 px, 8 dp = 24 px, so the cursor is 88 px wide with left margin (360 - 64 -
            // 24) / 2 = 136, centering it in the 360 px slot.
            if (i == mSelectedCategorySubPosition) {
                radioButton.setTextColor(mActivity.getResources().getColor(R.color.mall_base_red));
                if (mPages < 5) {
                    params = new LinearLayout.LayoutParams(getViewMeasureWidth(radioButton) + ScreenUtils.dip2px(mActivity, 8), ScreenUtils.dip2px(mActivity, 2));
                    params.setMargins((mSpaceSize - getViewMeasureWidth(radioButton) - ScreenUtils.dip2px(mActivity, 8)) / 2, 0, 0, 0);
                } else {
                    // With 5 or more tabs the measured width includes 2 × 20 dp of padding; taking
                    // 32 dp off the width and adding a 16 dp margin gives a cursor that extends 4
                    // dp past the text on each side.
                    params = new LinearLayout.LayoutParams(getViewMeasureWidth(radioButton) - ScreenUtils.dip2px(mActivity, 32), ScreenUtils.dip2px(mActivity, 2));
                    params.setMargins(ScreenUtils.dip2px(mActivity, 16), 0, 0, 0);
                }
                ivCategoryCursor.setLayoutParams(params);
            }

            // Measured after the text and padding are set, so the stored width matches what the
            // tab will draw.
            mCategoryTextWidths.add(getViewMeasureWidth(radioButton) + "");
            mRadioList.add(radioButton);
            radioGroup.addView(radioButton);
        }
    }

    /**
     * 修改分类字体颜色
     *
     * @param position
     */
    private void changeTextColor(int position) {
        // Red for the selected index, dark gray for every other tab, so exactly one tab is
        // highlighted.
        for (int i = 0; i < mRadioList.size(); i++) {
            if (i == position) {
                mRadioList.get(i).setTextColor(mActivity.getResources().getColor(R.color.mall_base_red));
            } else
                mRadioList.get(i).setTextColor(Color.parseColor("#333333"));
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clicking the matching tab checks it, which runs onCheckedChanged to scroll the strip and
        // move the cursor.
        changeTextColor(position);
        ((RadioButton) findViewById(position)).performClick();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the id from the group; because ids equal indexes, this id is also the page number
        // and the width-list index.
        int radioButtonId = group.getCheckedRadioButtonId();
        changeTextColor(radioButtonId);
        RadioButton currentButton = (RadioButton) findViewById(radioButtonId);
        int left = currentButton.getLeft();

        //让底下的光标页移动
        AnimationSet animationSet = new AnimationSet(true);
        // Both ends of the translation are the tab's left edge, so with fill-after the cursor
        // stays drawn at that horizontal offset.
        TranslateAnimation translateAnimation = new TranslateAnimation(left, currentButton.getLeft(), 0, 0);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillBefore(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration(300);
        ivCategoryCursor.startAnimation(animationSet);

        // Keeps the pager in step when the tab was tapped directly rather than reached by swiping.
        vpGoodsList.setCurrentItem(radioButtonId);

        LinearLayout.LayoutParams params;
        //让标题栏滚动到选中的分类并调整光标
        if (mPages < 5) {
            // With fewer than 5 tabs the cursor is recomputed from the stored text width, using
            // the same centering formula as initRadioGroupView.
            horizontalSvCategory.smoothScrollTo(left, 0);
            params = new LinearLayout.LayoutParams(Integer.parseInt(mCategoryTextWidths.get(radioButtonId)) + ScreenUtils.dip2px(mActivity, 8), ScreenUtils.dip2px(mActivity, 2));
            params.setMargins((mSpaceSize - Integer.parseInt(mCategoryTextWidths.get(radioButtonId)) - ScreenUtils.dip2px(mActivity, 8)) / 2, 0, 0, 0);
        } else {
            // Scrolls so the checked tab starts about a third of the screen from the left; for
            // example, with left 900 and a 1080 px screen the strip scrolls to 540.
            horizontalSvCategory.smoothScrollTo(left - ScreenUtils.getScreenWidth(mActivity) / 3, 0);
            // Uses the tab's laid-out width (right - left) in place of a fresh measurement, then
            // trims 32 dp and offsets 16 dp as at startup.
            params = new LinearLayout.LayoutParams((currentButton.getRight() - currentButton.getLeft()) - ScreenUtils.dip2px(mActivity, 32), ScreenUtils.dip2px(mActivity, 2));
            params.setMargins(ScreenUtils.dip2px(mActivity, 16), 0, 0, 0);
        }
        ivCategoryCursor.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        // Back closes the screen; search opens the goods search for this category's store.
        if (view == layBack)
            finish();
        else if (view == laySearch)
            ActivityMallGoodsSearch.redirectToActivity(mActivity, mItem.storeId);
    }

    /**
     * Measuring with UNSPECIFIED specs gives the view's natural width (text plus padding),
     * ignoring its layout params, and works before the view has been laid out.
     */
    private int getViewMeasureWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }
}
