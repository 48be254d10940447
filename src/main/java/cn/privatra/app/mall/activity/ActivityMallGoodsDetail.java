/*
 * Shows one goods item from a store and lets the user pick a variant, set a quantity, collect the
 * item, add it to the cart, buy it at once or share it. onCreate runs initVariable, initView,
 * initListener and bindData in that order, and bindData posts the goods request. A successful
 * response fills mItem and the share strings, then posts MSG_GET_DATA_SUCCESS so refreshView
 * builds or updates the two stacked fragments, the footer buttons and the attribute panel. mItem
 * also holds the UI state chosenAttribute and count, which the attribute tags, the steppers, the
 * count dialog and the buy and cart requests all read and write. Buying and adding to the cart
 * both need a chosen attribute; without one they open the attribute panel.
 */
package cn.privatra.app.mall.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.StatusBarUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.mall.fragment.FragmentMallGoodsDetail;
import cn.privatra.app.mall.fragment.FragmentMallGoodsDetailWeb;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemCheckout;
import cn.privatra.app.mall.model.ItemGoodsAttribute;
import cn.privatra.app.mall.model.ItemGoodsDetail;
import cn.privatra.app.mall.view.MallTitleView;
import cn.privatra.app.mall.view.TagMallGoodsDetailAttribute;
import cn.privatra.app.mall.widget.verticalslideview.DragLayout;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click wired with setOnClickListener(this), including the count dialog's buttons,
 * and watches the dialog's count field as its TextWatcher. It exposes the parsed goods and the
 * request queue through public getters.
 */
