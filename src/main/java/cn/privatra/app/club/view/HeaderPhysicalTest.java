/*
 * Shows a member's BMI trend as a scrollable line chart, with links to a detailed trend page, a
 * supported-devices page and a manual entry screen. Data arrives by two paths that fill the same
 * state. The constructor reads the per-member cache, and getDataFromServer, which is public and
 * called from outside, posts a request and saves the raw reply back into that cache. Both paths
 * set mItems and the two URLs, then post MSG_GET_DATA_SUCCESS to mHandler. The handler calls
 * refreshChart, which rebuilds the axes and then the data set from mItems.
 */
package cn.privatra.app.club.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityPhysicalTestDetail;
import cn.privatra.app.club.model.ItemPhysicalTestBMI;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 体测 - 头部
 */
public class HeaderPhysicalTest extends LinearLayout implements View.OnClickListener {

    /**
     * The member id is appended to this key, so each member gets a separate cache entry, and id 0
     * gets one of its own.
     */
    private final String DB_CACHE_KEY = "db_cache_physical_test_bmi_chart_83";

    /**
     * Message codes posted to mHandler; handleMessage redraws the chart only for
     * MSG_GET_DATA_SUCCESS.
     */
    private final int MSG_GET_DATA_SUCCESS = 1004;
    private final int MSG_GET_DATA_FAIL = 1005;

    private Context mContext;
    private RequestQueue mQueue;
    /**
     * Turned off while a finger drags across the chart and back on when it lifts, so horizontal
     * chart drags do not start a pull-to-refresh.
     */
    private SwipeRefreshLayout swipeLayout;

    /**
     * Zero means no member is selected: the vipUserId parameter is then left out of the request
     * and the staff tips stay hidden.
     */
    private int mVipUserId;
    /**
     * Last list drawn; it starts empty so refreshChart and the server comparison work before any
     * load. The chart index of each point is its position here, so list order is chart order.
     */
    private List<ItemPhysicalTestBMI> mItems;
    private BMIValueFormatter mValueFormatter;

    /**
     * Taken from the latest cache or server reply; a click does nothing while the matching URL is
     * null or empty.
     */
    private String mMoreChartsUrl;
    private String mDevicesUrl;

    private View layMoreCharts;
    private LineChart layChart;
    private View tvManualAdd;
    private View layTips;
    private View layDevices;

    /**
     * The order matters: initView reads mContext and mVipUserId, initListener needs the found
     * views, and bindData comes last because its cache callback may post a chart refresh.
     */
    public HeaderPhysicalTest(Context context, RequestQueue requestQueue, int vipUserId, SwipeRefreshLayout swipeLayout) {
        super(context);

        initVariable(context, requestQueue, vipUserId, swipeLayout);
        initView();
        initListener();
        bindData();
    }

    private void initVariable(Context context, RequestQueue requestQueue, int vipUserId, SwipeRefreshLayout swipeLayout) {
        mContext = context;
        mQueue = requestQueue;
        mVipUserId = vipUserId;
        this.swipeLayout = swipeLayout;

        mItems = new ArrayList<>();
        mValueFormatter = new BMIValueFormatter();
    }

