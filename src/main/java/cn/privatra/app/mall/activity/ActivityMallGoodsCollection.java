/*
 * Hosts one store's goods-collection list inside a single container, with a back control that
 * finishes the screen. The store id arrives as an Intent extra, and initVariable reads it before
 * bindData passes it to the fragment factory.
 */
package cn.privatra.app.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.mall.fragment.FragmentMallGoodsList;
import cn.privatra.app.mall.view.MallTitleView;

public class ActivityMallGoodsCollection extends BaseActivity implements View.OnClickListener {
    private static final String INTENT_STORE_ID = "intent_store_id";

    private int mStoreId;

    private FragmentManager mManager;

    private View layBack;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-activity Context.
     */
    public static void redirectToActivity(Context from, int storeId) {
        Intent intent = new Intent(from, ActivityMallGoodsCollection.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_STORE_ID, storeId);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_goods_collection);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        // The support fragment manager is kept so bindData can look up and add the list fragment.
        mManager = getSupportFragmentManager();

        // A missing extra yields store id 0, which is still passed on to the fragment.
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
    }

    private void initView() {
        layBack = ((MallTitleView) findViewById(R.id.lay_title)).getBackButton();
    }

    private void initListener() {
        layBack.setOnClickListener(this);
    }

    private void bindData() {
        // Adds the fragment unless one was restored into the container. commitAllowingStateLoss
        // avoids an exception if state has already been saved, at the cost of possibly losing this commit.
        if (mManager.findFragmentById(R.id.fl_goods_collection) != null) {
            return;
        }
        mManager.beginTransaction()
                .add(R.id.fl_goods_collection,
                        FragmentMallGoodsList.getGoodsCollectionFragment(mStoreId))
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // The back control is the only view that registers this listener.
        if (v == layBack) {
            finish();
        }
    }
}