public class ActivityMallGoodsDetail extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Message codes for mHandler. Success runs refreshView, failure dismisses the wait dialog and
     * shows the network-error toast, and the third code shows the wait dialog.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_SHOW_DIALOG_WAIT = 1003;

    /**
     * Extra keys written by redirectToActivity and read back in initVariable.
     */
    private static final String INTENT_STORE_ID = "intent_store_id";
    private static final String INTENT_GOODS_ID = "intent_goods_id";

    /**
     * The Handler is built without a Looper argument, so it binds to the thread that constructs
     * the activity. The collect, buy and cart requests also send MSG_GET_DATA_FAIL, so they end in
     * the same network-error toast as the goods load.
     */
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    refreshView();
                    break;
                case MSG_GET_DATA_FAIL:
                    dialogWait.dismiss();
                    ToastUtils.show(R.string.toast_mall_network_error);
                    break;
                case MSG_SHOW_DIALOG_WAIT:
                    dialogWait.show();
                    break;
            }
        }
    };

    private Activity mActivity;
    private RequestQueue mQueue;

    /**
     * Null until the first goods response with cn 0 is parsed. Besides the server data it carries
     * chosenAttribute and count, which refreshAttribute reads and clamps.
     */
    private ItemGoodsDetail mItem;
    private int mStoreId;
    private int mGoodsId;

    private View tvTitle;
    private View layBack, layShare, layShop, layCart, btnAddToCart, btnOneClickBuy, btnSoldOut, layAttribute, layAttributeContent, layAttributeClose,
            layAdd, layReduce, btnUnavailable, layTitleBg, layAttributeBg;
    private DragLayout layGoods;
    private ImageView ivCollect, ivAttribute;
    private TextView tvAttributePrice, tvAttributeName, tvOneClickBuy;
    private FlowLayout flAttributes;
    private TextView tvCount;
    private BadgeView tvCartNumber;
    private ProgressBar pbWeb;

    /**
     * mIsShowingAttribute is set when an animation starts, not when it ends, so it changes before
     * the panel finishes moving. mIsAnimating makes showAttributeView and hideAttributeView return
     * at once while either animation runs.
     */
    private boolean mIsShowingAttribute;
    private boolean mIsAnimating;

    /**
     * Both fragments are created on the first refreshView. A null mFragmentDetail is how
     * refreshView tells a first load from a reload.
     */
    private FragmentMallGoodsDetail mFragmentDetail;
    private FragmentMallGoodsDetailWeb mFragmentWeb;

    private DialogShare dialogShare;
    private Dialog dialogWait;
    /**
     * Built lazily by showEditCountDialog. The dialog views below stay null until then, and
     * onClick tests etDialogCount before it touches any of them.
     */
    private Dialog dialogEdit;

    private ImageView ivDialogReduce, ivDialogAdd;
    private EditText etDialogCount;
    private View btnDialogCancel, btnDialogConfirm;

    /**
     * One listener instance is shared by every attribute tag. It finds each tag's attribute
     * through the view tag.
     */
    private View.OnClickListener mOnAttributeClick;

    /**
     * Read from the response's share object and passed unchanged to the share dialog. They are
     * null until a load succeeds.
     */
    private String mShareTitle;
    private String mShareContent;
    private String mShareImage;
    private String mShareUrl;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called with a context that is not an activity.
     */
    public static void redirectToActivity(Context context, int storeId, int goodsId) {
        Intent intent = new Intent(context, ActivityMallGoodsDetail.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_GOODS_ID, goodsId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setFullScreen(this);
        StatusBarUtils.setStatusBarIconColor(this, false);
        setContentView(R.layout.activity_mall_goods_detail);

        // Order matters: initView builds dialogs with mActivity from initVariable, initListener
        // needs the views from initView, and bindData starts the request last.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads, so requests still waiting in it are not processed
        // after the activity is gone.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;

        // One queue per activity instance. getRequestQueue hands it out and onDestroy stops it.
        mQueue = Volley.newRequestQueue(mActivity);

        mOnAttributeClick = new OnAttributeClickListener();

        // A missing extra reads as 0. Every request sends both ids unchanged.
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
        mGoodsId = getIntent().getIntExtra(INTENT_GOODS_ID, 0);
    }

    private void initView() {
        MallTitleView titleView = (MallTitleView) findViewById(R.id.lay_title);
        tvTitle = titleView.getTitleTextView();
        // The title text stays hidden until OnPageChangeListener reports a page other than 0.
        tvTitle.setVisibility(View.INVISIBLE);
        layBack = titleView.addImageButton(true, R.drawable.selector_mall_title_back, true);
        layShop = titleView.addImageButton(false, R.drawable.selector_mall_title_shop, true);
        layShare = titleView.addImageButton(false, R.drawable.selector_mall_title_share, true);

        pbWeb = (ProgressBar) findViewById(R.id.pb_mall_goods_detail_web);

        layTitleBg = findViewById(R.id.lay_mall_goods_detail_title_bg);
        layGoods = (DragLayout) findViewById(R.id.lay_mall_goods_detail);
        layCart = findViewById(R.id.lay_mall_goods_detail_cart);
        tvCartNumber = (BadgeView) findViewById(R.id.tv_mall_goods_detail_cart_number);
        ivCollect = (ImageView) findViewById(R.id.iv_mall_goods_detail_collect);
        btnOneClickBuy = findViewById(R.id.lay_mall_goods_detail_one_click_buy);
        tvOneClickBuy = (TextView) findViewById(R.id.tv_mall_goods_detail_one_click_buy);
        btnAddToCart = findViewById(R.id.lay_mall_goods_detail_add_to_cart);
        btnSoldOut = findViewById(R.id.lay_mall_goods_detail_sold_out);
        btnUnavailable = findViewById(R.id.lay_mall_goods_detail_unavailable);
        layAttributeBg = findViewById(R.id.lay_mall_goods_detail_attribute_bg);
        layAttribute = findViewById(R.id.lay_mall_goods_detail_attribute);
        layAttributeContent = findViewById(R.id.lay_mall_goods_detail_attribute_content);
        layAttributeClose = findViewById(R.id.iv_mall_goods_detail_attribute_close);
        ivAttribute = (ImageView) findViewById(R.id.iv_mall_goods_detail_attribute);
        tvAttributePrice = (TextView) findViewById(R.id.tv_mall_goods_detail_chosen_attribute_price);
        tvAttributeName = (TextView) findViewById(R.id.tv_mall_goods_detail_chosen_attribute_name);
        flAttributes = (FlowLayout) findViewById(R.id.fl_mall_goods_detail_attribute);
        layReduce = findViewById(R.id.iv_mall_goods_detail_reduce);
        tvCount = (TextView) findViewById(R.id.tv_mall_goods_detail_count);
        layAdd = findViewById(R.id.iv_mall_goods_detail_add);

        // The share dialog must exist before initListener attaches its listeners. dialogWait is
        // shown around each network call.
        dialogShare = DialogShare.build(mActivity);
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layShare.setOnClickListener(this);
        layShop.setOnClickListener(this);
        layCart.setOnClickListener(this);
        ivCollect.setOnClickListener(this);
        btnOneClickBuy.setOnClickListener(this);
        btnAddToCart.setOnClickListener(this);
        layAttributeBg.setOnClickListener(this);
        layAttributeClose.setOnClickListener(this);
        layAttribute.setOnClickListener(this);
        layReduce.setOnClickListener(this);
        layAdd.setOnClickListener(this);
        tvCount.setOnClickListener(this);

        dialogShare.setOnItemClickListener(new OnShareButtonClickListener())
                .setSharePlatformActionListener(new OnShareActionListener());
    }

    private void bindData() {
        getDataFromServer();
    }

    /**
     * Rebuilds the screen from mItem. On the first call it adds the two fragments and attaches the
     * page listener. On later calls it rebinds the existing detail fragment and reloads the web
     * URL. initAttribute must run before refreshAttribute, because it clears chosenAttribute,
     * which sends refreshAttribute down its not-chosen branch and resets count to 1.
     */
    private void refreshView() {
        ivCollect.setImageResource(mItem.isCollected ? R.drawable.ic_mall_goods_detail_collected : R.drawable.ic_mall_goods_detail_not_collected);

        if (mFragmentDetail == null) {
            mFragmentDetail = new FragmentMallGoodsDetail();
            mFragmentWeb = new FragmentMallGoodsDetailWeb();

            // The detail fragment goes into the top container of the DragLayout and the web
            // fragment into the bottom one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lay_mall_goods_detail_top, mFragmentDetail)
                    .add(R.id.lay_mall_goods_detail_bottom, mFragmentWeb)
                    .commit();

            // Set only in this first-load branch, so the listener is attached once.
            layGoods.setPageChangeListener(new OnPageChangeListener());
        } else {
            mFragmentDetail.bindData();
            mFragmentWeb.loadUrl(mItem.detailUrl);
        }
        refreshCartGoodsCount();
        refreshStatus();
        initAttribute();
        refreshAttribute();
    }

    /**
     * Shows one of three footer states, tested in this order. A status other than Normal shows
     * only the unavailable button and hides collect. Otherwise zero total stock shows sold out,
     * and any stock shows buy and add to cart. Example: two attributes with stock 0 and 0 give a
     * total of 0, so sold out shows even though the status is Normal.
     */
    private void refreshStatus() {
        if (mItem.status != ItemGoodsDetail.Status.Normal) {
            ivCollect.setVisibility(View.GONE);
            btnOneClickBuy.setVisibility(View.GONE);
            btnAddToCart.setVisibility(View.GONE);
            btnSoldOut.setVisibility(View.GONE);
            btnUnavailable.setVisibility(View.VISIBLE);
        } else if (getTotalStock() == 0) {
            ivCollect.setVisibility(View.VISIBLE);
            btnOneClickBuy.setVisibility(View.GONE);
            btnAddToCart.setVisibility(View.GONE);
            btnSoldOut.setVisibility(View.VISIBLE);
            btnUnavailable.setVisibility(View.GONE);
        } else {
            ivCollect.setVisibility(View.VISIBLE);
            btnOneClickBuy.setVisibility(View.VISIBLE);
            btnAddToCart.setVisibility(View.VISIBLE);
            btnSoldOut.setVisibility(View.GONE);
            btnUnavailable.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the stock of every attribute. An empty attribute list gives 0, which refreshStatus
     * treats as sold out.
     */
    private int getTotalStock() {
        int result = 0;
        for (ItemGoodsAttribute item : mItem.attributes) {
            result += item.stock;
        }
        return result;
    }

    /**
     * The badge reads the count stored locally for this store. addToCart overwrites that stored
     * value with the server's num.
     */
    private void refreshCartGoodsCount() {
        int number = ItemCart.getCartGoodsCount(mStoreId);
        tvCartNumber.setCount(number);
    }

    /**
     * Adds one tag per attribute in list order. Each tag stores its ItemGoodsAttribute as the view
     * tag and starts unchecked, and tags whose stock is not above 0 are disabled. Clearing
     * chosenAttribute first means every load or reload starts with no variant chosen.
     */
    private void initAttribute() {
        mItem.chosenAttribute = null;
        flAttributes.removeAllViews();

        ItemGoodsAttribute item;
        TagMallGoodsDetailAttribute view;
        for (int i = 0; i < mItem.attributes.size(); i++) {
            item = mItem.attributes.get(i);

            view = new TagMallGoodsDetailAttribute(mActivity);
            flAttributes.addView(view);
            view.initTag(item.name);
            view.setTag(item);
            view.setOnClickListener(mOnAttributeClick);
            view.setTagEnable(item.stock > 0);
            view.setChecked(false);
        }
    }

    /**
     * Syncs the panel image, the prices, the buy label and the quantity controls with
     * chosenAttribute and mItem.count, and also refreshes the detail fragment's attribute display.
     * With a choice it clamps count into 1..stock. onClick's steppers change count by one without
     * bounds and rely on this method to correct it.
     */
    private void refreshAttribute() {
        // Uses the first goods image as the panel thumbnail, with default_img as the fallback
        // drawable.
        ImageUtils.loadImage(mActivity, mItem.images.get(0), ivAttribute, R.drawable.default_img);
        mFragmentDetail.refreshAttribute();
        if (mItem.chosenAttribute == null) {
            tvOneClickBuy.setText(R.string.txt_mall_goods_detail_one_click_buy);
            tvAttributeName.setText(R.string.txt_mall_goods_detail_attribute_name_not_choose);
            // "#.##" keeps at most two decimals and drops trailing zeros: 12.0 shows as "12", 9.5
            // as "9.5", and 3.456 as "3.46".
            tvAttributePrice.setText(getString(R.string.txt_mall_goods_detail_attribute_price, new DecimalFormat("#.##").format(mItem.price)));
            layReduce.setEnabled(false);
            layAdd.setEnabled(false);
            // The assignment inside valueOf resets count to 1 and displays it in the same step.
            tvCount.setText(String.valueOf(mItem.count = 1));
        } else {
            // A price of exactly 0 switches the buy button to its free label.
            if (mItem.chosenAttribute.price == 0) {
                tvOneClickBuy.setText(R.string.txt_mall_goods_detail_one_click_buy_free);
            } else {
                tvOneClickBuy.setText(R.string.txt_mall_goods_detail_one_click_buy);
            }
            tvAttributeName.setText(mItem.chosenAttribute.name);
            tvAttributePrice.setText(getString(R.string.txt_mall_goods_detail_attribute_price, new DecimalFormat("#.##").format(mItem.chosenAttribute.price)));

            // The lower bound is checked first. Example with stock 5: count 6 from layAdd becomes
            // 5, and count 0 from layReduce becomes 1.
            if (mItem.count < 1) {
                mItem.count = 1;
            } else if (mItem.count > mItem.chosenAttribute.stock) {
                mItem.count = mItem.chosenAttribute.stock;
            }

            // A stepper is enabled only while one more step stays in range. With stock 5 and count
            // 5, add is disabled and reduce is enabled.
            layReduce.setEnabled(mItem.count > 1);
            layAdd.setEnabled(mItem.count < mItem.chosenAttribute.stock);

            tvCount.setText(String.valueOf(mItem.count));
        }
    }

    /**
     * Opens the panel over 350 ms. The dim background fades up to alpha 0.5. The panel's scaleY
     * reaches 1 at value 0.8, since 0.8 × 1.25 = 1. The content then fades in over the last fifth
     * through value × 5 − 4, which maps 0.8..1 to 0..1. Example: at value 0.9 the scale stays 1
     * and the content alpha is 0.5.
     */
    public void showAttributeView() {
        // Returning here keeps taps during a transition from starting a second animator on the
        // same views.
        if (mIsAnimating) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                layAttributeBg.setAlpha(0.5f * value);

                // Caps the scale at 1 once value × 1.25 passes 1, so the panel never overshoots
                // its full height.
                layAttribute.setScaleY(value * 1.25 >= 1 ? 1 : value * 1.25f);

                if (value * 1.25 >= 1) {
                    layAttributeContent.setAlpha(value * 5 - 4);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mIsAnimating = true;
                mIsShowingAttribute = true;

                layAttributeBg.setVisibility(View.VISIBLE);
                layAttributeBg.setAlpha(0);

                layAttribute.setVisibility(View.VISIBLE);
                layAttributeContent.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsAnimating = false;
            }
        });
        animator.start();
    }

    /**
     * Slides the panel down by its measured height plus 48 dp over 150 ms while the background
     * fades from 0.5 to 0 over 200 ms. Only the longer fade carries the listener, so when it ends
     * the slide is already done and the views can be hidden.
     */
    public void hideAttributeView() {
        if (mIsAnimating) {
            return;
        }

        ObjectAnimator animatorHide = ObjectAnimator.ofFloat(layAttribute, "translationY", 0, layAttribute.getMeasuredHeight() + ScreenUtils.dip2px(mActivity, 48));
        animatorHide.setDuration(150);
        animatorHide.setInterpolator(new AccelerateInterpolator());
        animatorHide.start();

        ValueAnimator animatorClose = ValueAnimator.ofFloat(1, 0).setDuration(200);
        animatorClose.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorClose.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                layAttributeBg.setAlpha(0.5f * value);
            }
        });
        animatorClose.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mIsAnimating = true;
                // Cleared at start, so the panel counts as closed while it is still moving out.
                mIsShowingAttribute = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsAnimating = false;
                layAttributeBg.setVisibility(View.GONE);
                layAttribute.setVisibility(View.GONE);
                // Resets the slide offset, because showAttributeView animates only scale and alpha
                // and would otherwise open the panel off screen.
                layAttribute.setTranslationY(0);
            }
        });
        animatorClose.start();
    }

    /**
     * Builds the dialog once and reuses it on later calls. The build sizes the root to 80% of the
     * screen width, sends its buttons to this activity's onClick and attaches this TextWatcher to
     * the field. Each show seeds the field with the clamped current count. A chosen attribute is
     * required, because refreshDialogStatus reads its stock, and onClick only calls this when one
     * exists.
     */
    private void showEditCountDialog() {
        if (dialogEdit == null) {
            dialogEdit = new Dialog(mActivity, R.style.CustomDialog);

            View view = View.inflate(mActivity, R.layout.dialog_mall_cart_edit_count, null);

            View lay = view.findViewById(R.id.lay_dialog);
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) lay.getLayoutParams();
            // Example: a 1080 px wide screen gives a dialog 864 px wide.
            layout.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
            lay.setLayoutParams(layout);

            ivDialogReduce = (ImageView) view.findViewById(R.id.iv_mall_cart_dialog_reduce);
            etDialogCount = (EditText) view.findViewById(R.id.et_mall_cart_dialog_count);
            ivDialogAdd = (ImageView) view.findViewById(R.id.iv_mall_cart_dialog_add);

            ivDialogReduce.setOnClickListener(this);
            etDialogCount.addTextChangedListener(this);
            ivDialogAdd.setOnClickListener(this);

            btnDialogCancel = view.findViewById(R.id.tv_dialog_cancel);
            btnDialogCancel.setOnClickListener(this);

            btnDialogConfirm = view.findViewById(R.id.tv_dialog_confirm);
            btnDialogConfirm.setOnClickListener(this);

            dialogEdit.setContentView(view);

            // On each show, asks for the soft keyboard on the count field and puts the cursor
            // after the last digit.
            dialogEdit.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etDialogCount, InputMethodManager.SHOW_IMPLICIT);

                    etDialogCount.setSelection(etDialogCount.length());
                }
            });
        }

        refreshDialogStatus(mItem.count);

        dialogEdit.show();
    }

    /**
     * Clamps count to 1..stock of the chosen attribute, enables each stepper only if one more step
     * stays in range, and writes the value into the field. Example: stock 3 and count 7 give a
     * field of "3", add disabled and reduce enabled. The rewrite fires the TextWatcher when it is
     * attached, but the clamped value is in range, so onTextChanged changes nothing.
     */
    private void refreshDialogStatus(int count) {
        if (count < 1) {
            count = 1;
        } else if (count > mItem.chosenAttribute.stock) {
            count = mItem.chosenAttribute.stock;
        }

        ivDialogReduce.setEnabled(count > 1);
        ivDialogAdd.setEnabled(count < mItem.chosenAttribute.stock);
        etDialogCount.setText(String.valueOf(count));
    }

    private void getDataFromServer() {
        // Posted to the handler, so the wait dialog appears when the message is processed.
        mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_WAIT);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("goodsId", String.valueOf(mGoodsId));
        // A cn of 0 parses the goods and share data and hands off to refreshView through the
        // handler. A non-zero cn shows the server's message and leaves mItem as it was. A JSON
        // error or a transport error both end in MSG_GET_DATA_FAIL.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/goods/getGoodsInfo", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    // cn 0 is the success code every request in this screen checks.
                    if (responseBase.cn == 0) {
                        mItem = ItemGoodsDetail.parseItem(responseBase.data.getJSONObject("goods"));

                        JSONObject jsonShare = JsonParserBase.getJSONObject(responseBase.data, "share");
                        mShareTitle = JsonParserBase.getString(jsonShare, "title");
                        mShareContent = JsonParserBase.getString(jsonShare, "content");
                        mShareImage = JsonParserBase.getString(jsonShare, "image");
                        mShareUrl = JsonParserBase.getString(jsonShare, "shareUrl");

                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * Picks the add or cancel endpoint from the current isCollected. The local flag flips only
     * after the server answers cn 0, and the toast and icon follow the new value. Example: with
     * isCollected false it calls addGoods, and on success shows the collect-success toast and the
     * collected icon.
     */
    private void switchCollect() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("goodsId", String.valueOf(mGoodsId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + (!mItem.isCollected ? "app/shop/favorite/addGoods" : "app/shop/favorite/cancelGoods"), params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        mItem.isCollected = !mItem.isCollected;
                        ToastUtils.show(mItem.isCollected ? R.string.toast_mall_goods_detail_collect_success : R.string.toast_mall_goods_detail_cancel_collect_success);
                        ivCollect.setImageResource(mItem.isCollected ? R.drawable.ic_mall_goods_detail_collected : R.drawable.ic_mall_goods_detail_not_collected);
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * Needs chosenAttribute. On success it wraps a single cart line that mirrors the chosen
     * attribute, price and displayed count into the parsed checkout item. It then goes to
     * checkout, or to address creation first when an address is needed and none is set. Any
     * exception during parsing, including a bad count string, ends in MSG_GET_DATA_FAIL.
     */
    private void oneClickBuy() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("goodsId", String.valueOf(mGoodsId));
        params.put("attributeId", String.valueOf(mItem.chosenAttribute.id));
        // goodsNum is read from tvCount, which refreshAttribute keeps equal to mItem.count.
        params.put("goodsNum", tvCount.getText().toString());
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/buy/stepOne", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        ItemCheckout item = ItemCheckout.parseItem(responseBase.data, mStoreId);
                        item.storeId = mStoreId;

                        List<ItemCart> goods = new ArrayList<>();
                        ItemCart cart = new ItemCart();
                        cart.goodsImage = mItem.images.get(0);
                        cart.goodsCount = Integer.parseInt(tvCount.getText().toString());
                        cart.goodsId = mGoodsId;
                        cart.attributeId = mItem.chosenAttribute.id;
                        cart.attributeName = mItem.chosenAttribute.name;
                        cart.goodsPrice = mItem.chosenAttribute.price;
                        cart.storeId = mStoreId;
                        cart.goodsName = mItem.name;
                        goods.add(cart);

                        item.goodsItems.addAll(goods);

                        // Example: withoutAddress false and addressId 0 leads to the address
                        // screen. withoutAddress true, or any non-zero addressId, leads straight
                        // to checkout.
                        if (item.withoutAddress || item.addressId != 0) {
                            ActivityMallCheckout.redirectToActivityOneClick(mActivity, item);
                        } else {
                            ActivityMallAddressDetail.redirectToActivityCreateForCheckoutFromOneClick(mActivity, item);
                        }
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * Sends the same parameters as oneClickBuy to the cart endpoint. On success it stores the
     * server's num as this store's cart count and redraws the badge from that stored value.
     */
    private void addToCart() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        params.put("goodsId", String.valueOf(mGoodsId));
        params.put("attributeId", String.valueOf(mItem.chosenAttribute.id));
        params.put("goodsNum", tvCount.getText().toString());
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/cart/add", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        ToastUtils.show(R.string.toast_mall_goods_detail_add_to_cart_success);
                        int count = JsonParserBase.getInt(responseBase.data, "num");
                        ItemCart.saveCartGoodsCount(mStoreId, count);
                        refreshCartGoodsCount();
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * Dispatches every click wired to this activity. Buy and add-to-cart first check for a chosen
     * attribute. With the panel closed they open it; with it open they redraw it and ask the user
     * to choose. The steppers only change mItem.count and leave clamping to refreshAttribute.
     */
    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layShare) {
            dialogShare.show();
        } else if (v == layShop) {
            if (mItem != null) {
                ActivityMallHome.redirectToActivity(mActivity, mItem.storeId, mItem.storeName, mItem.storePhone);
            }
        } else if (v == layCart) {
            ActivityMallCart.redirectToActivity(mActivity, mStoreId);
        } else if (v == ivCollect) {
            switchCollect();
        } else if (v == btnOneClickBuy) {
            if (mItem.chosenAttribute == null) {
                if (mIsShowingAttribute) {
                    refreshAttribute();
                    ToastUtils.show(R.string.toast_mall_goods_detail_choose_attribute);
                } else {
                    showAttributeView();
                }
            } else {
                oneClickBuy();
            }
        } else if (v == btnAddToCart) {
            if (mItem.chosenAttribute == null) {
                if (mIsShowingAttribute) {
                    refreshAttribute();
                    ToastUtils.show(R.string.toast_mall_goods_detail_choose_attribute);
                } else {
                    showAttributeView();
                }
            } else {
                addToCart();
            }
        } else if (v == layAttributeClose || v == layAttributeBg) {
            hideAttributeView();
        } else if (v == layReduce) {
            // There is no bound check here. refreshAttribute raises a count of 0 back to 1.
            mItem.count--;
            refreshAttribute();
        } else if (v == tvCount) {
            // The dialog needs a chosen attribute's stock, so without one the user only gets the
            // choose-attribute toast.
            if (mItem.chosenAttribute != null) {
                showEditCountDialog();
            } else {
                ToastUtils.show(R.string.toast_mall_goods_detail_choose_attribute);
            }
        } else if (v == layAdd) {
            mItem.count++;
            refreshAttribute();
        }

        // Runs after the chain above for every click once the dialog exists, and acts only when v
        // is one of the dialog's views. An empty field reads as 0.
        if (etDialogCount != null) {
            String value = etDialogCount.getText().toString();
            int count = Integer.parseInt(value.isEmpty() ? "0" : value);

            if (v == ivDialogReduce) {
                // Passes the stepped value for clamping. Example: a field of "1" gives 0, which is
                // clamped back to 1. The cursor is then moved past the rewritten text.
                refreshDialogStatus(--count);
                etDialogCount.setSelection(etDialogCount.length());
            } else if (v == ivDialogAdd) {
                refreshDialogStatus(++count);
                etDialogCount.setSelection(etDialogCount.length());
            } else if (v == btnDialogCancel) {
                dialogEdit.dismiss();
            } else if (v == btnDialogConfirm) {
                // Clamps and rewrites the field first, then reads the field back into mItem.count,
                // so an out-of-range entry is stored as its clamped value. Example: stock 4 and a
                // field of "9" store count 4. An empty field stores 1.
                refreshDialogStatus(count);
                mItem.count = Integer.parseInt(etDialogCount.getText().toString());
                refreshAttribute();
                dialogEdit.dismiss();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Empty text is ignored so the user can clear the field and retype. A value above stock or
     * below 1 shows a toast and is clamped. The watcher is detached around the rewrite so setText
     * does not call back into this method, and reattached after the cursor moves to the end.
     * mItem.count itself changes only on confirm. Example: stock 10 and typing "12" gives the
     * over-limit toast and a field of "10".
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(etDialogCount.getText().toString())) {
            return;
        }
        int value = Integer.parseInt(etDialogCount.getText().toString());

        boolean isInvalid = false;
        if (value > mItem.chosenAttribute.stock) {
            isInvalid = true;
            ToastUtils.show(R.string.toast_mall_cart_item_count_over_limit);
        } else if (value < 1) {
            isInvalid = true;
            ToastUtils.show(R.string.toast_mall_cart_item_count_invalid);
        }

        if (isInvalid) {
            etDialogCount.removeTextChangedListener(this);
            refreshDialogStatus(value);
            refreshAttribute();
            etDialogCount.setSelection(etDialogCount.getText().length());
            etDialogCount.addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Back closes an open attribute panel before it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mIsShowingAttribute) {
            hideAttributeView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns null until the first goods response with cn 0 is parsed.
     */
    public ItemGoodsDetail getGoodsDetail() {
        return mItem;
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Single-choice toggle. Tapping the checked tag unchecks it and clears chosenAttribute.
     * Tapping another tag unchecks all tags, checks that one and makes its attribute the choice.
     * In both cases refreshAttribute then clamps count against the new stock.
     */
    class OnAttributeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ItemGoodsAttribute item = (ItemGoodsAttribute) v.getTag();
            TagMallGoodsDetailAttribute view = (TagMallGoodsDetailAttribute) v;

            if (view.isChecked()) {
                view.setChecked(false);
                mItem.chosenAttribute = null;
            } else {
                for (int i = 0; i < flAttributes.getChildCount(); i++) {
                    TagMallGoodsDetailAttribute attribute = (TagMallGoodsDetailAttribute) flAttributes.getChildAt(i);
                    attribute.setChecked(false);
                }

                view.setChecked(true);
                mItem.chosenAttribute = item;
            }
            refreshAttribute();
        }
    }

    /**
     * Page 0 makes the title bar transparent, hides the title and the web progress bar, and passes
     * an empty URL to the web fragment. Any other page shows the white title bar and title and
     * loads detailUrl. The detail web page is therefore loaded each time the user reaches the
     * lower page.
     */
    class OnPageChangeListener implements DragLayout.PageChangeNotifier {
        @Override
        public void changePage(int page) {
            if (page == 0) {
                layTitleBg.setBackgroundColor(Color.TRANSPARENT);
                tvTitle.setVisibility(View.INVISIBLE);
                mFragmentDetail.showPullText(true);
                mFragmentWeb.showPullText(false);
                mFragmentWeb.loadUrl("");
                setWebProgressBarStatus(false, 0);
            } else {
                layTitleBg.setBackgroundColor(Color.WHITE);
                tvTitle.setVisibility(View.VISIBLE);
                mFragmentDetail.showPullText(false);
                mFragmentWeb.showPullText(true);
                mFragmentWeb.loadUrl(mItem.detailUrl);
            }
        }
    }

    //================================================================Share

    private class OnShareButtonClickListener extends DialogShare.OnShareItemClickListener {

        /**
         * Each share target passes the stored share strings, closes the picker and shows the wait
         * dialog, which OnShareActionListener dismisses. The third target takes no title.
         */
        @Override
        public void onWechatClick() {
            dialogShare.shareToWechat(mShareTitle, mShareContent, mShareUrl, mShareImage);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.shareToWechatMoments(mShareTitle, mShareContent, mShareUrl, mShareImage);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onWeiboClick() {
            dialogShare.shareToWeibo(mShareContent, mShareUrl, mShareImage);
            dialogShare.dismiss();
            dialogWait.show();
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }

    private class OnShareActionListener implements PlatformActionListener {
        /**
         * Whether the share completes, fails or is cancelled, the wait dialog opened by the share
         * button is dismissed.
         */
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            dialogWait.dismiss();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            dialogWait.dismiss();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            dialogWait.dismiss();
        }
    }

    //================================================================Web

    public void setWebProgressBarStatus(boolean isVisible, int progress) {
        // Progress is set only while the bar is shown. Hiding it keeps the last value, and
        // OnPageChangeListener hides it when the user returns to page 0.
        if (isVisible) {
            pbWeb.setVisibility(View.VISIBLE);
            pbWeb.setProgress(progress);
        } else {
            pbWeb.setVisibility(View.GONE);
        }
    }
}
