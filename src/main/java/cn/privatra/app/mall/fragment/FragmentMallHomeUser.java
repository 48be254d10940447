/*
 * Shows the signed-in user's avatar and name at the top of one store's mall home, with badges
 * counting orders awaiting payment, shipping and receipt, and sends each tap to an order list tab,
 * the address list, collected goods or the phone dialer. onCreateView runs initVariable, initView,
 * initListener and bindData in that order, because each step uses fields the one before it set.
 * The badges are filled first from a local cache keyed by the store id and then from the server. A
 * server reply with cn 0 overwrites the badges and replaces the cached copy, so the next opening
 * starts from the latest counts.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.mall.activity.ActivityMallAddressList;
import cn.privatra.app.mall.activity.ActivityMallGoodsCollection;
import cn.privatra.app.mall.activity.ActivityMallHome;
import cn.privatra.app.mall.activity.ActivityMallOrderList;
import cn.privatra.app.mall.model.ItemStore;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMallHomeUser extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which getFragment stores the Serializable store.
     */
    private static final String ARGS_STORE_ITEM = "args_store_item";
    /**
     * Cache key prefix; the store id is appended so each store keeps its own counts.
     */
    private final String DB_CACHE_MALL_HOME_USER = "db_cache_mall_home_user";

    private View mView;
    private ActivityMallHome mActivity;
    private RequestQueue mQueue;
    private ItemStore mItemStore;

    private View layBack;

    private ImageView ivAvatar;
    private TextView tvName;

    private View layAllOrders;

    private View layPayingOrders;
    private BadgeView tvPayingOrdersNumber;

    private View layPreShippingOrders;
    private BadgeView tvPreShippingOrdersNumber;

    private View layShippingOrders;
    private BadgeView tvShippingOrdersNumber;

    private View layFinishedOrders;

    private View layAddressList;

    private View layCollectedGoods;

    private View layContactStore;

    /**
     * Putting the store in the arguments bundle lets the Fragment framework restore it when it
     * recreates the fragment. initVariable reads it back from there, so the fragment has to be
     * built through this method.
     */
    public static FragmentMallHomeUser getFragment(ItemStore itemStore) {
        FragmentMallHomeUser fragment = new FragmentMallHomeUser();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_STORE_ITEM, itemStore);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container; the lint warning is suppressed for this reason.
        mView = inflater.inflate(R.layout.fragment_mall_home_user, null);
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    private void initVariable() {
        // The cast needs the host to be ActivityMallHome, and any other activity throws
        // ClassCastException here. The request queue comes from that activity.
        mActivity = (ActivityMallHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        // getArguments() is null unless getFragment built this fragment, and the following calls
        // would then throw.
        mItemStore = (ItemStore) getArguments().getSerializable(ARGS_STORE_ITEM);
    }

    private void initView() {
        // 界面标题栏
        MallTitleView layMallTitle = (MallTitleView) mView.findViewById(R.id.lay_title);
        View layTop = mView.findViewById(R.id.lay_mall_home_user_top);
        // The returned view is kept so onClick can tell the back button apart by identity.
        layBack = layMallTitle.addImageButton(true, R.drawable.selector_mall_title_back, true);

        ivAvatar = (ImageView) mView.findViewById(R.id.iv_mall_home_user_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_mall_home_user_name);

        layAllOrders = mView.findViewById(R.id.lay_mall_home_user_all_orders);

        layPayingOrders = mView.findViewById(R.id.lay_mall_home_user_paying_orders);
        tvPayingOrdersNumber = (BadgeView) mView.findViewById(R.id.tv_mall_home_user_paying_number_label);

        layPreShippingOrders = mView.findViewById(R.id.lay_mall_home_user_pre_shipping_orders);
        tvPreShippingOrdersNumber = (BadgeView) mView.findViewById(R.id.tv_mall_home_user_pre_shipping_number_label);

        layShippingOrders = mView.findViewById(R.id.lay_mall_home_user_shipping_orders);
        tvShippingOrdersNumber = (BadgeView) mView.findViewById(R.id.tv_mall_home_user_shipping_number_label);

        layFinishedOrders = mView.findViewById(R.id.lay_mall_home_user_finished_orders);

        layAddressList = mView.findViewById(R.id.lay_mall_home_user_address_list);

        layCollectedGoods = mView.findViewById(R.id.lay_mall_home_user_collected_goods);

        layContactStore = mView.findViewById(R.id.lay_mall_home_user_contact_store);

        // 动态设置头部高度
        ViewGroup.LayoutParams layoutParams = layTop.getLayoutParams();
        // The header is sized from the screen width: for example, 1080 px wide gives 1080 * 0.6 =
        // 648 px. The cast truncates any fraction.
        layoutParams.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.6);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layAllOrders.setOnClickListener(this);
        layPayingOrders.setOnClickListener(this);
        layPreShippingOrders.setOnClickListener(this);
        layShippingOrders.setOnClickListener(this);
        layFinishedOrders.setOnClickListener(this);
        layAddressList.setOnClickListener(this);
        layCollectedGoods.setOnClickListener(this);
        layContactStore.setOnClickListener(this);
    }

    private void bindData() {
        // The user's fields are read directly, so this code expects a user to be present; a null
        // return would throw here.
        ItemUser itemUser = SPUtils.getInstance().getCurrentUser();
        // default_img is passed along with the avatar URL for ImageUtils.
        ImageUtils.loadImage(mActivity, itemUser.avatar, ivAvatar, R.drawable.default_img);
        tvName.setText(itemUser.name);

        // The cache is read before the server is asked, so saved counts can appear before the
        // network answers.
        getDataFromCache();
        getDataFromServer();
    }

    private void getDataFromCache() {
        // Example key for store id 12: "db_cache_mall_home_user12".
        DBCacheUtils.getData(DB_CACHE_MALL_HOME_USER + mItemStore.id, new GetDbData() {
            @Override
            public void getData(String cacheData) {
                // A missing or empty cache entry is skipped. Any parse failure is only printed,
                // and the badges keep their current values.
                if (cacheData != null && cacheData.length() > 0) {
                    try {
                        ItemResponseBase itemResponse = ItemResponseBase.parse(cacheData);
                        // Only stored replies whose cn is 0 update the badges.
                        if (itemResponse.cn == 0) {
                            parserUnreadData(itemResponse.data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Besides the shared base parameters, the only argument is the store id as a string.
        params.put("storeId", String.valueOf(mItemStore.id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/member/getOrderCount", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponse = ItemResponseBase.parse(response);
                    // The badges are updated before the raw reply is saved. Only replies with cn 0
                    // are written to the cache, so an unsuccessful reply never replaces a good
                    // cached copy.
                    if (itemResponse.cn == 0) {
                        parserUnreadData(itemResponse.data);
                        DBCacheUtils.saveData(DB_CACHE_MALL_HOME_USER + mItemStore.id, response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network errors are ignored, and the badges keep whatever the cache supplied.
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Reads the three counts from the reply's data object and pushes each one into its BadgeView
     * through setCount.
     */
    private void parserUnreadData(JSONObject data) throws JSONException {
        int unPayingOrder = JsonParserBase.getInt(data, "waitPayNum");
        int unPreShippingOrder = JsonParserBase.getInt(data, "waitShipNum");
        int unShippingOrder = JsonParserBase.getInt(data, "waitReceiveNum");
        tvPayingOrdersNumber.setCount(unPayingOrder);
        tvPreShippingOrdersNumber.setCount(unPreShippingOrder);
        tvShippingOrdersNumber.setCount(unShippingOrder);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields initView stored.
        if (v == layBack) {
            mActivity.finish();
        } else if (v == layAllOrders) {
            // The last argument is the tab index. 0 to 4 stand for all, awaiting payment, awaiting
            // shipment, awaiting receipt and finished, which matches the positions
            // FragmentMallOrderList maps to status 20 to 50.
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 0);
        } else if (v == layPayingOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 1);
        } else if (v == layPreShippingOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 2);
        } else if (v == layShippingOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 3);
        } else if (v == layFinishedOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 4);
        } else if (v == layAddressList) {
            ActivityMallAddressList.redirectToActivityEdit(mActivity);
        } else if (v == layCollectedGoods) {
            ActivityMallGoodsCollection.redirectToActivity(mActivity, mItemStore.id);
        } else if (v == layContactStore) {
            // Nothing happens when the store has no phone number. ACTION_DIAL opens the dialer
            // with the number filled in and leaves placing the call to the user.
            if (mItemStore != null && !TextUtils.isEmpty(mItemStore.phone)) {
                Intent dialIntent = new Intent();
                dialIntent.setAction(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:" + mItemStore.phone));
                startActivity(dialIntent);
            }
        }
    }
}
