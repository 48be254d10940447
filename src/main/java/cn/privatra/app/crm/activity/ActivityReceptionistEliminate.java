/*
 * Confirms a front-desk consumption against one member card. It collects the amount to consume, an
 * optional receptionist, membership staff and coach, and a remark, then posts them to the server.
 * All form state lives in one ItemReceptionistEliminate, mItem. That item is either built fresh
 * from a card and user or restored whole from an intent when another page sends the user back.
 * Staff picks come back through onActivityResult and typed amounts through afterTextChanged. A
 * confirm click passes through checkData to sendDataToServer, whose response opens the result page
 * and closes this one.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.adapter.AdapterMemberCardList;
import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemMemberUser;
import cn.privatra.app.crm.model.ItemReceptionistEliminate;
import cn.privatra.app.crm.model.ItemReceptionistEliminateStaff;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * 前台消单 - 消单信息确认
 */
public class ActivityReceptionistEliminate extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * INTENT_ITEM carries the whole form item when this page is opened, and it is also the key
     * under which the staff chooser returns its pick.
     */
    private static final String INTENT_ITEM_CARD = "intent_item_card";
    private static final String INTENT_ITEM_USER = "intent_item_user";
    private static final String INTENT_ITEM = "intent_item";
    /**
     * One request code serves all three staff pickers; onActivityResult tells them apart by the
     * returned staff's type, not by the code.
     */
    private static final int REQUEST_CODE_CHOOSE_STAFF = 33;

    /**
     * Kept so the anonymous response listener can start the result page and be used as a Context.
     */
    private Activity mActivity;
    /**
     * Created in initVariable and stopped in onDestroy, so it lives exactly as long as the screen.
     */
    private RequestQueue mQueue;
    private Dialog dialogWait;
    /**
     * Single holder of the form's card, user, amount, staff and remark; every handler reads and
     * writes it rather than the views.
     */
    private ItemReceptionistEliminate mItem;

    private View ivBack;
    /**
     * Reuses the card-list adapter's row holder so the card header here looks like a row in the
     * card list.
     */
    private AdapterMemberCardList.Holder mCardHolder;
    private View layChooseReceptionist;
    private TextView tvChooseReceptionist;
    private View layChooseMembership;
    private TextView tvChooseMembership;
    private View layChooseCoach;
    private TextView tvChooseCoach;
    /**
     * etAmount and the reduce/add buttons are bound in initView to whichever card-type layout is
     * shown; prepaid cards have no buttons, so those two stay null.
     */
    private EditText etAmount;
    private View ivAmountReduce;
    private View ivAmountAdd;
    private EditText etRemark;
    private View tvConfirm;

    /**
     * 消耗入口
     *
     * @param context
     * @param selectedCard
     * @param user
     */
    public static void redirectToActivity(Context context, ItemMemberCard selectedCard, ItemMemberUser user) {
        Intent intent = new Intent(context, ActivityReceptionistEliminate.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this page from any Context, not only from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Card and user travel as Serializable extras; initVariable reads them only when no
        // INTENT_ITEM extra is present.
        intent.putExtra(INTENT_ITEM_CARD, selectedCard);
        intent.putExtra(INTENT_ITEM_USER, user);
        context.startActivity(intent);
    }

    /**
     * 其它页返回本页，要带出用户之前的选择
     *
     * @param context
     * @param itemReceptionistEliminate
     */
    public static void redirectToActivity(Context context, ItemReceptionistEliminate itemReceptionistEliminate) {
        Intent intent = new Intent(context, ActivityReceptionistEliminate.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passing the whole item makes initVariable skip the card/user path and restore the
        // amount, staff and remark as they were.
        intent.putExtra(INTENT_ITEM, itemReceptionistEliminate);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled picker leaves both the form and the item unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHOOSE_STAFF) {
                ItemReceptionistEliminateStaff itemStaff = (ItemReceptionistEliminateStaff) data.getSerializableExtra(INTENT_ITEM);
                // Starts on the receptionist field so tvToChange is non-null even if the type
                // matches none of the three branches.
                TextView tvToChange = tvChooseReceptionist;
                if (itemStaff.type == ItemReceptionistEliminateStaff.StaffType.Receptionist) {
                    tvToChange = tvChooseReceptionist;
                    mItem.receptionist = itemStaff;
                } else if (itemStaff.type == ItemReceptionistEliminateStaff.StaffType.Membership) {
                    tvToChange = tvChooseMembership;
                    mItem.membership = itemStaff;
                } else if (itemStaff.type == ItemReceptionistEliminateStaff.StaffType.Coach) {
                    tvToChange = tvChooseCoach;
                    mItem.coach = itemStaff;
                }

                // Id 0 marks "no staff chosen": the field falls back to the grey hint, matching
                // what bindData leaves when an id is 0.
                if (itemStaff.id == 0) {
                    tvToChange.setText(R.string.hint_receptionist_eliminate_detail_choose_staff);
                    tvToChange.setTextColor(Color.parseColor("#d1d1d1"));
                } else {
                    tvToChange.setText(itemStaff.name);
                    tvToChange.setTextColor(Color.parseColor("#505050"));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receptionist_eliminate_detail);

        // Order matters: initView reads mItem.card.type set here, initListener needs the views
        // from initView, and bindData fills those views with the listener already attached.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so queued requests are no longer processed once the screen
        // is gone.
        mQueue.stop();
        super.onDestroy();
    }


    /*********************** 初始化 ***********************/

    /**
     * 初始化变量
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // A restored item takes priority over the separate card and user extras.
        if (getIntent().getSerializableExtra(INTENT_ITEM) != null) {
            mItem = (ItemReceptionistEliminate) getIntent().getSerializableExtra(INTENT_ITEM);
        } else {
            mItem = new ItemReceptionistEliminate();
            mItem.card = (ItemMemberCard) getIntent().getSerializableExtra(INTENT_ITEM_CARD);
            mItem.user = (ItemMemberUser) getIntent().getSerializableExtra(INTENT_ITEM_USER);
        }

    }

    /**
     * 初始化视图
     */
    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        ivBack = titleView.getBackButton();

        View layCard = findViewById(R.id.lay_receptionist_eliminate_detail_card);
        mCardHolder = new AdapterMemberCardList.Holder(layCard);
        layChooseReceptionist = findViewById(R.id.lay_receptionist_eliminate_detail_receptionist);
        tvChooseReceptionist = (TextView) findViewById(R.id.tv_receptionist_eliminate_detail_receptionist);
        layChooseMembership = findViewById(R.id.lay_receptionist_eliminate_detail_membership);
        tvChooseMembership = (TextView) findViewById(R.id.tv_receptionist_eliminate_detail_membership);
        layChooseCoach = findViewById(R.id.lay_receptionist_eliminate_detail_coach);
        tvChooseCoach = (TextView) findViewById(R.id.tv_receptionist_eliminate_detail_coach);
        etRemark = (EditText) findViewById(R.id.et_receptionist_eliminate_detail_remark);
        tvConfirm = findViewById(R.id.tv_receptionist_eliminate_detail_confirm);

        // Times and coach cards count whole sessions with +/- buttons and a coach picker; prepaid
        // cards take a typed value and show all three staff pickers.
        if (mItem.card.type == ItemMemberCard.Type.TimesCard) {
            titleView.setTitle(R.string.txt_receptionist_eliminate_detail_title_times_card);
            findViewById(R.id.lay_receptionist_eliminate_detail_amount_times_card).setVisibility(View.VISIBLE);
            etAmount = (EditText) findViewById(R.id.et_receptionist_eliminate_detail_amount_times_card);
            ivAmountReduce = findViewById(R.id.iv_receptionist_eliminate_detail_amount_times_card_reduce);
            ivAmountAdd = findViewById(R.id.iv_receptionist_eliminate_detail_amount_times_card_add);

            layChooseCoach.setVisibility(View.VISIBLE);

            // A fresh item has amount 0, so a counted card starts at 1; a restored item keeps
            // whatever amount it had.
            if (mItem.amount == 0) {
                mItem.amount = 1;
            }
        } else if (mItem.card.type == ItemMemberCard.Type.CoachCard) {
            titleView.setTitle(R.string.txt_receptionist_eliminate_detail_title_coach_card);
            findViewById(R.id.lay_receptionist_eliminate_detail_amount_coach_card).setVisibility(View.VISIBLE);
            etAmount = (EditText) findViewById(R.id.et_receptionist_eliminate_detail_amount_coach_card);
            ivAmountReduce = findViewById(R.id.iv_receptionist_eliminate_detail_amount_coach_card_reduce);
            ivAmountAdd = findViewById(R.id.iv_receptionist_eliminate_detail_amount_coach_card_add);

            layChooseCoach.setVisibility(View.VISIBLE);
            if (mItem.amount == 0) {
                mItem.amount = 1;
            }
        } else if (mItem.card.type == ItemMemberCard.Type.PrepaidCard) {
            titleView.setTitle(R.string.txt_receptionist_eliminate_detail_title_prepaid_card);
            findViewById(R.id.lay_receptionist_eliminate_detail_amount_prepaid_card).setVisibility(View.VISIBLE);
            // Prepaid layout has no reduce/add views, so ivAmountReduce and ivAmountAdd stay null
            // here.
            etAmount = (EditText) findViewById(R.id.et_receptionist_eliminate_detail_amount_prepaid_card);

            layChooseReceptionist.setVisibility(View.VISIBLE);
            layChooseMembership.setVisibility(View.VISIBLE);
            layChooseCoach.setVisibility(View.VISIBLE);
        }

        // One wait dialog is created up front and reused for every submit.
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    /**
     * 初始化事件监听
     */
    private void initListener() {
        ivBack.setOnClickListener(this);
        mCardHolder.tvButton.setOnClickListener(this);
        etAmount.addTextChangedListener(this);
        // Null for prepaid cards, whose amount is only typed.
        if (ivAmountReduce != null) {
            ivAmountReduce.setOnClickListener(this);
            ivAmountAdd.setOnClickListener(this);
        }
        layChooseReceptionist.setOnClickListener(this);
        layChooseMembership.setOnClickListener(this);
        layChooseCoach.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        if (mItem.receptionist.id != 0) {
            tvChooseReceptionist.setText(mItem.receptionist.name);
            tvChooseReceptionist.setTextColor(Color.parseColor("#505050"));
        }
        if (mItem.membership.id != 0) {
            tvChooseMembership.setText(mItem.membership.name);
            tvChooseMembership.setTextColor(Color.parseColor("#505050"));
        }
        if (mItem.coach.id != 0) {
            tvChooseCoach.setText(mItem.coach.name);
            tvChooseCoach.setTextColor(Color.parseColor("#505050"));
        } else {
            // When no coach has been chosen yet on a coach card, the user's own coach is
            // preselected and written into mItem.coach so it is submitted too.
            if (mItem.card.type == ItemMemberCard.Type.CoachCard && mItem.user.coachId != 0) {
                mItem.coach.id = mItem.user.coachId;
                mItem.coach.name = mItem.user.coachName;
                tvChooseCoach.setText(mItem.coach.name);
                tvChooseCoach.setTextColor(Color.parseColor("#505050"));
            }
        }

        // Setting the text fires afterTextChanged, which parses it back into mItem.amount, e.g. 1
        // → "1" → 1.0; a prepaid fresh item at 0 leaves the field empty.
        if (mItem.amount != 0) {
            etAmount.setText(formatAmount(mItem.amount));
        }

        etRemark.setText(mItem.remark);

        AdapterMemberCardList.bindDataToCardView(mActivity, mCardHolder, mItem.card);
        AdapterMemberCardList.handleByReceptionist(mActivity, mCardHolder, mItem.card, true, null);
    }

    /**
     * The amount as the field shows it and the server takes it: up to two decimals with a dot,
     * whatever the device's locale, because the field's text is parsed back as a number.
     */
    private static String formatAmount(double amount) {
        return new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(amount);
    }


    /*********************** 输入数据校验 ***********************/

    /**
     * 校验数据合法性
     *
     * @return
     */
    private boolean checkData() {
        // Zero covers both an empty field and a typed 0; the toast inserts the amount label that
        // matches the card type.
        if (mItem.amount == 0) {
            ToastUtils.show(getString(R.string.toast_receptionist_eliminate_detail_confirm_empty,
                    getString(mItem.card.type == ItemMemberCard.Type.PrepaidCard ? R.string.txt_receptionist_eliminate_detail_amount_prepaid_card :
                            mItem.card.type == ItemMemberCard.Type.TimesCard ? R.string.txt_receptionist_eliminate_detail_amount_times_card :
                                    mItem.card.type == ItemMemberCard.Type.CoachCard ? R.string.txt_receptionist_eliminate_detail_amount_coach_card : 0)));
            return false;
        }
        // Rewrites the field in canonical form, e.g. "3." → "3" and "0.50" → "0.5"; the remark is
        // copied into the item only here, not tracked as it is typed.
        etAmount.setText(formatAmount(mItem.amount));
        mItem.remark = etRemark.getText().toString();
        return true;
    }


    /*********************** 发送消耗请求 ***********************/

    private void sendDataToServer() {
        dialogWait.show();
        // Stays disabled until a success or error callback, so a second tap cannot post the same
        // consumption twice.
        tvConfirm.setEnabled(false);

        HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
        String cardType = "";
        String amountKey = "";
        // Card type goes as code 1, 2 or 3; counted cards send the amount under "costs", prepaid
        // cards under "costsValue".
        if (mItem.card.type == ItemMemberCard.Type.TimesCard) {
            cardType = "1";
            amountKey = "costs";
        } else if (mItem.card.type == ItemMemberCard.Type.CoachCard) {
            cardType = "2";
            amountKey = "costs";
        } else if (mItem.card.type == ItemMemberCard.Type.PrepaidCard) {
            cardType = "3";
            amountKey = "costsValue";
        }
        httpParams.put("cardType", cardType);
        httpParams.put("cardId", String.valueOf(mItem.card.id));
        httpParams.put(amountKey, formatAmount(mItem.amount));
        // Unchosen staff are sent as "0", the same id-0 "none" marker the pickers use.
        httpParams.put("rcepteionId", String.valueOf(mItem.receptionist.id));
        httpParams.put("membershipId", String.valueOf(mItem.membership.id));
        httpParams.put("coachId", String.valueOf(mItem.coach.id));
        httpParams.put("remark", mItem.remark);

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/agentCost", httpParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                dialogWait.dismiss();
                tvConfirm.setEnabled(true);
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parse(result);
                    // A cn of 0 means success; in both branches the result page receives mItem,
                    // plus the server message on failure, and this page closes.
                    if (itemResponseBase.cn == 0) {
                        ActivityReceptionistEliminateResult.redirectToActivity(mActivity, true, mItem, null);
                        finish();
                    } else {
                        ActivityReceptionistEliminateResult.redirectToActivity(mActivity, false, mItem, itemResponseBase.message);
                        finish();
                    }
                } catch (JSONException e) {
                    // An unparseable response is reported as a network error and the page stays
                    // open, with confirm re-enabled, so the user can retry.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                tvConfirm.setEnabled(true);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }


    /*********************** EditText 事件监听 ***********************/

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editText) {
        String text = editText.toString();
        if (text.length() == 0) {
            // An empty field stores 0, which checkData then rejects on confirm.
            mItem.amount = 0;
        } else {
            // Pads partial input so Double.parseDouble accepts it: ".5" → "0.5", "2." → "2.0", "."
            // → "0.0".
            if (text.startsWith(".")) {
                text = "0" + text;
            }
            if (text.endsWith(".")) {
                text += "0";
            }
            mItem.amount = Double.parseDouble(text);
        }
    }


    /*********************** 事件监听 ***********************/

    @Override
    public void onClick(View v) {

        if (v == ivBack) {
            finish();
        } else if (v == mCardHolder.tvButton) {
            ActivityWeb.redirectToActivity(mActivity, mItem.card.url, null);
        } else if (v == ivAmountReduce) {
            // The minus button only steps down while the amount is above 1, e.g. 3 → 2 → 1, then
            // does nothing.
            if (mItem.amount > 1) {
                mItem.amount = mItem.amount - 1;
                etAmount.setText(formatAmount(mItem.amount));
                // Moves the cursor to the end after the rewrite; setText also re-runs
                // afterTextChanged, which reparses the same value.
                etAmount.setSelection(etAmount.getText().length());
            }
        } else if (v == ivAmountAdd) {
            // The plus button stops at 9999; this bound applies to the buttons only, not to typed
            // values.
            if (mItem.amount < 9999) {
                mItem.amount = mItem.amount + 1;
                etAmount.setText(formatAmount(mItem.amount));
                etAmount.setSelection(etAmount.getText().length());
            }
        } else if (v == layChooseReceptionist) {
            // The picker receives the current staff so it can show that selection; its choice
            // comes back through onActivityResult.
            ActivityReceptionistEliminateChooseStaff.redirectToActivityForResult(mActivity, mItem.receptionist, REQUEST_CODE_CHOOSE_STAFF);
        } else if (v == layChooseMembership) {
            ActivityReceptionistEliminateChooseStaff.redirectToActivityForResult(mActivity, mItem.membership, REQUEST_CODE_CHOOSE_STAFF);
        } else if (v == layChooseCoach) {
            ActivityReceptionistEliminateChooseStaff.redirectToActivityForResult(mActivity, mItem.coach, REQUEST_CODE_CHOOSE_STAFF);
        } else if (v == tvConfirm) {
            // 提交请求
            if (checkData()) {
                // Runs only after checkData has rejected a zero amount and copied the remark into
                // mItem, both of which the request reads.
                sendDataToServer();
            }
        }
    }
}
