/*
 * Banner that auto-plays a horizontally scrolling RecyclerView and overlays a page indicator. XML
 * attributes give the autoplay delay and the indicator's colors, gravity, padding, margins and
 * background. setAdapter turns on infinite looping and a fresh color-dot indicator only when there
 * is more than one item. A scroll listener adds up the horizontal scroll distance, turns it into a
 * page index modulo the indicator length, and highlights that page. While the user drags, it also
 * pauses autoplay and disables an optional conflicting view.
 */
package cn.privatra.app.common.widget.autoscrollbanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.hintview.ColorPointHintView;
import cn.privatra.app.common.widget.hintview.HintView;
import cn.privatra.app.common.widget.hintview.IconHintView;
import cn.privatra.app.common.widget.hintview.RectangleHintView;
import cn.privatra.app.common.widget.hintview.ShapeHintView;
import cn.privatra.app.common.widget.viewpagerlayoutmanager.AutoPlayRecyclerView;
import cn.privatra.app.common.widget.viewpagerlayoutmanager.ScaleLayoutManager;

/**
 * Desc:轮播图
 */

public class AutoScrollBanner extends RelativeLayout {
    private Context mContext;
    private ScaleLayoutManager mLayoutManager;
    private AutoPlayRecyclerView rv;

    private View conflictView; // 和AutoScroll产生事件冲突的滚动控件(水平方向上的)

    /**
     * Passed straight to the autoplay RecyclerView; it defaults to 2500 when the attribute is
     * missing.
     */
    private int delay;

    private HintView mHintView;
    private int hintColorNormal;
    private int hintColorChecked;
    private int hintMarginLeft;
    private int hintMarginTop;
    private int hintMarginRight;
    private int hintMarginBottom;
    private int hintPaddingLeft;
    private int hintPaddingTop;
    private int hintPaddingRight;
    private int hintPaddingBottom;
    private int hintBgRes;
    private int hintPaddingMiddle;
    private int hintGravity;

    public AutoScrollBanner(Context context) {
        this(context, null);
    }

