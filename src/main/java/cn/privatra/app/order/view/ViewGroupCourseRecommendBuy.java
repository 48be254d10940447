/*
 * A compound view that offers recommended purchase cards for a group course. The constructor reads
 * one styleable boolean (default true) that picks course-detail mode or order-pay mode; this
 * choice sets which header block shows, the wording of the "more" row and what happens after a
 * purchase. initParams must be called to supply the Volley queue and syllabus id, and it starts a
 * POST whose result goes through mHandler. On success the first card is shown, and the "more" row
 * expands the list to every card. A buy button opens the card's url in ActivityWeb. An empty or
 * failed result hides the whole view.
 */
package cn.privatra.app.order.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemMemberCardRecommend;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 团课推荐购买套餐/加课页面(预约成功+课程详情)
 */
public class ViewGroupCourseRecommendBuy extends LinearLayout implements View.OnClickListener {
    /**
     * Message codes carried from the network callbacks to mHandler: one rebuilds the collapsed
     * card list, the other hides the view.
     */
    private static final int MSG_REFRESH_CARD = 100;
    private static final int MSG_REFRESH_CARD_FAIL = 101;

    private Context mContext;
    private LinearLayout layRecommendBuyList;
    private View layMore;

    private boolean isRecommendBuyInCourseDetail;

    private RequestQueue mQueue;
    private List<ItemMemberCardRecommend> mRecommendCards;
    private OnRecommendBuyListener mOnRecommendBuyListener;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_CARD:
                    // Success always rebuilds in collapsed form, with only the first card shown.
                    refreshRecommendBuyCardsView(false);
                    break;

