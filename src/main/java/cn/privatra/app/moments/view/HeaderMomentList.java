/*
 * Builds the header above a club's moment list: a banner sized to the screen width and a pinned
 * area listing up to three moments. The four-argument constructor stores the queue, swipe layout
 * and club id, inflates the layout, then renders whatever is cached for the club.
 * getDataFromServer is called separately by the owner. It fetches the pinned list, renders it
 * through the same showStickyArea path and writes the raw response to the cache under a per-club
 * key. The "more" link opens the full pinned list only when that cache holds data.
 */
package cn.privatra.app.moments.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AutoScrollBanner;
import cn.privatra.app.moments.activity.ActivityMomentDetail;
import cn.privatra.app.moments.activity.ActivityMomentsStickyList;
import cn.privatra.app.moments.adapter.AdapterMomentsListBanner;
import cn.privatra.app.moments.model.ItemMoments;
import cn.privatra.app.moments.model.ItemMomentsHeaderBanner;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class HeaderMomentList extends LinearLayout implements View.OnClickListener {
    /**
     * Prefix of the cache key with the club id appended, so club 12 reads and writes
     * "db_cache_moment_sticky_list12" and clubs never share a cached header.
     */
    private final String DB_CACHE = "db_cache_moment_sticky_list";
    private Context mContext;
    private RequestQueue mQueue;
    private View swipe;
    private int mClubId;
    private AutoScrollBanner layBanner;
    private RelativeLayout ryStickyArea;
    private LinearLayout layStickyContent;
    private TextView tvStickyMore;

    public HeaderMomentList(Context context) {
        this(context, null, 0);
    }

    public HeaderMomentList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the four-argument constructor inflates the layout and sets the fields; a view built
     * through this chain alone stays empty with null child fields.
     */
    public HeaderMomentList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fields must be set before initView, which reads mContext and swipe, and bindData must run
     * last because rendering writes into the views found there.
     */
    public HeaderMomentList(Activity activity, RequestQueue queue, SwipeRefreshLayout swipeRefreshLayout, int clubId) {
        this(activity);
        mContext = activity;
        mQueue = queue;
        mClubId = clubId;
        swipe = swipeRefreshLayout;

        initView();
        initListener();
        bindData();
    }

    private void initView() {
        inflate(mContext, R.layout.header_moments_list, this);
        layBanner = (AutoScrollBanner) findViewById(R.id.lay_moments_list_header_banner);
        layBanner.setConflictView(swipe);

        // The banner height is 40% of the screen width: a 1080-pixel-wide screen gives (int)(1080
        // × 0.4) = 432 pixels.
        int width = ScreenUtils.getScreenWidth(mContext);
        float proportion = (float) 0.4;// 高度比例
        int height = (int) (width * proportion);
        layBanner.getLayoutParams().height = height;

        ryStickyArea = (RelativeLayout) findViewById(R.id.lay_moments_list_header_sticky);
        layStickyContent = (LinearLayout) findViewById(R.id.lay_moments_list_header_sticky_container);
        tvStickyMore = (TextView) findViewById(R.id.tv_moments_list_header_sticky_more);
    }

    private void initListener() {
        tvStickyMore.setOnClickListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    /**
     * Renders the cached response, if any, so the header has content before the network answers. A
     * null or empty entry leaves the views as inflated, and a JSONException from bad cached text
     * is only logged.
     */
    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE + mClubId, new GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data))
                    try {
                        showStickyArea(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        });

    }

    /**
     * Requests the first 20 pinned moments, starting at 0. The response is cached only if
     * showStickyArea returns without throwing, so text that fails to parse never replaces the
     * cached copy, but a reply with a non-zero code is still cached. A network error only shows a
     * toast and leaves the display as it was.
     */
    public void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("start", String.valueOf(0));
        params.put("count", String.valueOf(20));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/topList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    showStickyArea(response);
                    DBCacheUtils.saveData(DB_CACHE + mClubId, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void showStickyArea(String json) throws JSONException {
        ItemResponseBase ib = ItemResponseBase.parse(json);
        // Code 0 means success. Any other code hides the pinned area and shows the server's
        // message, while the banner keeps its current visibility.
        if (ib.cn == 0) {
            // Banners and moments are both parsed from the same data payload.
            List<ItemMomentsHeaderBanner> banners = ItemMomentsHeaderBanner.parseList(ib.data);
            if (banners.size() > 0) {
                layBanner.setVisibility(VISIBLE);
                layBanner.setAdapter(new AdapterMomentsListBanner(mContext, banners));
            } else {
                layBanner.setVisibility(GONE);
            }

            List<ItemMoments> items = ItemMoments.parseList(ib.data, mClubId);

            layStickyContent.setVisibility(VISIBLE);
            ryStickyArea.setVisibility(VISIBLE);

            // Old rows are cleared first because the header can be rendered more than once, from
            // the cache and then from the server; without this, rows would pile up.
            layStickyContent.removeAllViews();
            // At most three rows are built: 5 moments give 3 rows, 2 give 2, and an empty list
            // leaves the area visible with no rows.
            for (int i = 0; i < Math.min(items.size(), 3); i++) {
                final ItemMoments item = items.get(i);
                View view = View.inflate(mContext, R.layout.item_moments_list_header_sticky, null);
                layStickyContent.addView(view);

                TextView tvContent = (TextView) view.findViewById(R.id.tv_moments_list_header_sticky_item);
                tvContent.setText(item.content);

                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityMomentDetail.redirectToActivity(mContext, item, false);
                    }
                });
            }
        } else {
            layStickyContent.setVisibility(GONE);
            ryStickyArea.setVisibility(GONE);

            ToastUtils.show(ib.message);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == tvStickyMore) {
            // Opens the full pinned list only if this club's cache holds a non-empty response,
            // meaning at least one load has been saved.
            DBCacheUtils.getData(DB_CACHE + mClubId, new GetDbData() {
                @Override
                public void getData(String data) {
                    if (data != null && data.length() > 0) {
                        ActivityMomentsStickyList.redirectToActivity(mContext);
                    }
                }
            });
        }
    }
}
