/*
 * Fills the home page's user card area with either an empty prompt or a scaled member card. Its
 * sizes are worked out once at construction from the screen width. The caller picks one of three
 * states: setNoClub or setNotMember show the prompt, and setMemberCard shows the card. The chosen
 * club id is stored, and onClick uses it to decide where a tap leads. For a member card, the
 * background, info line and grouped card number are derived from the ItemHomeUserCard passed in.
 */
package cn.privatra.app.home.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.model.ItemHomeUserCard;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewHomeUserCard extends RelativeLayout implements View.OnClickListener {

    private Context mContext;

    private TextView tvEmptyContent;
    private View layEmpty;
    private View layCard;
    private ImageView ivCardBg;
    private View layCardContent;
    private TextView tvCardClubName;
    private ImageView ivCardQRCode;
    private TextView tvCardInfo;
    private TextView tvCardNumber;
    private TextView tvCardEnter;

    /**
     * 0 marks the no-club state that setNoClub sets; onClick then switches the home page tab
     * instead of opening the member card list.
     */
    private int mClubId;
    private String mClubName;
    private String mCardNumber;
    private ItemHomeUserCard mMemberCard;

    public ViewHomeUserCard(Context context) {
        this(context, null);
    }

    public ViewHomeUserCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewHomeUserCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
        initListener();
    }

    private void initView() {
        inflate(mContext, R.layout.view_home_user_card, this);
        layEmpty = findViewById(R.id.lay_home_user_card_empty);
        tvEmptyContent = (TextView) findViewById(R.id.tv_home_user_card_empty_content);
        layCard = findViewById(R.id.lay_home_user_card_has_club);
        ivCardBg = (ImageView) findViewById(R.id.iv_home_user_card_bg);
        layCardContent = findViewById(R.id.lay_home_user_card_content);
        tvCardClubName = (TextView) findViewById(R.id.tv_home_user_card_club_name);
        ivCardQRCode = (ImageView) findViewById(R.id.iv_home_user_card_qr_code);
        tvCardInfo = (TextView) findViewById(R.id.tv_home_user_card_info);
        tvCardNumber = (TextView) findViewById(R.id.tv_home_user_card_number);
        tvCardEnter = (TextView) findViewById(R.id.tv_home_user_card_enter);

        changeUI();
    }

    /**
     * The empty prompt's height is computed from the screen width less 30 dp. For example, with a
     * 1080 px screen at 3x density, (1080 - 90) * 276 / 1035 + 90 = 264 + 90 = 354 px.
     */
    private void changeUI() {
        // Empty 高度根据宽度变化
        layEmpty.getLayoutParams().height = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 30)) * 276 / 1035
                + ScreenUtils.dip2px(mContext, 30);

        // Every card size below is a design value multiplied by this factor. With the same 1080 px
        // screen, rate = 990 / 345 ≈ 2.87, so the card is 222 * 2.87 ≈ 637 px tall and the padding
        // is 24 * 2.87 ≈ 68 px after truncation.
        float rate = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 30)) / 345f;

        // 根据比例改变卡片背景
        layCard.getLayoutParams().height = (int) (222 * rate); // 效果图中卡片高度

        layCardContent.setPadding((int) (24 * rate), (int) (24 * rate), (int) (24 * rate), (int) (24 * rate)); // 效果图中卡片内容区内边距

        tvCardClubName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * rate); // 效果图中俱乐部名称文字大小

        tvCardInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * rate); // 效果图中卡信息文字大小

        // This cast requires the QR code image's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivCardQRCode.getLayoutParams();
        params.height = (int) (30 * rate); // 效果图中二维码尺寸
        params.width = (int) (30 * rate);
        params.topMargin = (int) (6 * rate); // 效果图中二维码/进入俱乐部顶部外边距
        params.rightMargin = (int) (10 * rate); // 效果图中二维码右边外边距

        // The font is loaded from assets on every construction, and only the card number uses it.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/AlteDIN1451Mittelschrift.ttf");
        tvCardNumber.setTypeface(typeface);
        tvCardNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * rate); // 效果图中卡号文字大小

        tvCardEnter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * rate); // 效果图中进入俱乐部文字大小
        tvCardEnter.setWidth((int) (90 * rate)); // 效果图中进入俱乐部宽度
        tvCardEnter.getLayoutParams().height = (int) (30 * rate); // 效果图中进入俱乐部高度
    }

    private void initListener() {
        layEmpty.setOnClickListener(this);
        layCard.setOnClickListener(this);
    }

    public void setNoClub() {
        mClubId = 0;
        layEmpty.setVisibility(VISIBLE);
        layCard.setVisibility(GONE);
        tvEmptyContent.setText(R.string.txt_home_user_card_empty_no_club);
    }

    public void setNotMember(int clubId) {
        mClubId = clubId;
        layEmpty.setVisibility(VISIBLE);
        layCard.setVisibility(GONE);
        tvEmptyContent.setText(R.string.txt_home_user_card_empty_not_member);
    }

    /**
     * When memberCard is null, the card is shown but its texts and background are left as they
     * were, because refreshMemberCard, and refreshBg in turn, read fields from it.
     */
    public void setMemberCard(int clubId, String clubName, String cardNumber, ItemHomeUserCard memberCard) {
        mClubId = clubId;
        mClubName = clubName;
        mCardNumber = cardNumber;
        mMemberCard = memberCard;
        layEmpty.setVisibility(GONE);
        layCard.setVisibility(VISIBLE);
        if (mMemberCard != null) {
            refreshMemberCard();
        }
    }

    private void refreshMemberCard() {
        refreshBg();

        tvCardClubName.setText(mClubName);

        // Type None, or a missing card, clears the info line. Otherwise the title is shown,
        // followed by the remaining value unless hideRemain is set.
        if (mMemberCard != null && mMemberCard.type != ItemMemberCard.Type.None) {
            StringBuilder builder = new StringBuilder();
            builder.append(mMemberCard.title);
            if (!mMemberCard.hideRemain) {
                builder.append(": ");
                if (mMemberCard.type == ItemMemberCard.Type.TimeCard) {
                    builder.append(DateUtils.formatDate(mMemberCard.expireTime, "yyyy-MM-dd"));
                } else if (mMemberCard.type == ItemMemberCard.Type.PrepaidCard) {
                    // Money is formatted with at most two decimals and no trailing zeros, so 12.5
                    // shows as 12.5 and 12.0 shows as 12. The count branch instead truncates to an
                    // int, so 3.9 shows as 3.
                    builder.append(mContext.getString(R.string.txt_home_user_card_remain_money,
                            new DecimalFormat("#.##").format(mMemberCard.remainValue)));
                } else {
                    builder.append(mContext.getString(R.string.txt_home_user_card_remain_count, String.valueOf((int) mMemberCard.remainValue)));
                }
            }
            tvCardInfo.setText(builder.toString());
        } else {
            tvCardInfo.setText("");
        }
        tvCardNumber.setText(formatCardNumber(mCardNumber));
    }

    private void refreshBg() {
        // Each card type picks a built-in background and, for most types, the color of the enter
        // text. Types outside the four listed leave bgResId at 0.
        int bgResId = 0;
        if (mMemberCard.type == ItemMemberCard.Type.TimeCard) { // 时间卡
            bgResId = R.drawable.bg_member_card_item_time_card;
            tvCardEnter.setTextColor(Color.parseColor("#B053FD"));
        } else if (mMemberCard.type == ItemMemberCard.Type.TimesCard) { // 次数卡
            bgResId = R.drawable.bg_member_card_item_times_card;
            tvCardEnter.setTextColor(Color.parseColor("#FB9B77"));
        } else if (mMemberCard.type == ItemMemberCard.Type.PrepaidCard) { // 储值卡
            bgResId = R.drawable.bg_member_card_item_prepaid_card;
        } else if (mMemberCard.type == ItemMemberCard.Type.CoachCard) { // 私教卡
            bgResId = R.drawable.bg_member_card_item_coach_card;
            tvCardEnter.setTextColor(Color.parseColor("#538FFB"));
        }
        // A remote background image uses the type's drawable as its placeholder. A textColor from
        // the card then replaces the type color only when Color.parseColor accepts it; otherwise
        // the exception is caught and the type color stays.
        if (!TextUtils.isEmpty(mMemberCard.bgImage)) {
            ImageUtils.loadImage(mContext, mMemberCard.bgImage, ivCardBg, bgResId);
            if (!TextUtils.isEmpty(mMemberCard.textColor)) {
                try {
                    tvCardEnter.setTextColor(Color.parseColor(mMemberCard.textColor));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ivCardBg.setImageResource(bgResId);
        }
    }

    private String formatCardNumber(String number) {
        // Only strings made entirely of digits, including the empty string, are grouped; anything
        // else is returned unchanged.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return number;
        }

        StringBuilder builder = new StringBuilder(number);
        // Insertion runs from the end toward the start, so each new space never shifts the lower
        // positions still to be visited. For example, "12345678" gets a space at 8 and then at 4,
        // giving "1234 5678 ", and "123456" gets a space only at 4, giving "1234 56".
        for (int i = builder.length(); i >= 4; i--) {
            if (i % 4 == 0) {
                builder.insert(i, " ");
            }
        }
        // trim removes the space that is added at the end when the length is a multiple of 4.
        return builder.toString().trim();
    }

    @Override
    public void onClick(View v) {
        if (v == layEmpty) {
            if (mClubId == 0) { // 没有加入任何俱乐部点击跳转到我的俱乐部
                ((ActivityHome) mContext).switchToPosition(ActivityHome.PAGE_CLUB);
            } else { // 没有成为会员 跳转至会员卡列表 自行选择加入哪个俱乐部
                // Any nonzero club id set by setNotMember leads here.
                ActivityMemberCard.redirectToActivity(mContext);
            }
        } else if (v == layCard) { // 已成为会员 跳转到会员卡列表
            ActivityMemberCard.redirectToActivity(mContext);
        }
    }
}
