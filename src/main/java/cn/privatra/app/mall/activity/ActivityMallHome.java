/*
 * Hosts a store's mall home as four bottom tabs (main, category, cart, user), each backed by a
 * fragment. refreshFragments creates a tab's fragment the first time it is chosen, tags it "tab0"
 * to "tab3" for lookup after recreation, marks the tab view selected and shows only that fragment.
 * onResume re-applies the current tab and, unless the cart tab is showing, posts the store id to
 * fetch the cart. A successful reply is parsed through ItemCart by store id, and the cart badge is
 * updated from that same data.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.StatusBarUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.mall.fragment.FragmentMallCart;
import cn.privatra.app.mall.fragment.FragmentMallHomeCategory;
import cn.privatra.app.mall.fragment.FragmentMallHomeMain;
import cn.privatra.app.mall.fragment.FragmentMallHomeUser;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemStore;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

public class ActivityMallHome extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_ITEM = "intent_item";

    private Activity mActivity;
    private ItemStore mItemStore;
    private RequestQueue mQueue;

    /**
     * Tab views indexed 0 to 3, in the same order as the fragment indexes and the switch in
     * refreshFragments.
     */
    private View[] layTabs;

    private BadgeView tvCartNumber;

    private FragmentManager mFragmentManager;
    /**
     * Fragments by tab index; only slots 0 to 3 are ever filled, so showFragment skips the null
     * ones.
     */
    private Fragment[] mFragments;
    /**
     * Starts at 0, so the first onResume creates and shows the main tab; nothing else selects a
     * tab before then.
     */
    private int mCurrentIndex;

    /**
     * 界面跳转
     */
    public static void redirectToActivity(Context context, ItemStore itemStore) {
        Intent intent = new Intent(context, ActivityMallHome.class);
        intent.putExtra(INTENT_ITEM, itemStore);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivity(Context context, int storeId, String storeName, String storePhone) {
        // Builds a store holding only id, name and phone; the fragments receive just these fields.
        ItemStore itemStore = new ItemStore();
        itemStore.id = storeId;
        itemStore.name = storeName;
        itemStore.phone = storePhone;
        redirectToActivity(context, itemStore);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.setFullScreen(this);
        setContentView(R.layout.activity_mall_home);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-showing the current tab also refreshes the cart or user fragment if it already
        // exists, which is why the cart tab needs no separate cart fetch below.
        refreshFragments(mCurrentIndex);

        // 当 mCurrentIndex 不等于2时获取购物车信息
        if (mCurrentIndex != 2)
            getCartDataFromServer();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stopping the queue ends its dispatcher threads when the screen goes away.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mFragments = new Fragment[6];
        mFragmentManager = getSupportFragmentManager();
        // After recreation the restored tab fragments are picked up by tag instead of added again.
        for (int i = 0; i < 4; i++) {
            mFragments[i] = mFragmentManager.findFragmentByTag("tab" + i);
        }

        mQueue = Volley.newRequestQueue(mActivity);

        // The store must be present; tab creation and the cart request both read mItemStore.id.
        mItemStore = (ItemStore) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        layTabs = new View[4];
        layTabs[0] = findViewById(R.id.lay_mall_home_tab_mall);
        layTabs[1] = findViewById(R.id.lay_mall_home_tab_category);
        layTabs[2] = findViewById(R.id.lay_mall_home_tab_cart);
        layTabs[3] = findViewById(R.id.lay_mall_home_tab_user);
        tvCartNumber = (BadgeView) findViewById(R.id.tv_mall_home_tab_cart_number_label);
    }

    private void bindData() {

    }

    private void initListener() {
        layTabs[0].setOnClickListener(this);
        layTabs[1].setOnClickListener(this);
        layTabs[2].setOnClickListener(this);
        layTabs[3].setOnClickListener(this);
    }

    private void getCartDataFromServer() {
        // Adds the store id to the shared base parameters so the server returns this store's cart.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItemStore.id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/cart/getStoreCartList", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase itemBase = ItemResponseBase.parse(result);
                    // Only a response whose cn is 0 is parsed; any other code, a parse exception
                    // or a network error leaves the badge unchanged.
                    if (itemBase.cn == 0) {
                        ItemCart.parseList(itemBase.data, mItemStore.id);
                        refreshCartCount();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    private void refreshFragments(int tabIndex) {
        mCurrentIndex = tabIndex;
        // Each case creates its fragment only when the slot is empty; for cart and user an
        // existing fragment is asked to reload instead.
        switch (mCurrentIndex) {
            case 0:
                if (mFragments[0] == null) {
                    mFragments[0] = FragmentMallHomeMain.getFragment(mItemStore);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[0], "tab0").commitAllowingStateLoss();
                }
                changeEffect(0);
                break;
            case 1:
                if (mFragments[1] == null) {
                    mFragments[1] = FragmentMallHomeCategory.getFragment(mItemStore.id);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[1], "tab1").commitAllowingStateLoss();
                }
                changeEffect(1);
                break;
            case 2:
                if (mFragments[2] == null) {
                    mFragments[2] = FragmentMallCart.getFragment(mItemStore.id);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[2], "tab2").commitAllowingStateLoss();
                } else {
                    ((FragmentMallCart) mFragments[2]).getDataFromServer();
                }
                changeEffect(2);
                break;
            case 3:
                if (mFragments[3] == null) {
                    mFragments[3] = FragmentMallHomeUser.getFragment(mItemStore);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[3], "tab3").commitAllowingStateLoss();
                } else {
                    ((FragmentMallHomeUser) mFragments[3]).getDataFromServer();
                }
                changeEffect(3);
                break;
        }
        showFragment();
    }

    private void showFragment() {
        // Every visible fragment is hidden, each in its own transaction, before the selected one
        // is shown, so at most one tab's content is visible.
        for (Fragment frag : mFragments) {
            if (frag != null && !frag.isHidden()) {
                mFragmentManager.beginTransaction().hide(frag).commitAllowingStateLoss();
            }
        }

        mFragmentManager.beginTransaction().show(mFragments[mCurrentIndex]).commitAllowingStateLoss();
        // Passes false for tabs 0 to 2 and true for tab 3.
        if (mCurrentIndex == 0 || mCurrentIndex == 1 || mCurrentIndex == 2) {
            StatusBarUtils.setStatusBarIconColor(mActivity, false);
        } else {
            StatusBarUtils.setStatusBarIconColor(mActivity, true);
        }
    }

    private void changeEffect(int tabIndex) {
        for (int i = 0; i < layTabs.length; i++) {
            if (i == tabIndex) {
                layTabs[i].setSelected(true);
            } else {
                layTabs[i].setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layTabs[0]) {
            refreshFragments(0);
        } else if (v == layTabs[1]) {
            refreshFragments(1);
        } else if (v == layTabs[2]) {
            refreshFragments(2);
        } else if (v == layTabs[3]) {
            refreshFragments(3);
        }
    }

    /**
     * Exposes this screen's queue so other code can send requests on it; the queue is stopped in
     * onDestroy.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Public so other code can update the badge after changing the cart; it reads the count for
     * this store from ItemCart.
     */
    public void refreshCartCount() {
        int count = ItemCart.getCartGoodsCount(mItemStore.id);
        tvCartNumber.setCount(count);
    }
}
