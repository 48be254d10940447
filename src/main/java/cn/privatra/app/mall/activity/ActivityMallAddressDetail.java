/*
 * Runs a screen for creating or editing one shipping address. The static launch helpers put a Type
 * and, for edit or checkout, a serialized item into the intent, and onCreate reads them before it
 * builds the views, wires the clicks and fills the fields. Tapping the area field opens a chooser
 * activity whose result fills province, city and area on the shared mItemAddress. Save checks the
 * four text fields, then posts the form through Volley. After a successful save in
 * CreateForCheckout mode, the server's returned address is copied into the checkout item and the
 * matching checkout screen is opened before this one finishes.
 */
package cn.privatra.app.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.mall.model.ItemAddress;
import cn.privatra.app.mall.model.ItemAddressArea;
import cn.privatra.app.mall.model.ItemCheckout;
import cn.privatra.app.mall.view.MallTitleView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallAddressDetail extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys shared by the launch helpers and initVariable.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_ITEM = "intent_item";
    /**
     * Tags the chooser launch so onActivityResult can tell its result apart.
     */
    private final int REQUEST_CODE_CHOOSE_ADDRESS = 1001;
    /**
     * The mode picks which extras are read, the title, whether addressId is sent, and whether a
     * checkout screen opens after saving.
     */
    enum Type {
        Create,
        CreateForCheckout,
        Edit
    }
    private View layBack;
    private View laySave;
    private TextView tvTitle;
    private EditText etName;
    private EditText etNumber;
    private EditText etArea;
    private EditText etDetail;
    private View laySetDefault;
    private ImageView ivDefault;

    private RequestQueue mQueue;
    private Activity mActivity;
    private Type mType;
    private Dialog dialogWait;
    /**
     * Address being built or edited; the chooser result fills its region parts and laySetDefault
     * toggles its isDefault flag.
     */
    private ItemAddress mItemAddress;
    /**
     * Set only in CreateForCheckout mode and filled from the saved address before it is passed on.
     */
    private ItemCheckout mItemCheckout;



    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not an Activity.
     */
    public static void redirectToActivityCreate(Context context) {
        Intent intent = new Intent(context, ActivityMallAddressDetail.class);
        intent.putExtra(INTENT_TYPE, Type.Create);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivityEdit(Context context, ItemAddress item) {
        Intent intent = new Intent(context, ActivityMallAddressDetail.class);
        intent.putExtra(INTENT_TYPE, Type.Edit);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets item.type on the caller's object before it is serialized, so Cart travels in the extra
     * and later selects redirectToActivityCart after the save.
     */
    public static void redirectToActivityCreateForCheckoutFromCart(Context context, ItemCheckout item) {
        Intent intent = new Intent(context, ActivityMallAddressDetail.class);
        intent.putExtra(INTENT_TYPE, Type.CreateForCheckout);
        item.type = ActivityMallCheckout.Type.Cart;
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivityCreateForCheckoutFromOneClick(Context context, ItemCheckout item) {
        Intent intent = new Intent(context, ActivityMallAddressDetail.class);
        intent.putExtra(INTENT_TYPE, Type.CreateForCheckout);
        item.type = ActivityMallCheckout.Type.OneClickBuy;
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying this request code applies; a cancelled chooser leaves the
        // earlier area selection in place.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHOOSE_ADDRESS) {
                mItemAddress.province = (ItemAddressArea) data.getSerializableExtra("intent_province");
                mItemAddress.city = (ItemAddressArea) data.getSerializableExtra("intent_city");
                mItemAddress.area = (ItemAddressArea) data.getSerializableExtra("intent_area");
                // %s uses each area object's string form, joined by single spaces to match the
                // text that bindData shows.
                etArea.setText(String.format("%s %s %s", mItemAddress.province, mItemAddress.city, mItemAddress.area));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_address_detail);
        // Order matters: initVariable sets mActivity and mType, which initView and bindData use,
        // and initView finds the views that initListener needs.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so queued requests are not processed once the screen is
        // gone.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // Any other value, including a missing extra, matches no branch and leaves both items
        // null.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        if (mType == Type.Edit) {
            mItemAddress = (ItemAddress) getIntent().getSerializableExtra(INTENT_ITEM);
        } else if (mType == Type.CreateForCheckout) {
            mItemCheckout = (ItemCheckout) getIntent().getSerializableExtra(INTENT_ITEM);
            mItemAddress = new ItemAddress();
        } else if (mType == Type.Create) {
            mItemAddress = new ItemAddress();
        }
    }

    private void initView() {
        MallTitleView view = (MallTitleView) findViewById(R.id.lay_title);
        layBack = view.getBackButton();
        tvTitle = view.getTitleTextView();
        laySave = view.addTextButton(false, getString(R.string.txt_mall_address_detail_title_save), mActivity.getResources().getColor(R.color.mall_base_red));
        etName = (EditText) findViewById(R.id.et_mall_address_detail_name);
        etNumber = (EditText) findViewById(R.id.et_mall_address_detail_number);
        etArea = (EditText) findViewById(R.id.et_mall_address_detail_area);
        etDetail = (EditText) findViewById(R.id.et_mall_address_detail_address);
        laySetDefault = findViewById(R.id.lay_mall_address_detail_set_default);
        ivDefault = (ImageView) findViewById(R.id.iv_mall_address_detail_set_default);
        // One dialog is created here and then shown and dismissed around each save request.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        laySave.setOnClickListener(this);
        etArea.setOnClickListener(this);
        laySetDefault.setOnClickListener(this);
    }

    private void bindData() {
        // Create modes keep the fields empty, so etArea stays empty until the chooser returns.
        if (mType == Type.Create || mType == Type.CreateForCheckout) {
            tvTitle.setText(R.string.txt_mall_address_detail_title_create);
        } else if (mType == Type.Edit) {
            tvTitle.setText(R.string.txt_mall_address_detail_title_edit);
            etName.setText(mItemAddress.name);
            etNumber.setText(mItemAddress.phone);
            etArea.setText(String.format("%s %s %s", mItemAddress.province, mItemAddress.city, mItemAddress.area));
            etDetail.setText(mItemAddress.detail);
            // Same icon mapping as the toggle in onClick.
            ivDefault.setImageResource(mItemAddress.isDefault ? R.drawable.ic_mall_cart_item_checked : R.drawable.ic_mall_cart_item_not_checked);
        }
    }

    private void saveAddressToServer() {
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Only Edit sends addressId; the create modes omit it.
        if (mType == Type.Edit) params.put("addressId", "" + mItemAddress.id);
        // The region ids come from the ItemAddressArea objects on mItemAddress, not from the
        // etArea text.
        params.put("proviceId", "" + mItemAddress.province.id);
        params.put("cityId", "" + mItemAddress.city.id);
        params.put("countyId", "" + mItemAddress.area.id);
        params.put("detail", "" + etDetail.getText().toString());
        params.put("userName", "" + etName.getText().toString());
        params.put("phone", "" + etNumber.getText().toString());
        // The boolean flag is sent as "1" or "0".
        params.put("isDefault", mItemAddress.isDefault ? "1" : "0");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/shop/address/addEdit", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase parse = ItemResponseBase.parse(response);
                    // A cn of 0 counts as success; any other value shows the server's message and
                    // keeps the screen open for another try.
                    if (parse.cn == 0) {
                        if (mType == Type.CreateForCheckout) {
                            // Replaces the local address with the one the server returns, so the
                            // checkout item gets the server's id. The address string becomes, for
                            // example, "P C A 12 Road" from parts P, C, A and detail "12 Road".
                            mItemAddress = ItemAddress.parseItem(parse.data.getJSONObject("address"));
                            mItemCheckout.userName = mItemAddress.name;
                            mItemCheckout.userPhone = mItemAddress.phone;
                            mItemCheckout.address = mItemAddress.province + " "
                                    + mItemAddress.city + " "
                                    + mItemAddress.area + " "
                                    + mItemAddress.detail;
                            mItemCheckout.addressId = mItemAddress.id;
                            mItemCheckout.isDefault = mItemAddress.isDefault;

                            // type was set by whichever launch helper opened this screen; anything
                            // other than Cart goes to the one-click screen.
                            if (mItemCheckout.type == ActivityMallCheckout.Type.Cart) {
                                ActivityMallCheckout.redirectToActivityCart(mActivity, mItemCheckout);
                            } else {
                                ActivityMallCheckout.redirectToActivityOneClick(mActivity, mItemCheckout);
                            }
                        }
                        ToastUtils.show(R.string.toast_mall_address_detail_save_success);
                        // Finishes in every success mode, after the checkout screen has been
                        // started when in checkout mode.
                        finish();
                    } else {
                        ToastUtils.show(parse.message);
                    }
                } catch (JSONException e) {
                    // A malformed response is reported as a failed save; the dialog was already
                    // dismissed above.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_address_detail_save_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A network error also dismisses the dialog first, so the user can retry.
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_address_detail_save_fail);
            }
        });
    }

    /**
     * Checks name, number, area and detail in that order; the first empty one shows its own toast
     * and stops the save. Only emptiness is tested, so a value of only spaces passes.
     */
    private boolean checkTheFormat() {
        if (etName.getText().toString().isEmpty()) {
            ToastUtils.show(R.string.toast_mall_address_detail_empty_name);
            return false;
        }
        if (etNumber.getText().toString().isEmpty()) {
            ToastUtils.show(R.string.toast_mall_address_detail_empty_number);
            return false;
        }
        if (etArea.getText().toString().isEmpty()) {
            ToastUtils.show(R.string.toast_mall_address_detail_empty_area);
            return false;
        }
        if (etDetail.getText().toString().isEmpty()) {
            ToastUtils.show(R.string.toast_mall_address_detail_empty_detail);
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Compares by identity against the views stored in initView.
        if (v == layBack) {
            finish();

        } else if (v == laySave) {
            if (checkTheFormat()) {
                saveAddressToServer();
            }

        } else if (v == etArea) {
            // The chosen province, city and area come back through onActivityResult with this
            // request code.
            ActivityMallAddressChoose.redirectToActivityProvince(mActivity, REQUEST_CODE_CHOOSE_ADDRESS);

        } else if (v == laySetDefault) {
            // The toggle only changes local state; the server sees it on the next save.
            mItemAddress.isDefault = !mItemAddress.isDefault;
            ivDefault.setImageResource(mItemAddress.isDefault ? R.drawable.ic_mall_cart_item_checked : R.drawable.ic_mall_cart_item_not_checked);
        }
    }

}