    public AutoScrollBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The scroll listener is created before the views, and it reads the screen width once to
        // use as its page width.
        mScrollListener = new OnPageScrollListener();
        initAttrs(attrs);
        initView();
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AutoScrollBanner);
        delay = a.getInt(R.styleable.AutoScrollBanner_delay, 2500);
        hintColorNormal = a.getColor(R.styleable.AutoScrollBanner_hintColorNormal, Color.parseColor("#80FFFFFF"));
        hintColorChecked = a.getColor(R.styleable.AutoScrollBanner_hintColorChecked, Color.parseColor("#FFFFFF"));
        // Used in loadHintView: 0 aligns left, 1 centers and 2 aligns right. Any other value
        // leaves only the bottom alignment.
        hintGravity = a.getInteger(R.styleable.AutoScrollBanner_hintGravity, 1);
        hintBgRes = a.getResourceId(R.styleable.AutoScrollBanner_hintBgRes, 0);
        // getDimension gives pixels for a set attribute, but the 24f default is used as raw
        // pixels, not converted from dp.
        hintPaddingMiddle = (int) a.getDimension(R.styleable.AutoScrollBanner_hintPaddingMiddle, 24f);
        hintPaddingLeft = (int) a.getDimension(R.styleable.AutoScrollBanner_hintPaddingLeft, 0);
        hintPaddingRight = (int) a.getDimension(R.styleable.AutoScrollBanner_hintPaddingRight, 0);
        hintPaddingTop = (int) a.getDimension(R.styleable.AutoScrollBanner_hintPaddingTop, 0);
        hintPaddingBottom = (int) a.getDimension(R.styleable.AutoScrollBanner_hintPaddingBottom, 0);
        hintMarginLeft = (int) a.getDimension(R.styleable.AutoScrollBanner_hintMarginLeft, 0);
        hintMarginRight = (int) a.getDimension(R.styleable.AutoScrollBanner_hintMarginRight, 0);
        hintMarginTop = (int) a.getDimension(R.styleable.AutoScrollBanner_hintMarginTop, 0);
        hintMarginBottom = (int) a.getDimension(R.styleable.AutoScrollBanner_hintMarginBottom, 24f);
        a.recycle();
    }

    private void initView() {
        rv = new AutoPlayRecyclerView(mContext);
        addView(rv, MATCH_PARENT, MATCH_PARENT);
        mLayoutManager = new ScaleLayoutManager(mContext, 0);
        mLayoutManager.setItemSpace(0);
        mLayoutManager.setMinScale(1f);
        // Uses delay as read in initAttrs, which is why the constructor calls initAttrs before
        // initView.
        rv.setDelay(delay);
        rv.setLayoutManager(mLayoutManager);
    }


    /**
     * 设置和自定义控件产生事件冲突的View
     * 建议设置一下(水平方向上的滚动控件，HorizontalScrollView，Gallery等)
     *
     * @param conflictView 和自定义控件产生事件冲突的View
     */
    public void setConflictView(View conflictView) {
        this.conflictView = conflictView;
    }

    /**
     * 设置自定义的适配器
     *
     * @param adapter 适配器
     */
    public void setAdapter(AdapterImageBanner adapter) {
        // Only multi-item adapters loop without end; a single item stays static.
        mLayoutManager.setInfinite(adapter.getItemCount() > 1);
        rv.setAdapter(adapter);
        // Removing the listener first keeps repeated setAdapter calls from registering it twice.
        rv.removeOnScrollListener(mScrollListener);
        // 如果当前item个数为1，不显示提示View
        if (adapter.getItemCount() <= 1) {
            // With zero or one item, an existing indicator is hidden; if there is none, nothing is
            // shown.
            if (mHintView != null) {
                ((View) mHintView).setVisibility(GONE);
            }
        } else {
            rv.addOnScrollListener(mScrollListener);
            // Resets the scroll total to half a page, so page counting restarts at index 0 for the
            // new adapter.
            mScrollListener.init();
            // Each multi-item setAdapter swaps in a new ColorPointHintView, replacing any
            // indicator set earlier, even one set through setCustomHintView.
            initHint(new ColorPointHintView(getContext(), hintColorChecked, hintColorNormal));
        }

    }

    /**
     * 设置自定义的提示View
     *
     * @param hintView 提示View
     */
    public void setCustomHintView(HintView hintView) {
        // Passing null removes the current indicator and leaves none.
        if (mHintView != null) {
            removeView((View) mHintView);
        }
        mHintView = hintView;
        if (mHintView != null) {
            initHint(hintView);
        }
    }

    /**
     * 初始化HintView,为HintView设置属性后,系统自动添加到Banner中
     */
    private void initHint(HintView hintView) {
        if (mHintView != null) {
            removeView((View) mHintView);
        }
        mHintView = hintView;
        loadHintView();
    }

    /**
     * 加载提示View
     */
    private void loadHintView() {
        // Every HintView used here must also be a View, because it is added to this layout.
        View hv = (View) mHintView;
        // 添加HintView
        addView(hv);

        hv.setPadding(hintPaddingLeft, hintPaddingTop, hintPaddingRight, hintPaddingBottom);

        // Only these three indicator types get the middle spacing, and each must be a
        // ShapeHintView for the cast to work.
        if (hv instanceof ColorPointHintView || hv instanceof IconHintView
                || hv instanceof RectangleHintView) {
            ((ShapeHintView) hv).setPaddingMiddle(hintPaddingMiddle);
        }

        // 设置布局参数
        LayoutParams lp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The indicator always sits at the bottom edge, and gravity only picks its horizontal
        // placement.
        lp.addRule(ALIGN_PARENT_BOTTOM);
        if (hintGravity == 0) {
            lp.addRule(ALIGN_PARENT_LEFT);
        } else if (hintGravity == 1) {
            lp.addRule(CENTER_HORIZONTAL);
        } else if (hintGravity == 2) {
            lp.addRule(ALIGN_PARENT_RIGHT);
        }
        lp.setMargins(hintMarginLeft, hintMarginTop, hintMarginRight, hintMarginBottom);
        hv.setLayoutParams(lp);
        if (hintBgRes != 0) {
            hv.setBackgroundResource(hintBgRes);
        }
        // An indicator set before any adapter gets a count of 0; setAdapter later sizes it to the
        // item count.
        mHintView.initView(rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount());
    }

    /**
     * Turns the total horizontal scroll distance into the indicator's current page, and pauses
     * autoplay while the user drags.
     */
    class OnPageScrollListener extends RecyclerView.OnScrollListener {
        final int pageWidth;
        int mScrolledX;

        OnPageScrollListener() {
            // The page width comes from the screen width, not from the banner's measured width.
            pageWidth = ScreenUtils.getScreenWidth(mContext);
            init();
        }

        void init() {
            // Starting half a page in means the page index changes when scrolling passes the
            // midpoint between items.
            mScrolledX = pageWidth / 2;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mScrolledX += dx;
            // 从半屏偏移开始累计滚动距离，按屏宽换算出当前页
            int page = mScrolledX / pageWidth - (mScrolledX % pageWidth < 0 ? 1 : 0);
            int length = mHintView.getLength();
            // Wraps the page into the range 0 to length-1: with length 3, page -1 becomes (-1 + 3)
            // % 3 = 2, the last dot.
            int position = (page % length + length) % length;
            mHintView.setCurrent(position);
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Pausing and resuming happen only when a conflicting view is set. Dragging disables
            // that view and pauses autoplay, and any other state re-enables it and restarts.
            if (conflictView != null) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    conflictView.setEnabled(false);
                    rv.pause();
                } else {
                    conflictView.setEnabled(true);
                    rv.start();
                }
            }
        }
    }

    /**
     * Assigned in the constructor before initAttrs and initView run, and reused across setAdapter
     * calls.
     */
    private OnPageScrollListener mScrollListener;
}
