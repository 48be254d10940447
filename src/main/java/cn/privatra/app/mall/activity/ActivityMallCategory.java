/*
 * Shows the goods of one category in one store under a caller-given title by hosting
 * FragmentMallGoodsList in its container. The caller passes title, store id and category id as
 * extras; missing ids become 0 and a missing title hands null to setText.
 */
package cn.privatra.app.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.mall.fragment.FragmentMallGoodsList;
import cn.privatra.app.mall.view.MallTitleView;

/**
 * 分类页面
 */
public class ActivityMallCategory extends BaseActivity implements View.OnClickListener {
    private static final String INTENT_CATEGORY_ID = "categoryId";
    private static final String INTENT_STORE_ID = "storeId";
    private static final String INTENT_TITLE = "pageTitle";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
     */
    public static void redirectToActivity(Context context, String pageTitle, int storeId, int categoryId) {
        Intent intent = new Intent(context, ActivityMallCategory.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, pageTitle);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_CATEGORY_ID, categoryId);
        context.startActivity(intent);
    }

    private View layBack;
    private TextView tvTitle;

    private FragmentManager mManager;

    private String mTitle;
    private int mStoreId;
    private int mCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_category);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mManager = getSupportFragmentManager();
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
        mCategoryId = getIntent().getIntExtra(INTENT_CATEGORY_ID, 0);
    }

    private void initView() {
        MallTitleView layTitle = (MallTitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvTitle = layTitle.getTitleTextView();
    }

    private void initListener() {
        layBack.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText(mTitle);
        // Checking the container first avoids a second goods list when the activity is recreated
        // and the fragment manager has already restored one.
        if (mManager.findFragmentById(R.id.fl_mall_category) == null) {
            mManager.beginTransaction().add(R.id.fl_mall_category, FragmentMallGoodsList.getFragment(mStoreId, mCategoryId)).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View view) {
        // The back button is the only registered click target.
        if (view == layBack) {
            finish();
        }
    }

}
