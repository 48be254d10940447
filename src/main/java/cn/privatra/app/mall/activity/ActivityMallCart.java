/*
 * Hosts the shopping cart of one store by placing FragmentMallCart in a full-screen layout with a
 * white status bar. The fragment is added only on a fresh start, since after recreation the
 * fragment manager restores it and a second add would stack another copy.
 */
package cn.privatra.app.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.mall.fragment.FragmentMallCart;

/**
 * 商城模块 - 购物车页
 */
public class ActivityMallCart extends BaseActivity {

    private static final String INTENT_STORE_ID = "intent_store_id";

    /**
     * 打开购物车页
     */
    public static void redirectToActivity(Context context, int storeId) {
        Intent intent = new Intent(context, ActivityMallCart.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_STORE_ID, storeId);
        context.startActivity(intent);
    }

    private int mStoreId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setFullScreen(this);
        setContentView(R.layout.activity_mall_cart);
        ScreenUtils.setStatusBarColor(this, Color.WHITE);
        initVariable();
        if (savedInstanceState == null) {
            bindData();
        }
    }

    private void initVariable() {
        // Falls back to store id 0 when the extra is missing.
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
    }

    private void bindData() {
        // commitAllowingStateLoss lets the add go through even if state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.lay_mall_cart_main, FragmentMallCart.getFragment(mStoreId))
                .commitAllowingStateLoss();
    }

}
