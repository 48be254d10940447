/*
 * Shows seven vertical bars of daily exercise values with a date range label above them. On
 * construction it reads a cached response for the current user and week of the year, then requests
 * fresh data from the server; each source parses into mItems and posts a message so refreshData
 * redraws on the handler's thread. A successful server response also overwrites the cache. Bars
 * are scaled against the largest value in the list and grow to their new height through one reused
 * animator per day slot.
 */
package cn.privatra.app.club.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemExerciseDay;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class HeaderExerciseList extends LinearLayout {
    /**
     * The user id and Calendar.WEEK_OF_YEAR are appended, so each user has one cache entry per
     * week number; e.g. user 42 in week 9 uses this string followed by "429".
     */
    private final String DB_CACHE_KEY = "db_cache_exercise_list_header_231";

    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;

    private Context mContext;
    private RequestQueue mQueue;

    /**
     * Replaced by each cache or server load; refreshData indexes the seven-slot arrays by
     * position, so the list must hold no more than seven items.
     */
    private List<ItemExerciseDay> mItems;

    private TextView tvDate;
    /**
     * Parallel arrays for day slots 0 to 6, filled in initView and read by refreshData.
     */
    private TextView[] tvDatas;
    private ProgressBar[] pbDatas;
    private View[] layEmptyViews;
    private ValueAnimator[] mAnimators;

    /**
     * Both loaders only post here, so refreshData, which changes views, runs on the thread that
     * created this view.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    refreshData();
                    break;
                // A failed server load changes nothing, so any data already shown from the cache
                // stays.
                case MSG_GET_DATA_FAIL:
                    break;
            }
        }
    };

    public HeaderExerciseList(Context context) {
        this(context, null);
    }

    public HeaderExerciseList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderExerciseList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        initVariable();
        initView();

        bindData();
    }

    /**
     * The arrays must exist before initView fills them, which is why this runs first.
     */
    private void initVariable() {
        mContext = getContext();
        mQueue = App.getInstance().getRequestQueue();

        tvDatas = new TextView[7];
        pbDatas = new ProgressBar[7];
        layEmptyViews = new View[7];
        mAnimators = new ValueAnimator[7];
    }

    @SuppressLint("InflateParams")
    private void initView() {
        inflate(mContext, R.layout.header_exercise_list, this);

        tvDate = (TextView) findViewById(R.id.tv_header_exercise_list_date);
        LinearLayout layDatas = (LinearLayout) findViewById(R.id.lay_header_exercise_list_data);

        // Loaded from the app's assets and applied to every day's value text.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/DinEngSchrift.otf");

        // the first child of the data layout is skipped; the next seven hold one day each
        LinearLayout layData;
        for (int i = 0; i < 7; ++i) {
            layData = (LinearLayout) layDatas.getChildAt(i + 1);
            // Each day column holds the value text, the bar and the empty placeholder at children
            // 0, 1 and 2.
            tvDatas[i] = (TextView) layData.getChildAt(0);
            tvDatas[i].setTypeface(typeface);
            pbDatas[i] = (ProgressBar) layData.getChildAt(1);
            layEmptyViews[i] = layData.getChildAt(2);
        }
    }

    private void bindData() {
        getDataFromCache();

        getDataFromServer();
    }

    /**
     * The first pass finds the largest value and builds the label from the first and last dates,
     * e.g. three items give "d0 - d2"; one item shows only its own date and an empty list leaves
     * the label empty.
     */
    private void refreshData() {
        StringBuilder dateSb = new StringBuilder();
        double max = 0;

        for (int i = 0; i < mItems.size(); ++i) {
            ItemExerciseDay item = mItems.get(i);
            if (item.cal > max) {
                max = item.cal;
            }

            if (i == 0) {
                dateSb.append(item.formatDate);
            } else if (i == mItems.size() - 1) {
                dateSb.append(" - ").append(item.formatDate);
            }
        }

        tvDate.setText(dateSb);

        for (int i = 0; i < mItems.size(); ++i) {
            ItemExerciseDay item = mItems.get(i);

            // Percent of the largest value, truncated, e.g. 45 against 300 gives 15 while 2
            // against 300 gives 0 and shows the empty placeholder; when every value is 0 the guard
            // avoids dividing by zero.
            int percent = max == 0 ? 0 : (int) (item.cal * 100 / max);

            // Up to two decimals with trailing zeros dropped, e.g. 12.50 shows as 12.5 and 3.0 as
            // 3.
            tvDatas[i].setText(new DecimalFormat("#.##").format(item.cal));
            if (percent == 0) {
                pbDatas[i].setVisibility(GONE);
                layEmptyViews[i].setVisibility(VISIBLE);

                if (item.isToday == 1) {
                    // Days after today (isToday 1) with no bar have their number blanked instead of 0.
                    tvDatas[i].setText(" ");
                }
            } else {
                pbDatas[i].setVisibility(VISIBLE);
                layEmptyViews[i].setVisibility(GONE);

                // Today (isToday 0) draws with the secondary progress and the other days with the
                // primary, so the two are told apart by the progress drawables.
                if (item.isToday == 0) {
                    pbDatas[i].setProgress(0);
                    pbDatas[i].setSecondaryProgress(100);
                } else {
                    pbDatas[i].setProgress(100);
                    pbDatas[i].setSecondaryProgress(0);
                }

                // Only days with a visible bar animate; empty days keep whatever height their bar
                // last had.
                startProgressBarAnim(i, percent);
            }

        }
    }

    /**
     * One animator per slot is created once and reused, so a second refresh, e.g. the server
     * result after the cache, animates from the height already reached rather than from zero.
     */
    private void startProgressBarAnim(final int index, final int value) {
        if (mAnimators[index] == null) {
            mAnimators[index] = new ValueAnimator().setDuration(1500);
            mAnimators[index].setInterpolator(new DecelerateInterpolator());
            mAnimators[index].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float temp = (float) valueAnimator.getAnimatedValue();

                    // small values keep a minimum bar height of 15dp
                    float height;
                    if (temp <= 12) {
                        height = 15;
                    } else {
                        // Above 12 the height is 1.25dp per percent, e.g. 100 gives 125dp; at 12
                        // it would be exactly 15dp, so the two branches meet without a jump.
                        height = temp * (15 + 110) / 100;
                    }

                    ViewGroup.LayoutParams params = pbDatas[index].getLayoutParams();
                    params.height = ScreenUtils.dip2px(mContext, height);
                    pbDatas[index].setLayoutParams(params);
                }
            });
        }

        // Before the animator has ever been given values, getAnimatedValue returns null and the
        // bar starts from 0.
        int preValue = 0;
        if (mAnimators[index].getAnimatedValue() != null) {
            preValue = (int) ((float) mAnimators[index].getAnimatedValue());
        }

        mAnimators[index].setFloatValues(preValue, value);
        // 15 ms per percent of change, e.g. 20 to 80 takes 900 ms and an unchanged value takes 0
        // ms; this replaces the 1500 ms set at creation.
        mAnimators[index].setDuration(Math.abs((value - preValue) * 15));
        mAnimators[index].start();
    }

    /**
     * A missing or empty cached response is ignored and a parse error is only logged, leaving the
     * view as it was.
     */
    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR),
                new GetDbData() {
                    @Override
                    public void getData(String response) {
                        if (response != null && !response.isEmpty()) {
                            try {
                                ItemResponseBase base = ItemResponseBase.parse(response);
                                mItems = ItemExerciseDay.parseList(base.data);

                                mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * On cn 0 the list is replaced, a redraw is posted and the raw response is cached under this
     * user's and this week's key; any other code, parse error or network error posts the fail
     * message instead.
     */
    public void getDataFromServer() {
        String url = Constant.ROOT_URL + "app/page/running/getToWeekData";
        VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        mItems = ItemExerciseDay.parseList(base.data);

                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);

                        // Only responses with cn 0 are cached, so getDataFromCache can parse
                        // cached data without checking the code.
                        DBCacheUtils.saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), response);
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
}