                case MSG_REFRESH_CARD_FAIL:
                    setVisibility(GONE);
                    break;
            }
        }
    };

    public ViewGroupCourseRecommendBuy(Context context) {
        this(context, null);
    }

    public ViewGroupCourseRecommendBuy(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGroupCourseRecommendBuy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.ViewGroupCourseRecommendBuy);
        // Index 0 is the first attribute of the ViewGroupCourseRecommendBuy styleable. When the
        // attribute is absent the view behaves as in course detail.
        isRecommendBuyInCourseDetail = typedArray.getBoolean(0, true);
        typedArray.recycle();

        setOrientation(VERTICAL);
        View view = View.inflate(context, R.layout.view_group_course_recommend_buy, null);
        addView(view);
        View layCourseDetail = view.findViewById(R.id.lay_group_course_recommend_buy_course_detail);
        View layOrderPay = view.findViewById(R.id.lay_group_course_recommend_buy_order_pay);
        layMore = view.findViewById(R.id.lay_group_course_recommend_buy_more);
        layMore.setOnClickListener(this);
        TextView tvMore = (TextView) view.findViewById(R.id.tv_recommend_buy_more);
        // Course-detail mode and order-pay mode use different labels on the expand row.
        tvMore.setText(isRecommendBuyInCourseDetail ? R.string.txt_course_table_detail_recommend_buy_more_package : R.string.txt_course_table_detail_more_recommend_buy);

        layCourseDetail.setVisibility(isRecommendBuyInCourseDetail ? VISIBLE : GONE);
        layOrderPay.setVisibility(isRecommendBuyInCourseDetail ? GONE : VISIBLE);
        layRecommendBuyList = (LinearLayout) findViewById(R.id.lay_group_course_recommend_buy_list);
    }

    private void loadRecommendBuyData(int cardSyllabusId) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", "syllabus");
        params.put("syllabusId", String.valueOf(cardSyllabusId));
        // The request asks for syllabus-type recommendations for one syllabus id, on top of the
        // shared base parameters.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/online-card/recommend-buy", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(result);
                    // Only cn == 0 counts as success. Any other code, or a JSONException, falls
                    // through to the fail message and the view is hidden.
                    if (responseBase.cn == 0) {
                        mRecommendCards = ItemMemberCardRecommend.parseList(responseBase.data);
                        mHandler.sendEmptyMessage(MSG_REFRESH_CARD);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mHandler.sendEmptyMessage(MSG_REFRESH_CARD_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_REFRESH_CARD_FAIL);
            }
        });
    }

    /**
     * With false, only the first card is shown. With true, every card is added in list order, and
     * each button's tag holds its list index for onClick.
     */
    private void refreshRecommendBuyCardsView(boolean isShowMore) {
        layRecommendBuyList.removeAllViews();
        if (mRecommendCards != null && mRecommendCards.size() != 0) {
            if (!isShowMore) {
                layMore.setVisibility(VISIBLE);
                ItemMemberCardRecommend recommend = mRecommendCards.get(0);
                layRecommendBuyList.addView(getRecommendItemView(0, recommend));
                // The expand row is hidden when there is nothing to expand. For example, one card
                // gives GONE and three cards give VISIBLE.
                layMore.setVisibility(mRecommendCards.size() == 1 ? GONE : VISIBLE);
            } else {
                layRecommendBuyList.removeAllViews();
                for (int i = 0; i < mRecommendCards.size(); i++) {
                    ItemMemberCardRecommend recommend = mRecommendCards.get(i);
                    layRecommendBuyList.addView(getRecommendItemView(i, recommend));
                }
            }
        } else {
            setVisibility(GONE);
            // The empty callback fires only in order-pay mode, so the host can react to having
            // nothing to recommend.
            if (!isRecommendBuyInCourseDetail && mOnRecommendBuyListener != null) {
                mOnRecommendBuyListener.onEmptyRecommendBuy();
            }
        }
    }

    private View getRecommendItemView(int index, ItemMemberCardRecommend cardRecommend) {
        View layRecommend = LayoutInflater.from(mContext).inflate(R.layout.item_member_card_recommend, null);
        ImageView ivColorBg = (ImageView) layRecommend.findViewById(R.id.iv_member_card_recommend_item_color_bg);
        ImageView ivBg = (ImageView) layRecommend.findViewById(R.id.iv_member_card_recommend_item_bg);
        TextView tvName = (TextView) layRecommend.findViewById(R.id.tv_member_card_recommend_item_name);
        TextView tvDes = (TextView) layRecommend.findViewById(R.id.tv_member_card_recommend_item_des);
        TextView tvPrice = (TextView) layRecommend.findViewById(R.id.tv_member_card_recommend_item_price);
        TextView tvBuy = (TextView) layRecommend.findViewById(R.id.tv_member_card_recommend_item_buy);

        ivColorBg.setBackgroundColor(cardRecommend.color);
        ivBg.setImageResource(cardRecommend.bgRes);
        tvName.setText(cardRecommend.name);
        tvDes.setText(cardRecommend.des);
        // The price is shown with at most two decimals and no trailing zeros, e.g. 99.50 becomes
        // "99.5" and 128.0 becomes "128".
        tvPrice.setText(new DecimalFormat("#.##").format(cardRecommend.price));
        // The list index is stored as an Integer so that onClick can find the matching card.
        tvBuy.setTag(index);
        tvBuy.setOnClickListener(this);
        return layRecommend;
    }

    @Override
    public void onClick(View v) {
        if (v == layMore) {
            refreshRecommendBuyCardsView(true);
            // Once expanded, the list cannot be collapsed again from this view.
            layMore.setVisibility(GONE);
        } else if (v.getId() == R.id.tv_member_card_recommend_item_buy) {
            int index = (int) v.getTag();
            // The tag is checked against the current list size before the card is read.
            if (index < mRecommendCards.size()) {
                ItemMemberCardRecommend cardRecommend = mRecommendCards.get(index);
                ActivityWeb.redirectToActivity(mContext, cardRecommend.url, null);
                // In order-pay mode the host context is cast to Activity and closed after the web
                // page opens, so the view must sit in an Activity there.
                if (!isRecommendBuyInCourseDetail) {
                    ((Activity) mContext).finish();
                }
            }
        }
    }

    /**
     * Must be called once after construction; nothing loads before it. The queue is kept for the
     * request that follows.
     */
    public void initParams(RequestQueue mQueue, int syllabusId, OnRecommendBuyListener recommendBuyListener) {
        this.mQueue = mQueue;
        this.mOnRecommendBuyListener = recommendBuyListener;
        loadRecommendBuyData(syllabusId);
    }

    /**
     * Called only when the recommendation list is null or empty and the view is in order-pay mode.
     */
    public interface OnRecommendBuyListener {
        void onEmptyRecommendBuy();
    }
}
