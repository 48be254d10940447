/*
 * Shows the detail screen for one gym. It gets a gym id from the launching intent, then on every
 * resume shows a wait dialog and posts that id to the server's court info endpoint. A reply with a
 * zero cn field is parsed into mItem, and refreshView fills the banner, name, address, rest state,
 * booking view, order rows and comment rows. Pull-to-refresh sends the same request without the
 * dialog. The location, phone, comment and share actions all read mItem, so they only act once a
 * load has succeeded; the order-list link needs only the id.
 */
package cn.privatra.app.gym.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.location.OpenMapUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.OnTouchWithoutSwipeRefreshLayout;
import cn.privatra.app.common.widget.autoscrollbanner.AutoScrollBanner;
import cn.privatra.app.gym.adapter.AdapterGymCommentList;
import cn.privatra.app.gym.adapter.AdapterGymDetailBanner;
import cn.privatra.app.gym.model.ItemGym;
import cn.privatra.app.gym.model.ItemGymDetail;
import cn.privatra.app.gym.model.ItemGymOrder;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.view.ViewGymDetailOrder;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

/**
 * One instance handles clicks for all the header and section views, comparing the clicked view by
 * identity, and also serves as the refresh listener of its swipe layout.
 */
public class ActivityGymDetail extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The screen can be opened two ways: with a bare id under this key, or with a whole serialized
     * ItemGym under INTENT_ITEM.
     */
    private final static String INTENT_ID = "intent_id";
    private final static String INTENT_ITEM = "intent_item";

    /**
     * With only an id, the gym name stays blank until the server replies. FLAG_ACTIVITY_NEW_TASK
     * lets a context that is not an activity start this screen.
     */
    public static void redirectToActivity(Context context, int gymId) {
        Intent intent = new Intent(context, ActivityGymDetail.class);
        intent.putExtra(INTENT_ID, gymId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Passing the whole ItemGym lets bindData show the name at once, before the network reply
     * arrives.
     */
    public static void redirectToActivity(Context context, ItemGym gym) {
        Intent intent = new Intent(context, ActivityGymDetail.class);
        intent.putExtra(INTENT_ITEM, gym);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Activity        mActivity;

    private View            layBack;
    private View            layShare;

    private SwipeRefreshLayout  swipeGym;
    private Dialog          dialogWait;
    private RequestQueue    mQueue;

    private AutoScrollBanner  layBanner;
    private TextView        tvName;
    private View            tvRest;
    private View            layLocation;
    private TextView        tvLocation;
    private View            layPhone;
    private ViewGymDetailOrder  layOrder;
    private LinearLayout    layOrdersList;
    private TextView        tvOrdersList;
    private View            layOrdersItemsContainer;
    private LinearLayout    layOrdersItems;
    private LinearLayout    layCommentList;
    private TextView        tvCommentList;
    private LinearLayout    layCommentItems;

    /**
     * mGymId keys every request and the order links. mGymItem is set only by the ItemGym launch
     * route. mItem stays null until the first successful response.
     */
    private int         mGymId;
    private ItemGym     mGymItem;
    private ItemGymDetail mItem;

    private OnOrdersItemClick mOrdersItemClick;
    private OnCommentImageItemClick mOnCommentImageClick;

    private DialogShare dialogShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_detail);

        initVariable();
        initView();
        initListener();

        bindData();
    }

    /**
     * The data is fetched here rather than in onCreate, so each return to the screen reloads it
     * and shows order or comment changes made in screens opened from here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dialogWait.show();
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so no further queued requests run after the screen is
        // gone.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOrdersItemClick = new OnOrdersItemClick();
        mOnCommentImageClick = new OnCommentImageItemClick();

        // An id of 0 means no id extra was given, so the id is taken from the serialized item
        // instead.
        mGymId = getIntent().getIntExtra(INTENT_ID, 0);
        if (mGymId == 0) {
            mGymItem = (ItemGym) getIntent().getSerializableExtra(INTENT_ITEM);
            mGymId = mGymItem.id;
        }
    }

    private void initView() {
        TitleView layTitle = (TitleView)findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        // The share button stays hidden until refreshView shows it, because every share callback
        // reads mItem.
        layShare = layTitle.addImageButton(false, R.drawable.ic_title_share, ScreenUtils.dip2px(mActivity, 6.5f));
        layShare.setVisibility(View.GONE);

        swipeGym = (SwipeRefreshLayout)findViewById(R.id.swipe_gym_detail);
        swipeGym.setColorSchemeResources(R.color.gym_base_color);

        layBanner = (AutoScrollBanner)findViewById(R.id.lay_gym_detail_banner);
        layBanner.setConflictView(swipeGym);
        // The banner height keeps a 177:360 ratio to the screen width; for example, a 1080 px wide
        // screen gives 1080 * 177 / 360 = 531 px.
        layBanner.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) * 177 / 360;
        tvName = (TextView)findViewById(R.id.tv_gym_detail_name);
        tvRest = findViewById(R.id.tv_gym_detail_rest);
        layLocation = findViewById(R.id.lay_gym_detail_location);
        tvLocation = (TextView)findViewById(R.id.tv_gym_detail_location);

        layPhone = findViewById(R.id.lay_gym_detail_phone);
        layOrder = (ViewGymDetailOrder)findViewById(R.id.lay_gym_detail_order);
        // The booking view gets this screen's request queue and swipe layout, so it shares them
        // rather than creating its own.
        layOrder.bindData(mQueue, swipeGym);

        layOrdersList = (LinearLayout)findViewById(R.id.lay_gym_detail_orders_list);
        tvOrdersList = (TextView)findViewById(R.id.tv_gym_detail_orders_list);
        layOrdersItemsContainer = findViewById(R.id.lay_gym_detail_orders_items_container);
        layOrdersItems = (LinearLayout)findViewById(R.id.lay_gym_detail_orders_items);

        layCommentList = (LinearLayout)findViewById(R.id.lay_gym_detail_comment_list);
        tvCommentList = (TextView)findViewById(R.id.tv_gym_detail_comment_list);
        layCommentItems = (LinearLayout)findViewById(R.id.lay_gym_detail_comment_items);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
        // Each share callback below dismisses this dialog before it starts the share.
        dialogShare = DialogShare.build(mActivity)
                .showButtons(true, true, true, false, true)
                .setOnItemClickListener(new OnShareItemClickListener());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        swipeGym.setOnRefreshListener(this);
        layBack.setOnClickListener(this);
        layShare.setOnClickListener(this);
        layLocation.setOnClickListener(this);
        layPhone.setOnClickListener(this);
        layOrdersList.setOnClickListener(this);
        layCommentList.setOnClickListener(this);
        layBanner.setOnTouchListener(new OnTouchWithoutSwipeRefreshLayout(swipeGym));
    }

    private void bindData() {
        // Only the ItemGym launch route has a name available before the server reply; the id route
        // leaves the name blank until then.
        if (mGymItem != null) {
            tvName.setText(mGymItem.name);
        }
    }

    private void getDataFromServer() {
        VolleyUtils.OnResponseListener listener = new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The dialog and the refresh spinner are both cleared, since a load may start from
                // onResume (dialog) or from a pull (spinner).
                dialogWait.dismiss();
                swipeGym.setRefreshing(false);
                try {
                    ItemResponseBase data = ItemResponseBase.parse(response);
                    // A cn of 0 marks success. Any other code shows the server's own message, and
                    // a JSON parse failure shows the generic load-failure toast.
                    if (data.cn == 0) {
                        mItem = ItemGymDetail.parseItem(mActivity, data.data);

                        refreshView();
                    } else {
                        ToastUtils.show(data.message);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    ToastUtils.show(R.string.toast_data_load_get_data_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                swipeGym.setRefreshing(false);
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_data_load_get_data_fail);
            }
        };
        // The request sends the shared base parameters plus the gym id under the key clubId.
        HashMap<String, String> mapParams = VolleyUtils.getBaseHttpParams();
        mapParams.put("clubId", String.valueOf(mGymId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/court/court/info", mapParams, listener);
    }

    /**
     * Runs after every successful load and rebuilds each section from mItem, so it must be able to
     * run again on views that are already filled.
     */
    private void refreshView() {
        layShare.setVisibility(View.VISIBLE);
        // With no banners, the banner area is hidden instead of being given an empty adapter.
        if (mItem.banners.size() != 0) {
            layBanner.setVisibility(View.VISIBLE);
            layBanner.setAdapter(new AdapterGymDetailBanner(mActivity, mItem.banners));
        } else {
            layBanner.setVisibility(View.GONE);
        }
        tvName.setText(mItem.info.name);
        tvLocation.setText(mItem.info.address);

        // A gym that is resting shows the rest label in place of the booking view. setData still
        // receives isRest, so the booking view is updated either way.
        if (mItem.isRest) {
            tvRest.setVisibility(View.VISIBLE);
            layOrder.setVisibility(View.GONE);
        } else {
            tvRest.setVisibility(View.GONE);
            layOrder.setVisibility(View.VISIBLE);
        }
        layOrder.setData(mItem.info, mItem.isRest, mItem.projects);

        refreshOrders();
        refreshComments();
    }

    @SuppressLint("InflateParams")
    private void refreshOrders() {
        // The header count comes from the server's orderCount, not from how many rows orders
        // holds, so the two can differ.
        tvOrdersList.setText(getString(R.string.txt_gym_detail_orders, mItem.orderCount));
        // With no orders, the container is hidden and the method returns early. Rows from an
        // earlier load stay inside it but are not visible.
        if (mItem.orders.size() == 0) {
            layOrdersItemsContainer.setVisibility(View.GONE);
            return;
        }

        layOrdersItemsContainer.setVisibility(View.VISIBLE);
        // Clearing first stops repeated refreshes from adding duplicate rows.
        layOrdersItems.removeAllViews();
        for (int i = 0; i < mItem.orders.size(); i++) {
            ItemGymOrder data = mItem.orders.get(i);

            // Inside this loop, the local layOrder and tvName refer to the row's views and hide
            // the fields of the same names.
            View layOrder = LayoutInflater.from(mActivity).inflate(R.layout.item_gym_detail_order, null);
            layOrdersItems.addView(layOrder);
            ImageView ivImg = (ImageView)layOrder.findViewById(R.id.iv_gym_detail_order_item);
            TextView tvName = (TextView)layOrder.findViewById(R.id.tv_gym_detail_order_item_name);
            TextView tvDate = (TextView)layOrder.findViewById(R.id.tv_gym_detail_order_item_date);
            TextView tvStatus = (TextView)layOrder.findViewById(R.id.tv_gym_detail_order_item_status);

            ImageUtils.loadImage(mActivity, data.gymImage, ivImg, R.drawable.default_img);
            tvName.setText(data.projectName);
            // Only the first court's date is shown. An order with no courts keeps the layout's
            // default date text.
            if (data.courts.size() > 0) tvDate.setText(data.courts.get(0).dateStr);
            tvStatus.setText(data.statusRes);

            // The order id is stored as a String under this tag key, and OnOrdersItemClick casts
            // it back to a String.
            layOrder.setTag(R.id.id_view_position_tag, data.orderId);
            layOrder.setOnClickListener(mOrdersItemClick);
        }
    }

    @SuppressLint("InflateParams")
    private void refreshComments() {
        // Unlike the orders header, this count is simply the size of the comments list.
        tvCommentList.setText(getString(R.string.txt_gym_detail_comment, mItem.comments.size()));
        layCommentItems.removeAllViews();
        for (int i = 0; i < mItem.comments.size(); i++) {
            View layComment = LayoutInflater.from(mActivity).inflate(R.layout.item_gym_comment, null);
            AdapterGymCommentList.Holder holder = new AdapterGymCommentList.Holder(layComment);
            layCommentItems.addView(layComment);
            // The row index i is passed along with the shared image listener. That listener treats
            // the number before "split" as an index into mItem.comments, so rows must be added in
            // list order.
            AdapterGymCommentList.setItemData(mActivity, mItem.comments.get(i), holder, i, mOnCommentImageClick);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        } else if (view == layShare) {
            dialogShare.show();
        } else if (view == layLocation && mItem != null) {
            if (!TextUtils.isEmpty(mItem.googleMapUrl)) {
                ActivityWeb.redirectToActivity(mActivity, mItem.googleMapUrl, "");
            } else if (mItem.lat != 0d && mItem.lng != 0d) {
                OpenMapUtils.openMap(mActivity, mItem.lat, mItem.lng, mItem.info.name, mItem.info.address);
            }
        } else if (view == layPhone && mItem != null) {
            // The DIAL action opens the dialer with the number filled in but does not place the
            // call.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:" + mItem.phone));
            startActivity(intent);
        } else if (view == layOrdersList) {
            // This link uses only mGymId, so unlike its neighbors it works before any data has
            // loaded.
            ActivityGymOrderList.redirectToActivity(mActivity, mGymId, 0);
        } else if (view == layCommentList && mItem != null) {
            // The comment list is keyed by the server's info id rather than mGymId, and it is also
            // given the number of comments already loaded.
            ActivityGymCommentList.redirectToActivity(mActivity, mItem.info.id, mItem.comments.size());
        }
    }

    @Override
    public void onRefresh() {
        getDataFromServer();
    }

    /**
     * These callbacks read mItem without a null check. They can only be reached through the share
     * button, which refreshView makes visible after mItem has been set.
     */
    private class OnShareItemClickListener extends DialogShare.OnShareItemClickListener {
        @Override
        public void onWechatClick() {
            dialogShare.dismiss();
            // WeChat receives the gym name as both title and description, along with the share URL
            // and the logo.
            dialogShare.shareToWechat(mItem.info.name, mItem.info.name, mItem.shareUrl, mItem.info.logo);
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.dismiss();
            dialogShare.shareToWechatMoments(mItem.info.name, mItem.info.name, mItem.shareUrl, mItem.info.logo);
        }

        @Override
        public void onWeiboClick() {
            super.onWeiboClick();
            dialogShare.dismiss();
            dialogShare.shareToWeibo(mItem.info.name, mItem.shareUrl, mItem.info.logo);
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }

    private class OnOrdersItemClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The cast matches the String orderId that refreshOrders stored under this key.
            String orderId = (String)v.getTag(R.id.id_view_position_tag);
            ActivityGymOrderDetail.redirectToActivity(mActivity, orderId, mGymId);
        }
    }

    private class OnCommentImageItemClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // tag holds "<commentIndex>split<imageIndex>"
            final String tag = (String)v.getTag(R.id.id_view_position_tag);
            // For example, the tag "2split0" opens the images of comments[2] starting at image 0.
            // Both parts must parse as integers or parseInt throws.
            int commentIndex = Integer.parseInt(tag.split("split")[0]);
            int imageIndex = Integer.parseInt(tag.split("split")[1]);
            ActivityImageViewer.redirectToActivity(mActivity, mItem.comments.get(commentIndex).images, imageIndex);
        }
    }
}