    private void initView() {
        // Inflates the layout into this LinearLayout, so the findViewById calls below search the
        // header's own children.
        inflate(mContext, R.layout.header_physical_test, this);

        layMoreCharts = findViewById(R.id.lay_physical_test_header_more_charts);
        layChart = (LineChart) findViewById(R.id.lay_physical_test_header_bmi_chart);
        tvManualAdd = findViewById(R.id.tv_physical_test_header_manual_add);
        layTips = findViewById(R.id.lay_physical_test_header_tips_for_staff);
        layDevices = findViewById(R.id.lay_physical_test_header_devices);

        ImageView ivArrow3 = (ImageView) findViewById(R.id.iv_physical_test_header_more_charts_arrow);
        ivArrow3.setColorFilter(ContextCompat.getColor(mContext, R.color.base_orange));
        ImageView ivArrow4 = (ImageView) findViewById(R.id.iv_physical_test_header_devices_arrow);
        ivArrow4.setColorFilter(Color.WHITE);

        // The staff tips block is shown only when a member id was passed in.
        layTips.setVisibility(mVipUserId == 0 ? View.GONE : View.VISIBLE);

        initLineChart();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        layMoreCharts.setOnClickListener(this);
        tvManualAdd.setOnClickListener(this);
        layDevices.setOnClickListener(this);

        // Returns false so the chart still receives every event and keeps its own drag and zoom
        // handling; the listener only toggles swipeLayout.
        layChart.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        swipeLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swipeLayout.setEnabled(false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void bindData() {
        getDataFromCache();
    }

    private void getDataFromCache() {
        // An empty or missing cache entry leaves the chart showing its no-data text. A parse
        // exception is printed and swallowed, so the chart keeps whatever it showed before.
        DBCacheUtils.getData(DB_CACHE_KEY + mVipUserId, new GetDbData() {
            @Override
            public void getData(String rstData) {
                if (rstData != null && !rstData.isEmpty()) {
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parse(rstData);
                        mMoreChartsUrl = itemResponseBase.data.getString("moreTrendChartUrl");
                        mDevicesUrl = itemResponseBase.data.getString("supportPhysical");
                        mItems = ItemPhysicalTestBMI.parseList(itemResponseBase.data);
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Every success or failure on this path ends in exactly one message to mHandler, except a
     * successful reply whose points match those already shown.
     */
    public void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (0 != mVipUserId) {
            params.put("vipUserId", String.valueOf(mVipUserId));
        }
        params.put("type", "bmi");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/visbodyfit/api/BimTrendChart", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(response);
                    // Only a result code of 0 is treated as success; any other code, or an
                    // exception while parsing, falls through to the failure message.
                    if (0 == itemResponseBase.cn) {
                        mMoreChartsUrl = itemResponseBase.data.getString("moreTrendChartUrl");
                        mDevicesUrl = itemResponseBase.data.getString("supportPhysical");
                        List<ItemPhysicalTestBMI> items = ItemPhysicalTestBMI.parseList(itemResponseBase.data);
                        // True only when the new list is non-empty, has the same length as mItems
                        // and matches it pairwise in bmi and time. For example, if the cache
                        // showed three points and the server returns those same three, the chart
                        // is not redrawn or re-animated. An empty reply always counts as
                        // different, so the old chart is cleared.
                        boolean isDataSame = false;
                        if (0 != items.size() && items.size() == mItems.size()) {
                            isDataSame = true;
                            for (int i = 0; i < items.size(); i++) {
                                ItemPhysicalTestBMI itemNew = items.get(i);
                                ItemPhysicalTestBMI itemOld = mItems.get(i);
                                if (itemNew.bmi != itemOld.bmi || itemNew.time != itemOld.time) {
                                    isDataSame = false;
                                    break;
                                }
                            }
                        }
                        // mItems is replaced even when nothing changed, and the raw reply is
                        // cached in the same format getDataFromCache parses next time.
                        mItems = items;
                        if (!isDataSame) {
                            mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        }
                        DBCacheUtils.saveData(DB_CACHE_KEY + mVipUserId, response);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields found in initView.
        if (v == layMoreCharts) {
            if (!TextUtils.isEmpty(mMoreChartsUrl)) {
                ActivityWeb.redirectToActivity(mContext, mMoreChartsUrl, null);
            }
        } else if (v == tvManualAdd) {
            ActivityPhysicalTestDetail.redirectToActivityCreate(mContext, mVipUserId);
        } else if (v == layDevices) {
            if (!TextUtils.isEmpty(mDevicesUrl)) {
                ActivityWeb.redirectToActivity(mContext, mDevicesUrl, null);
            }
        }
    }

    private void initLineChart() {
        layChart.setTouchEnabled(true);
        layChart.setDragEnabled(true);
        // Only horizontal zoom is allowed, so the fixed-range Y axis set in refreshAxis stays
        // still while the user scrolls through dates.
        layChart.setScaleXEnabled(true);
        layChart.setScaleYEnabled(false);
        layChart.setPinchZoom(false);
        layChart.setNoDataText(mContext.getString(R.string.txt_physical_test_header_empty));
        // The no-data text uses the same green as the line and its points.
        layChart.setNoDataTextColor(Color.parseColor("#96c700"));
        layChart.getAxisRight().setEnabled(false);
        layChart.setDrawGridBackground(false);
        layChart.getDescription().setEnabled(false);
        layChart.getLegend().setEnabled(false);
        layChart.setAutoScaleMinMaxEnabled(true);
        layChart.setMarker(new BMIMarkerView(mContext));

        initAxis();
    }

    private void refreshChart() {
        // Clearing the data first means an empty mItems leaves the chart showing its no-data text
        // instead of stale points. The axes are rebuilt before the new data is attached.
        layChart.setData(null);
        refreshAxis();

        if (0 == mItems.size()) {
            return;
        }
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            ItemPhysicalTestBMI entity = mItems.get(i);
            // X is the list index and Y the BMI. The date string is stored as the entry's data for
            // BMIMarkerView to show. For example, the third item becomes the point (2, its bmi).
            values.add(new Entry(i, entity.bmi, null, entity.date));
        }

        LineDataSet set = new LineDataSet(values, "BMI");
        set.setValueFormatter(mValueFormatter);
        set.setColor(Color.parseColor("#96c700"));
        set.setLineWidth(1.5f);
        set.setCircleColor(Color.parseColor("#96c700"));
        set.setCircleRadius(3f);
        set.setCircleHoleRadius(2f);
        set.setDrawCircleHole(true);
        set.setValueTextSize(9f);
        set.setValueTextColor(Color.parseColor("#76a700"));
        set.setDrawFilled(true);
        // The drawable fill is used only from API 18 upward; older devices get a flat fill colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            set.setFillDrawable(ContextCompat.getDrawable(mContext, R.drawable.shape_physical_test_chart_fill));
        } else {
            set.setFillColor(Color.parseColor("#96c700"));
        }
        set.setDrawHighlightIndicators(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        LineData data = new LineData(dataSets);
        layChart.setData(data);
        layChart.animateY(800);
    }

    private void initAxis() {
        XAxis xAxis = layChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.parseColor("#ffffff"));
        xAxis.setTextSize(11f);
        xAxis.setAxisLineDashedLine(new DashPathEffect(new float[]{2f, 2f}, 0));
        xAxis.setAxisLineColor(Color.parseColor("#f1f1f1"));
        xAxis.setAxisLineWidth(0.5f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1);
        // These X limits are only starting values; refreshAxis overwrites the maximum and label
        // count on every redraw.
        xAxis.setAxisMaximum(10);
        xAxis.setLabelCount(10);

        YAxis yAxisL = layChart.getAxisLeft();
        yAxisL.setAxisMinimum(0);
        yAxisL.setAxisMaximum(50);
        yAxisL.setGranularity(10);
        yAxisL.setGridColor(Color.parseColor("#f1f1f1"));
        yAxisL.setGridLineWidth(1);
        yAxisL.setGridDashedLine(new DashPathEffect(new float[]{2f, 2f}, 0));
        yAxisL.setTextColor(Color.parseColor("#747580"));
        yAxisL.setTextSize(10f);
        yAxisL.setDrawAxisLine(false);
    }

    /**
     * At least 11 slots (indices 0 to 10) are always laid out, and the view is zoomed so about 11
     * fit on screen. With 22 items, count is 22 and scaleX is 2, so the axis spans 0 to 21 and
     * shows roughly half before scrolling. With 5 items, count stays 11, scaleX is 1, and the
     * points fill slots 0 to 4.
     */
    private void refreshAxis() {
        XAxis xAxis = layChart.getXAxis();
        xAxis.setAxisMinimum(0);
        int count = 11;
        if (mItems.size() > 11) {
            count = mItems.size();
        }
        ViewPortHandler viewPortHandler = layChart.getViewPortHandler();
        float scaleX = count / 11.0f;
        // Caps zooming between 1 and scaleX. The zoom is reset before zooming by scaleX so
        // repeated refreshes do not stack zoom levels.
        viewPortHandler.setMinMaxScaleX(1, scaleX);
        layChart.resetZoom();
        layChart.zoom(scaleX, 1, 0, 0);
        xAxis.setLabelCount(count);
        xAxis.setAxisMaximum(count - 1);
        // Scrolls to the chart's X maximum so the end of the list, drawn at the highest indices,
        // is in view.
        layChart.moveViewToX(layChart.getXChartMax());

        layChart.getAxisLeft().setAxisMaximum(getYMaxValue());
    }

    /**
     * Returns at least 50. Above that, the highest BMI is floored to a multiple of ten and then
     * multiplied by 1.2. For example, 57.3 gives 50 × 1.2 = 60, and 63 gives 72. Because the value
     * is at least 50, the result always stays above the highest point.
     */
    private float getYMaxValue() {
        float maxValue = 0;
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            maxValue = Math.max(maxValue, mItems.get(i).bmi);
        }
        if (maxValue < 50) {
            maxValue = 50;
        } else {
            maxValue = (((int) maxValue) / 10 * 10) * 1.2f;
        }
        return maxValue;
    }

    /**
     * As a field initializer this runs before the constructor body, so the handler already exists
     * when bindData posts to it. It is bound to the looper of the thread that builds this view,
     * and refreshChart runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    refreshChart();
                    break;
            }
        }
    };


    /**
     * Formats point labels to at most one decimal place and drops a trailing zero, so 22.0 shows
     * as "22" and 22.36 as "22.4".
     */
    public class BMIValueFormatter implements IValueFormatter {

        private DecimalFormat mFormat;

        BMIValueFormatter() {
            mFormat = new DecimalFormat("#.#");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }

    /**
     * Marker shown on a tapped point; it displays that entry's date and sits centred above the
     * point.
     */
    public class BMIMarkerView extends MarkerView {

        private TextView tvContent;

        public BMIMarkerView(Context context) {
            super(context, R.layout.view_physical_test_chart_marker);

            tvContent = (TextView) findViewById(R.id.tv_physical_test_header_chart_marker);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // The cast relies on refreshChart storing the date string as the entry's data. The
            // text is set before super.refreshContent, which measures and lays out the marker, so
            // its size fits the new text.
            tvContent.setText((String) e.getData());

            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Shifts the marker left by half its width and up by 30 dp, converted to pixels for
            // this screen, so it centres above the touched point.
            return new MPPointF(-(getWidth() / 2), -ScreenUtils.dip2px(mContext, 30));
        }
    }
}
