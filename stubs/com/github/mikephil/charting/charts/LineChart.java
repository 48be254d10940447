// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), written from this
// project's caller HeaderPhysicalTest (own code, not the library's). A small line chart view:
// it draws each data set of its LineData as a line through its entries, with optional fill below,
// point circles and value texts (from the data set's IValueFormatter), horizontal grid lines and
// labels for the y axes, an x axis line with labels, and the MarkerView at a tapped entry. It zooms
// and scrolls along x only (zoom, resetZoom, moveViewToX, drag, pinch) and animates y on animateY.
// Axis labels are the axis values at evenly spaced "round" steps (1, 2 or 5 times a power of ten,
// at least the granularity), about labelCount of them over the range. Text sizes and line widths
// are in dp. Without entries it shows the no-data text.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Extends View, unlike the library's LineChart, which descends from ViewGroup through
 * BarLineChartBase and Chart; code that expects a ViewGroup or the library's base-class methods
 * will not find them on this stub.
 */
public class LineChart extends View {

    private static final int MAX_LABELS = 1000;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(false);
    private final YAxis mAxisRight = new YAxis(true);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private MarkerView mMarker;
    private Highlight mHighlight;

    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground;
    private boolean mAutoScaleMinMax;

    private float mPhaseY = 1f;
    private ValueAnimator mAnimator;

    private final float mDensity;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private final int mTouchSlop;
    private final ScaleGestureDetector mScaleDetector;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;
    private boolean mScaled;

