/*
 * Shows a success or failure screen for an ItemReceptionistEliminate passed in through the
 * launching intent, together with a flag and an optional failure message. bindData labels the
 * amount by card type, shows the staff rows that type uses, fills in assigned staff names and the
 * remark, and then switches to the success or failure parts. On failure, a button reopens
 * ActivityReceptionistEliminate with the same item; on success, or via back, the screen just
 * closes.
 */
package cn.privatra.app.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.crm.model.ItemReceptionistEliminate;

import java.text.DecimalFormat;

public class ActivityReceptionistEliminateResult extends BaseActivity implements View.OnClickListener
{
    private View           ivBack;
    private ImageView      ivResult;
    private TextView       tvResult;
    private TextView       tvFailMessage;
    private View           laySuccess;
    private TextView       tvAmountType;
    private TextView       tvAmount;
    private View           layReceptionist;
    private TextView       tvReceptionist;
    private View           layMembership;
    private TextView       tvMembership;
    private View           layCoach;
    private TextView       tvCoach;
    private TextView       tvRemarkEmpty;
    private TextView       tvRemark;
    private TextView       tvFailBtn;
    private TextView       tvSuccessBtn;
    private TitleView layTitle;

    private Activity mActivity;

    private static final String INTENT_IS_SUCCESS   = "intent_is_success";
    private static final String INTENT_ITEM         = "intent_item";
    private static final String INTENT_FAIL_MESSAGE = "intent_fail_message";

    /**
     * Launch values read once in initVariable; mItem and its card, receptionist, membership and
     * coach parts must be non-null because bindData reads them without checks.
     */
    private boolean mSuccess;
    private ItemReceptionistEliminate mItem;
    private String mFailMessage;

