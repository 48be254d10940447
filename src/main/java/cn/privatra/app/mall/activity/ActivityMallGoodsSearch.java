/*
 * Provides a store-scoped goods search screen. A text field sits above one goods-list fragment
 * placed in fl_goods_search. Every edit that leaves non-empty text is passed to the fragment's
 * startGoodsSearch. Clearing the text, whether by the cancel button or by typing, starts no
 * search, so the fragment keeps its last list.
 */
package cn.privatra.app.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.mall.fragment.FragmentMallGoodsList;
import cn.privatra.app.mall.view.MallTitleView;

public class ActivityMallGoodsSearch extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static final String INTENT_STORE_ID = "storeId";

    private int mStoreId;

    private FragmentManager mFragmentManager;
    private FragmentMallGoodsList fragmentMallGoodsList;

    private View layBack;
    private EditText etGoodsSearch;
    private View ivCancel;

    /**
     * 界面跳转
     *
     * @param context
     * @param storeId
     */
    public static void redirectToActivity(Context context, int storeId) {
        Intent intent = new Intent(context, ActivityMallGoodsSearch.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_STORE_ID, storeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_goods_search);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        // A missing store id falls back to 0, which is passed on to the fragment.
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
        mFragmentManager = getSupportFragmentManager();

    }

    private void initView() {
        MallTitleView layTitle = (MallTitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();

        etGoodsSearch = (EditText) findViewById(R.id.et_goods_search);
        ivCancel = findViewById(R.id.ly_goods_search_cancel);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        etGoodsSearch.addTextChangedListener(this);
        ivCancel.setOnClickListener(this);
    }

    private void bindData() {
        // After the activity is recreated the fragment manager restores the old fragment, so it is
        // looked up first and a new one is added only when none is found, avoiding two overlapping
        // lists.
        fragmentMallGoodsList = (FragmentMallGoodsList) mFragmentManager.findFragmentById(R.id.fl_goods_search);
        if (fragmentMallGoodsList == null) {
            fragmentMallGoodsList = FragmentMallGoodsList.getFragment(mStoreId);
            mFragmentManager.beginTransaction().add(R.id.fl_goods_search, fragmentMallGoodsList).commitAllowingStateLoss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reads the whole field rather than the Editable delta, so each keystroke searches with
        // the complete current text.
        String strContent = etGoodsSearch.getText().toString();
        if (!TextUtils.isEmpty(strContent)) {
            fragmentMallGoodsList.startGoodsSearch(strContent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == ivCancel) {
            // Setting empty text fires afterTextChanged, which ignores empty input.
            etGoodsSearch.setText("");
        }
    }
}