    /** Ranges worked out for the last layout: x of the whole chart, y of each axis. */
    private float mXMin;
    private float mXMax;
    private float mLeftMin;
    private float mLeftMax;
    private float mRightMin;
    private float mRightMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mScaleXEnabled) {
                    return false;
                }
                mScaled = true;
                zoom(detector.getScaleFactor(), 1f, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    // ---- settings ----

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    /** Kept only: the stand-in zooms along x alone. */
    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** Kept only: the stand-in zooms along x alone. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    /** Fits an axis without fixed ends to the entries in view rather than to all entries. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMax = enabled;
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * The description is handed out for setup but never drawn in this stub; the library draws the
     * description text unless it is disabled.
     */
    public Description getDescription() {
        return mDescription;
    }

    /**
     * The legend is handed out for setup but never drawn in this stub; the library lays out and
     * draws the legend unless it is disabled.
     */
    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** Shows the data; null clears the chart. Any highlight is dropped. */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** Grows the values from the x axis to their height over the given time. */
    public void animateY(int durationMillis) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(Math.max(0, durationMillis));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseY = 0f;
        mAnimator.start();
    }

    // ---- viewport ----

    public void resetZoom() {
        mViewPortHandler.setScaleX(1f);
        mViewPortHandler.setScrollRatio(0f);
        invalidate();
    }

    /**
     * Multiplies the x zoom by scaleX (within the ViewPortHandler's limits), keeping the value under
     * the pixel x where it is. scaleY is ignored.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        computeXRange();
        float range = mXMax - mXMin;
        RectF content = mViewPortHandler.getContentRect();
        float oldScale = mViewPortHandler.getScaleX();
        float ratioAtPoint = content.width() > 0 ? clamp((x - content.left) / content.width(), 0f, 1f) : 0f;
        float ratio = mViewPortHandler.getScrollRatio() + ratioAtPoint / oldScale;
        mViewPortHandler.setScaleX(oldScale * scaleX);
        float newScale = mViewPortHandler.getScaleX();
        if (range > 0) {
            mViewPortHandler.setScrollRatio(ratio - ratioAtPoint / newScale);
        }
        invalidate();
    }

    /** Scrolls so that x value xValue is at the left edge, as far as the range allows. */
    public void moveViewToX(float xValue) {
        computeXRange();
        float range = mXMax - mXMin;
        if (range > 0) {
            mViewPortHandler.setScrollRatio((xValue - mXMin) / range);
        }
        invalidate();
    }

    /** The highest x of the chart: the x axis maximum if set, else that of the data. */
    public float getXChartMax() {
        computeXRange();
        return mXMax;
    }

    private boolean hasEntries() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private void computeXRange() {
        float dataMin = hasEntries() ? mData.getXMin() : 0f;
        float dataMax = hasEntries() ? mData.getXMax() : 0f;
        mXMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : dataMin;
        mXMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : dataMax;
        if (mXMax < mXMin) {
            mXMax = mXMin;
        }
    }

    private float visibleXMin() {
        return mXMin + mViewPortHandler.getScrollRatio() * (mXMax - mXMin);
    }

    private float visibleXRange() {
        float range = mXMax - mXMin;
        return range <= 0 ? 1f : range / mViewPortHandler.getScaleX();
    }

    /** Sets {min, max} of a y axis into out. */
    private void computeYRange(YAxis axis, float[] out) {
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        if (hasEntries()) {
            float left = visibleXMin();
            float right = left + visibleXRange();
            for (ILineDataSet set : mData.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (mAutoScaleMinMax && (e.getX() < left || e.getX() > right)) {
                        continue;
                    }
                    dataMin = Math.min(dataMin, e.getY());
                    dataMax = Math.max(dataMax, e.getY());
                }
            }
        }
        if (dataMin > dataMax) {
            dataMin = 0f;
            dataMax = 0f;
        }
        float spread = dataMax - dataMin;
        float space = spread == 0 ? Math.max(1f, Math.abs(dataMax) * 0.1f) : spread * 0.1f;
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin - space;
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : dataMax + space;
        if (max <= min) {
            max = min + 1f;
        }
        out[0] = min;
        out[1] = max;
    }

    // ---- labels ----

    /** Label values of an axis over [min, max]. */
    private static float[] labelValues(AxisBase axis, float min, float max) {
        float range = max - min;
        if (range <= 0) {
            return new float[]{min};
        }
        double interval = labelInterval(axis, range);
        double first = Math.ceil(min / interval - 1e-6) * interval;
        int count = (int) Math.floor((max - first) / interval + 1e-6) + 1;
        count = Math.max(0, Math.min(MAX_LABELS, count));
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            double v = first + i * interval;
            values[i] = (float) (Math.abs(v) < interval * 1e-6 ? 0 : v);
        }
        return values;
    }

    private static double labelInterval(AxisBase axis, float range) {
        double raw = range / axis.getLabelCount();
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice;
        if (fraction <= 1) {
            nice = 1;
        } else if (fraction <= 2) {
            nice = 2;
        } else if (fraction <= 5) {
            nice = 5;
        } else {
            nice = 10;
        }
        double interval = nice * magnitude;
        if (axis.isGranularityEnabled() && interval < axis.getGranularity()) {
            interval = axis.getGranularity();
        }
        return interval;
    }

    private static DecimalFormat labelFormat(AxisBase axis, float min, float max) {
        float range = max - min;
        int digits = 0;
        if (range > 0) {
            double interval = labelInterval(axis, range);
            if (interval < 1) {
                digits = (int) Math.ceil(-Math.log10(interval));
            }
        }
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('#');
            }
        }
        return new DecimalFormat(pattern.toString());
    }

    private float dp(float value) {
        return value * mDensity;
    }

    private float maxLabelWidth(YAxis axis, float min, float max) {
        if (!axis.isEnabled()) {
            return 0f;
        }
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        DecimalFormat format = labelFormat(axis, min, max);
        float width = 0f;
        for (float v : labelValues(axis, min, max)) {
            width = Math.max(width, mTextPaint.measureText(format.format(v)));
        }
        return width;
    }

    /** Works out the ranges and the content area for the current size and settings. */
    private void computeLayout() {
        computeXRange();
        float[] range = new float[2];
        computeYRange(mAxisLeft, range);
        mLeftMin = range[0];
        mLeftMax = range[1];
        computeYRange(mAxisRight, range);
        mRightMin = range[0];
        mRightMax = range[1];

        float pad = dp(8);
        float left = pad;
        float right = pad;
        float top = pad;
        float bottom = pad;
        if (mAxisLeft.isEnabled()) {
            left += maxLabelWidth(mAxisLeft, mLeftMin, mLeftMax) + dp(5);
        }
        if (mAxisRight.isEnabled()) {
            right += maxLabelWidth(mAxisRight, mRightMin, mRightMax) + dp(5);
        }
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            float labelHeight = mTextPaint.descent() - mTextPaint.ascent() + dp(5);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelHeight;
            } else {
                top += labelHeight;
            }
        }
        float contentRight = Math.max(left, getWidth() - right);
        float contentBottom = Math.max(top, getHeight() - bottom);
        mViewPortHandler.setContentRect(left, top, contentRight, contentBottom);
    }

    private float toPixelX(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (x - visibleXMin()) / visibleXRange() * c.width();
    }

    private float toPixelY(float y, YAxis axis, boolean animated) {
        RectF c = mViewPortHandler.getContentRect();
        float min = axis.isRightSide() ? mRightMin : mLeftMin;
        float max = axis.isRightSide() ? mRightMax : mLeftMax;
        // The phase scales the distance above the axis minimum, so animated values rise from the
        // lower edge of the content area; the library multiplies the y value itself by the phase,
        // so there values grow from zero.
        float value = (y - min) * (animated ? mPhaseY : 1f);
        return c.bottom - value / (max - min) * c.height();
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            drawNoData(canvas);
            return;
        }
        computeLayout();
        RectF c = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            mFillPaint.setStyle(Paint.Style.FILL);
            mFillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, mFillPaint);
        }
        drawYGrid(canvas, mAxisLeft, mLeftMin, mLeftMax);
        drawYGrid(canvas, mAxisRight, mRightMin, mRightMax);
        drawXGrid(canvas);
        drawAxisLines(canvas);

        List<ILineDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            drawDataSet(canvas, sets.get(i), i);
        }

        drawYLabels(canvas, mAxisLeft, mLeftMin, mLeftMax);
        drawYLabels(canvas, mAxisRight, mRightMin, mRightMax);
        drawXLabels(canvas);
        drawHighlight(canvas);
    }

    private void drawNoData(Canvas canvas) {
        if (TextUtils.isEmpty(mNoDataText)) {
            return;
        }
        mTextPaint.setTextSize(dp(12));
        mTextPaint.setColor(mNoDataTextColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float y = getHeight() / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        canvas.drawText(mNoDataText, getWidth() / 2f, y, mTextPaint);
    }

    private void setupLinePaint(int color, float widthDp, android.graphics.PathEffect effect) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(color);
        mLinePaint.setStrokeWidth(dp(widthDp));
        mLinePaint.setPathEffect(effect);
    }

    private void drawYGrid(Canvas canvas, YAxis axis, float min, float max) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        setupLinePaint(axis.getGridColor(), axis.getGridLineWidth(), axis.getGridDashPathEffect());
        for (float v : labelValues(axis, min, max)) {
            float y = toPixelY(v, axis, false);
            mPath.reset();
            mPath.moveTo(c.left, y);
            mPath.lineTo(c.right, y);
            canvas.drawPath(mPath, mLinePaint);
        }
    }

    private void drawXGrid(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        setupLinePaint(mXAxis.getGridColor(), mXAxis.getGridLineWidth(), mXAxis.getGridDashPathEffect());
        for (float v : labelValues(mXAxis, mXMin, mXMax)) {
            float x = toPixelX(v);
            if (x < c.left - 0.5f || x > c.right + 0.5f) {
                continue;
            }
            mPath.reset();
            mPath.moveTo(x, c.top);
            mPath.lineTo(x, c.bottom);
            canvas.drawPath(mPath, mLinePaint);
        }
    }

    private void drawAxisLines(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            setupLinePaint(mXAxis.getAxisLineColor(), mXAxis.getAxisLineWidth(), mXAxis.getAxisLineDashPathEffect());
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? c.bottom : c.top;
            mPath.reset();
            mPath.moveTo(c.left, y);
            mPath.lineTo(c.right, y);
            canvas.drawPath(mPath, mLinePaint);
        }
        YAxis[] axes = {mAxisLeft, mAxisRight};
        for (YAxis axis : axes) {
            if (axis.isEnabled() && axis.isDrawAxisLineEnabled()) {
                setupLinePaint(axis.getAxisLineColor(), axis.getAxisLineWidth(), axis.getAxisLineDashPathEffect());
                float x = axis.isRightSide() ? c.right : c.left;
                mPath.reset();
                mPath.moveTo(x, c.top);
                mPath.lineTo(x, c.bottom);
                canvas.drawPath(mPath, mLinePaint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int dataSetIndex) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            xs[i] = toPixelX(e.getX());
            // Every data set is plotted against the left axis range here, whatever its axis
            // dependency; the library maps a set that depends on the right axis through the right
            // axis's range.
            ys[i] = toPixelY(e.getY(), mAxisLeft, true);
        }

        int save = canvas.save();
        canvas.clipRect(c.left, 0, c.right, getHeight());
        if (set.isDrawFilledEnabled()) {
            mPath.reset();
            // The fill always reaches down to the bottom of the content area; the library's
            // default fill formatter ends it at zero when the data spans zero.
            mPath.moveTo(xs[0], c.bottom);
            for (int i = 0; i < count; i++) {
                mPath.lineTo(xs[i], ys[i]);
            }
            mPath.lineTo(xs[count - 1], c.bottom);
            mPath.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int fillSave = canvas.save();
                canvas.clipPath(mPath);
                drawable.setBounds((int) xs[0], (int) c.top, (int) Math.ceil(xs[count - 1]), (int) c.bottom);
                drawable.draw(canvas);
                canvas.restoreToCount(fillSave);
            } else {
                mFillPaint.setStyle(Paint.Style.FILL);
                mFillPaint.setColor(set.getFillColor());
                mFillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(mPath, mFillPaint);
            }
        }
        // Entries are joined by straight segments only; the set's line mode, such as cubic or
        // stepped, is never read here, unlike in the library.
        if (count > 1) {
            setupLinePaint(set.getColor(), set.getLineWidth(), null);
            mPath.reset();
            mPath.moveTo(xs[0], ys[0]);
            for (int i = 1; i < count; i++) {
                mPath.lineTo(xs[i], ys[i]);
            }
            canvas.drawPath(mPath, mLinePaint);
        }
        canvas.restoreToCount(save);

        float radius = dp(set.getCircleRadius());
        float holeRadius = dp(set.getCircleHoleRadius());
        mFillPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(dp(set.getValueTextSize()));
        mTextPaint.setColor(set.getValueTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        IValueFormatter formatter = set.getValueFormatter();
        // Circles and value texts are drawn for every visible entry whenever the radius is
        // positive and the text is not empty; the library also checks the set's draw-circles and
        // draw-values switches and stops drawing values once too many entries are in view.
        for (int i = 0; i < count; i++) {
            if (xs[i] < c.left - 0.5f || xs[i] > c.right + 0.5f) {
                continue;
            }
            if (radius > 0) {
                mFillPaint.setColor(set.getCircleColor());
                canvas.drawCircle(xs[i], ys[i], radius, mFillPaint);
                if (set.isDrawCircleHoleEnabled() && holeRadius > 0 && holeRadius < radius) {
                    mFillPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(xs[i], ys[i], holeRadius, mFillPaint);
                }
            }
            Entry e = set.getEntryForIndex(i);
            String text = formatter.getFormattedValue(e.getY(), e, dataSetIndex, mViewPortHandler);
            if (!TextUtils.isEmpty(text)) {
                canvas.drawText(text, xs[i], ys[i] - radius - dp(3), mTextPaint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float min, float max) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextAlign(axis.isRightSide() ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float x = axis.isRightSide() ? c.right + dp(5) : c.left - dp(5);
        float centre = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        DecimalFormat format = labelFormat(axis, min, max);
        for (float v : labelValues(axis, min, max)) {
            canvas.drawText(format.format(v), x, toPixelY(v, axis, false) + centre, mTextPaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? c.bottom + dp(5) - mTextPaint.ascent()
                : c.top - dp(5) - mTextPaint.descent();
        DecimalFormat format = labelFormat(mXAxis, mXMin, mXMax);
        float[] values = labelValues(mXAxis, mXMin, mXMax);
        int first = -1;
        int last = -1;
        for (int i = 0; i < values.length; i++) {
            float x = toPixelX(values[i]);
            if (x >= c.left - 0.5f && x <= c.right + 0.5f) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        for (int i = first; i >= 0 && i <= last; i++) {
            String text = format.format(values[i]);
            float width = mTextPaint.measureText(text);
            float x = toPixelX(values[i]) - width / 2f;
            if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == first || i == last)) {
                x = Math.max(0f, Math.min(x, getWidth() - width));
            }
            canvas.drawText(text, x, y, mTextPaint);
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (mHighlight == null || mData == null) {
            return;
        }
        List<ILineDataSet> sets = mData.getDataSets();
        if (mHighlight.getDataSetIndex() < 0 || mHighlight.getDataSetIndex() >= sets.size()) {
            return;
        }
        ILineDataSet set = sets.get(mHighlight.getDataSetIndex());
        Entry entry = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == mHighlight.getX() && e.getY() == mHighlight.getY()) {
                entry = e;
                break;
            }
        }
        if (entry == null) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        float x = toPixelX(entry.getX());
        float y = toPixelY(entry.getY(), mAxisLeft, true);
        if (x < c.left - 0.5f || x > c.right + 0.5f) {
            return;
        }
        if (set.isDrawHighlightIndicatorsEnabled()) {
            setupLinePaint(set.getHighLightColor(), 0.5f, null);
            canvas.drawLine(x, c.top, x, c.bottom, mLinePaint);
            canvas.drawLine(c.left, y, c.right, y, mLinePaint);
        }
        if (mMarker != null) {
            mMarker.refreshContent(entry, mHighlight);
            mMarker.draw(canvas, x, y, getWidth(), getHeight());
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasEntries()) {
            return false;
        }
        if (mScaleXEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        // Only drag, pinch along x and tap are handled here; the library also zooms in on a double
        // tap and keeps scrolling with deceleration after a fling, and both are on by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                mScaled = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
                    mLastX = event.getX();
                    return true;
                }
                if (!mDragging && mDragEnabled && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    RectF c = mViewPortHandler.getContentRect();
                    if (c.width() > 0) {
                        float dx = event.getX() - mLastX;
                        mViewPortHandler.setScrollRatio(mViewPortHandler.getScrollRatio()
                                - dx / (c.width() * mViewPortHandler.getScaleX()));
                        invalidate();
                    }
                }
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging && !mScaled && Math.abs(event.getX() - mDownX) <= mTouchSlop
                        && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    highlightAt(event.getX());
                    performClick();
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Highlights the entry nearest to pixel x; a tap on the highlighted entry clears it. */
    private void highlightAt(float pixelX) {
        Highlight nearest = null;
        float best = Float.MAX_VALUE;
        List<ILineDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance = Math.abs(toPixelX(e.getX()) - pixelX);
                if (distance < best) {
                    best = distance;
                    nearest = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        if (nearest != null && mHighlight != null && mHighlight.getDataSetIndex() == nearest.getDataSetIndex()
                && mHighlight.getX() == nearest.getX() && mHighlight.getY() == nearest.getY()) {
            mHighlight = null;
        } else {
            mHighlight = nearest;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mPhaseY = 1f;
        }
        super.onDetachedFromWindow();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