    /**
     * The NEW_TASK flag lets this start from a non-Activity Context such as the application
     * context.
     */
    public static void redirectToActivity(Context context, boolean success, ItemReceptionistEliminate item, String failMessage)
    {
        Intent intent = new Intent(context, ActivityReceptionistEliminateResult.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_IS_SUCCESS, success);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_FAIL_MESSAGE, failMessage);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receptionist_eliminate_result);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable()
    {
        mActivity = this;
        mSuccess = getIntent().getBooleanExtra(INTENT_IS_SUCCESS, false);
        mItem = (ItemReceptionistEliminate) getIntent().getSerializableExtra(INTENT_ITEM);
        mFailMessage = getIntent().getStringExtra(INTENT_FAIL_MESSAGE);
    }

    private void initView()
    {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        ivResult = (ImageView) findViewById(R.id.iv_receptionist_eliminate_result);
        tvResult = (TextView) findViewById(R.id.tv_receptionist_eliminate_result);
        tvFailMessage = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_fail_message);

        laySuccess = findViewById(R.id.lay_receptionist_eliminate_result_success);

        tvAmountType = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_amount_type);
        tvAmount = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_amount);

        layReceptionist = findViewById(R.id.lay_receptionist_eliminate_result_receptionist);
        tvReceptionist = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_receptionist);

        layMembership = findViewById(R.id.lay_receptionist_eliminate_result_membership);
        tvMembership = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_membership);

        layCoach = findViewById(R.id.lay_receptionist_eliminate_result_coach);
        tvCoach = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_coach);

        tvRemarkEmpty = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_remark_empty);
        tvRemark = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_remark);

        tvFailBtn = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_fail_btn);
        tvSuccessBtn = (TextView) findViewById(R.id.tv_receptionist_eliminate_result_success_btn);
    }

    private void initListener()
    {
        ivBack.setOnClickListener(this);
        tvSuccessBtn.setOnClickListener(this);
        tvFailBtn.setOnClickListener(this);
    }

    private void bindData()
    {
        // Stays 0 unless the card type is one of the three handled below, and it is later passed
        // to getString for the title, so callers must supply one of those types.
        int strId = 0;

        // Times and coach cards show only the coach row; prepaid cards also show the receptionist
        // and membership rows.
        if (mItem.card.type == ItemMemberCard.Type.TimesCard)
        {
            strId = R.string.txt_receptionist_eliminate_result_type_times_card;
            tvAmountType.setText(R.string.txt_receptionist_eliminate_result_amount_times_card);
            layCoach.setVisibility(View.VISIBLE);
        }
        else if (mItem.card.type == ItemMemberCard.Type.CoachCard)
        {
            strId = R.string.txt_receptionist_eliminate_result_type_coach_card;
            tvAmountType.setText(R.string.txt_receptionist_eliminate_result_amount_coach_card);
            layCoach.setVisibility(View.VISIBLE);
        }
        else if (mItem.card.type == ItemMemberCard.Type.PrepaidCard)
        {
            strId = R.string.txt_receptionist_eliminate_result_type_prepaid_card;
            tvAmountType.setText(R.string.txt_receptionist_eliminate_result_amount_prepaid_card);
            layReceptionist.setVisibility(View.VISIBLE);
            layMembership.setVisibility(View.VISIBLE);
            layCoach.setVisibility(View.VISIBLE);
        }

        // Up to two decimals with trailing zeros dropped: 12.50 shows as "12.5", 3.0 as "3" and
        // 7.126 as "7.13".
        tvAmount.setText(new DecimalFormat("#.##").format(mItem.amount));

        // Exactly one of the two remark views is made visible, depending on whether a remark was
        // entered.
        if (TextUtils.isEmpty(mItem.remark))
        {
            tvRemarkEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            tvRemark.setVisibility(View.VISIBLE);
            tvRemark.setText(mItem.remark);
        }

        // An id of 0 means no staff was assigned, so the layout's default text and colour stay;
        // otherwise the name is shown in the set text colour.
        if (mItem.receptionist.id != 0)
        {
            tvReceptionist.setText(mItem.receptionist.name);
            tvReceptionist.setTextColor(Color.parseColor("#505050"));
        }

        if (mItem.membership.id != 0)
        {
            tvMembership.setText(mItem.membership.name);
            tvMembership.setTextColor(Color.parseColor("#505050"));
        }

        if (mItem.coach.id != 0)
        {
            tvCoach.setText(mItem.coach.name);
            tvCoach.setTextColor(Color.parseColor("#505050"));
        }

        if (mSuccess)
        {
            ivResult.setImageResource(R.drawable.ic_receptionist_eliminate_result_success);
            // The same formatted string serves as both title and result text, with the card type
            // label filled in from strId.
            layTitle.setTitle(getString(R.string.txt_receptionist_eliminate_result_success, getString(strId)));
            tvResult.setText(getString(R.string.txt_receptionist_eliminate_result_success, getString(strId)));
            laySuccess.setVisibility(View.VISIBLE);
            tvSuccessBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            ivResult.setImageResource(R.drawable.ic_receptionist_eliminate_result_fail);
            layTitle.setTitle(getString(R.string.txt_receptionist_eliminate_result_fail, getString(strId)));
            tvResult.setText(getString(R.string.txt_receptionist_eliminate_result_fail, getString(strId)));
            // The failure detail line appears only when a non-empty message was passed in.
            if (!TextUtils.isEmpty(mFailMessage))
            {
                tvFailMessage.setVisibility(View.VISIBLE);
                tvFailMessage.setText(mFailMessage);
            }
            tvFailBtn.setVisibility(View.VISIBLE);
            tvFailBtn.setText(getString(R.string.txt_receptionist_eliminate_result_fail_confirm, getString(strId)));
        }
    }

    // ==================================================================================
    // on click
    // ==================================================================================

    @Override
    public void onClick(View v)
    {
        if (v == ivBack)
        {
            finish();
        }
        else if (v == tvSuccessBtn)
        {
            finish();
        }
        else if (v == tvFailBtn)
        {
            // Hands the same item back to ActivityReceptionistEliminate and then closes this
            // screen, so this result screen does not stay on the back stack.
            ActivityReceptionistEliminate.redirectToActivity(mActivity, mItem);
            finish();
        }
    }
}
