/*
 * Shows a member's cards in a list with two row layouts: a styled card row and a simpler locker
 * row. getView reuses or inflates a row, then fills card rows through bindDataToCardView and
 * scales them through resizeCardItem. In Receptionist mode it also runs handleByReceptionist,
 * which changes the action button. A row's action button passes its card to the
 * CardButtonClickListener. A row's share button stores that card in mShareItem and opens a dialog
 * that splits the card's uses into shares. The adapter itself watches and handles that dialog and
 * posts the result to the server, so showShareEditDialog must run before the dialog's watcher or
 * click handlers.
 */
package cn.privatra.app.club.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.club.model.ItemMemberCard;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher and OnClickListener for the share dialog's two fields and two buttons;
 * row buttons use the inner listener classes instead.
 */
public class AdapterMemberCardList extends BaseAdapter implements TextWatcher, View.OnClickListener {
    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Member or Receptionist; only Receptionist changes how getView sets up the action button.
     */
    private Type mType;
    /**
     * Built once in the constructor and shown around every share request.
     */
    private Dialog dialogWait;
    /**
     * Owned list that backs the adapter; only notifyDataSetChanged(List) replaces its contents.
     */
    private List<ItemMemberCard> mItems;
    private View.OnClickListener mOnButtonClickListener;
    private View.OnClickListener mOnShareButtonClickListener;
    private CardButtonClickListener mCardButtonClickListener;

    public AdapterMemberCardList(Activity activity, RequestQueue queue, Type type, CardButtonClickListener cardButtonClickListener) {
        this.mActivity = activity;
        this.mQueue = queue;
        this.mType = type;
        this.mCardButtonClickListener = cardButtonClickListener;
        // One listener instance of each kind serves every row; each row is told apart by the
        // position stored in the clicked view's tag.
        mOnButtonClickListener = new OnItemButtonClickListener();
        mOnShareButtonClickListener = new OnShareButtonClickListener();
        mItems = new ArrayList<>();
        dialogWait = DialogUtils.createWaitProgressDialog(this.mActivity, null);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMemberCard getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is replaced.
        return position;
    }

    /**
     * Row kinds returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1.
     */
    private static final int TYPE_CARD = 0;
    private static final int TYPE_LOCKER = 1;

    @Override
    public int getItemViewType(int position) {
        ItemMemberCard item = getItem(position);
        // Every card type except Locker, including None, uses the full card layout.
        if (item.type != ItemMemberCard.Type.Locker) {
            return TYPE_CARD;
        } else {
            return TYPE_LOCKER;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds, so the ListView only hands back a recycled row of the same kind, which makes
        // the tag casts below match.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        HolderLocker holderLocker = null;
        // A new row gets a holder stored in its tag; a recycled row reuses that holder, so
        // findViewById runs only once per row.
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_CARD) {
                convertView = View.inflate(mActivity, R.layout.item_member_card, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else if (getItemViewType(position) == TYPE_LOCKER) {
                holderLocker = new HolderLocker();
                convertView = View.inflate(mActivity, R.layout.item_member_card_locker, null);
                holderLocker.tvName = (TextView) convertView.findViewById(R.id.tv_item_member_card_locker_name);
                holderLocker.tvTime = (TextView) convertView.findViewById(R.id.tv_item_member_card_locker_time);
                convertView.setTag(holderLocker);
            }
        } else {
            if (getItemViewType(position) == TYPE_CARD) {
                holder = (Holder) convertView.getTag();
            } else if (getItemViewType(position) == TYPE_LOCKER) {
                holderLocker = (HolderLocker) convertView.getTag();
            }
        }
        ItemMemberCard item = getItem(position);
        // Order matters: binding sets tvStatus1's text, resizeCardItem picks a font size from that
        // text, and handleByReceptionist reads the mask visibility that binding set.
        if (getItemViewType(position) == TYPE_CARD) {
            bindDataToCardView(mActivity, holder, item);
            resizeCardItem(holder);
            if (mType == Type.Receptionist) {
                handleByReceptionist(mActivity, holder, item, false, mCardButtonClickListener);
            }
            // The button keeps the position as its plain tag, while the share view uses a keyed
            // tag; each click listener reads its own form back.
            holder.tvButton.setTag(position);
            holder.tvButton.setOnClickListener(mOnButtonClickListener);
            holder.tvShare.setTag(R.id.id_view_position_tag, position);
            holder.tvShare.setOnClickListener(mOnShareButtonClickListener);
        } else if (getItemViewType(position) == TYPE_LOCKER) {
            holderLocker.tvName.setText(item.lockerName);
            // The locker name and the start and end times are shown as given, with no date
            // formatting.
            holderLocker.tvTime.setText(mActivity.getString(R.string.txt_member_card_item_locker_time, item.lockerStartTime, item.lockerEndTime));
        }
        return convertView;
    }

    /**
     * Works in layers, each able to override the one before: reset the recycled views, set
     * defaults by card type, apply the state of the time card or other card, apply used-up counts
     * or money, hide the remaining amount, and last mark disabled or moved-out cards. The
     * background drawable is chosen along the way and applied at the end. It is public and static
     * and needs only a Context and a Holder, so it does not depend on any adapter state.
     */
    public static void bindDataToCardView(Context context, Holder holder, ItemMemberCard card) {
        // A recycled row may still show the mask, data rows or status from another card, so every
        // field is reset before the card's own values are written.
        holder.layDisabledMask.setVisibility(View.GONE);
        holder.tvTitle.setText(card.title);
        // Joins an optional united-card prefix with the type name; typeNameRes 0 means no name, so
        // a plain card with no type name shows an empty label.
        holder.tvType.setText(String.format("%s%s", card.isUnitedCard ? context.getString(R.string.txt_member_card_type_united_card) : "", card.typeNameRes == 0 ? "" : context.getString(card.typeNameRes)));
        setText(holder.tvData1, "");
        setText(holder.tvData2, "");
        setText(holder.tvData3, "");
        setText(holder.tvData4, "");
        // A time of 0 or less counts as unset, so its data row stays hidden through setText's
        // empty-string rule.
        if (card.startUseTime > 0) {
            setText(holder.tvData2, context.getString(R.string.txt_member_card_item_open_time, DateUtils.formatDate(card.startUseTime, "yyyy-MM-dd")));
        }
        if (card.expireTime > 0) {
            setText(holder.tvData3, context.getString(R.string.txt_member_card_item_end_time, DateUtils.formatDate(card.expireTime, "yyyy-MM-dd")));
        }
        holder.tvStatus1.setText("");
        holder.tvStatus2.setVisibility(View.GONE);
        holder.tvStatus3.setText(R.string.txt_member_card_item_remaining);
        int bgResource;
        // A None card shows zero days and no button; later in the try it gets the none_card
        // background through the final else.
        if (card.type == ItemMemberCard.Type.None) {
            holder.tvType.setVisibility(View.INVISIBLE);
            holder.tvStatus1.setText(context.getString(R.string.txt_member_card_item_remaining_days, "0"));
            holder.tvButton.setVisibility(View.INVISIBLE);
            holder.tvShare.setVisibility(View.GONE);
        } else {
            holder.tvType.setVisibility(View.VISIBLE);
            holder.tvButton.setVisibility(View.VISIBLE);
        }
        try {
            // Remaining days from today through the day before expireTime; see
            // getGapDaysFrom2Date. With expireTime 0 the result is a large negative count, which
            // is why the branches below also test expireTime.
            int remainDays = getGapDaysFrom2Date(System.currentTimeMillis(), card.expireTime);
            if (card.type == ItemMemberCard.Type.TimeCard) {
                bgResource = R.drawable.bg_member_card_item_time_card;
                setText(holder.tvData4, context.getString(R.string.txt_member_card_item_membership, parseStaffName(context, card.memberShipName)));
                holder.tvStatus1.setText(context.getString(R.string.txt_member_card_item_remaining_days, String.valueOf(remainDays)));
                holder.tvStatus2.setText(context.getString(R.string.txt_member_card_item_remaining_days, String.valueOf(remainDays)));
                holder.tvButton.setText(R.string.txt_member_card_item_time_card_punch_in);
                // This fixed color may later be replaced by the card's own textColor, but only
                // when a background image is set.
                holder.tvButton.setTextColor(Color.parseColor("#B053FD"));
                holder.tvShare.setVisibility(View.GONE);
            } else if (card.type == ItemMemberCard.Type.TimesCard) {
                bgResource = R.drawable.bg_member_card_item_times_card;
                setText(holder.tvData1, context.getString(R.string.txt_member_card_item_times_card_total, String.valueOf(card.counts)));
                setText(holder.tvData4, context.getString(R.string.txt_member_card_item_coach_card_info, parseStaffName(context, card.coachName), parseStaffName(context, card.memberShipName)));
                holder.tvStatus1.setText(context.getString(R.string.txt_member_card_item_times_card_remain, String.valueOf(card.counts - card.usedCounts)));
                holder.tvStatus2.setText(context.getString(R.string.txt_member_card_item_times_card_remain, String.valueOf(card.counts - card.usedCounts)));
                holder.tvButton.setVisibility(View.VISIBLE);
                holder.tvButton.setTextColor(Color.parseColor("#FB9B77"));
                holder.tvButton.setText(R.string.txt_member_card_item_times_card_use);
                // Times cards are the only type whose share button can appear; it also needs the
                // card's showShare flag.
                holder.tvShare.setVisibility(card.showShare ? View.VISIBLE : View.GONE);
            } else if (card.type == ItemMemberCard.Type.PrepaidCard) {
                bgResource = R.drawable.bg_member_card_item_prepaid_card;
                // Writes up to two decimals with no trailing zeros: 120.5 shows as "120.5" and
                // 100.0 as "100".
                DecimalFormat format = new DecimalFormat("#.##");
                setText(holder.tvData1, context.getString(R.string.txt_member_card_item_prepaid_card_total, format.format(card.sumMoney)));
                holder.tvStatus1.setText(format.format(card.sumMoney - card.usedMoney));
                holder.tvStatus2.setText(format.format(card.sumMoney - card.usedMoney));
                holder.tvButton.setVisibility(View.GONE);
                holder.tvShare.setVisibility(View.GONE);
            } else if (card.type == ItemMemberCard.Type.CoachCard) {
                bgResource = R.drawable.bg_member_card_item_coach_card;
                holder.tvStatus1.setText(context.getString(R.string.txt_member_card_item_coach_card_remain, String.valueOf(card.counts - card.usedCounts)));
                holder.tvStatus2.setText(context.getString(R.string.txt_member_card_item_coach_card_remain, String.valueOf(card.counts - card.usedCounts)));
                setText(holder.tvData1, context.getString(R.string.txt_member_card_item_coach_card_total, String.valueOf(card.counts)));
                setText(holder.tvData4, context.getString(R.string.txt_member_card_item_coach_card_info, parseStaffName(context, card.coachName), parseStaffName(context, card.memberShipName)));
                holder.tvButton.setVisibility(View.VISIBLE);
                holder.tvButton.setText(R.string.txt_member_card_item_coach_card_use);
                holder.tvButton.setTextColor(Color.parseColor("#538FFB"));
                holder.tvShare.setVisibility(View.GONE);
            } else {
                bgResource = R.drawable.bg_member_card_item_none_card;
            }
            // Time cards check front-money, then off, then started, and otherwise not opened.
            // Other types check front-money, off, not started and expired in that order, and only
            // the first match applies.
            if (card.type == ItemMemberCard.Type.TimeCard) {
                if (card.isFrontMoneyCard) {
                    holder.tvButton.setVisibility(View.GONE);
                    holder.tvStatus1.setText(R.string.txt_member_card_item_is_front_money_card);
                    holder.tvStatus2.setVisibility(View.VISIBLE);
                } else if (card.isTimeCardOff) {
                    holder.tvStatus1.setText(R.string.txt_member_card_item_time_card_days_off);
                    holder.tvStatus3.setText("");
                    holder.tvButton.setVisibility(View.GONE);
                } else if (card.startUseTime != 0 && card.startUseTime <= System.currentTimeMillis()) {
                    if (remainDays < 0) {
                        holder.layDisabledMask.setVisibility(View.VISIBLE);
                        holder.tvStatus1.setText(context.getString(R.string.txt_member_card_item_remaining_days, "0"));
                        holder.tvButton.setVisibility(View.GONE);
                        bgResource = R.drawable.bg_member_card_item_none_card;
                    }
                } else {
                    if (card.startUseTime == 0) {
                        setText(holder.tvData1, "");
                        setText(holder.tvData2, "");
                        setText(holder.tvData3, "");
                    }
                    holder.tvStatus1.setText(R.string.txt_member_card_item_card_not_open);
                    holder.tvStatus3.setText("");
                    holder.tvButton.setVisibility(View.VISIBLE);
                    bgResource = R.drawable.bg_member_card_item_time_card;
                }
            } else if (card.isFrontMoneyCard && (remainDays > 0 || card.expireTime == 0)) {
                if (card.isBanFrontMoneyCard) {
                    holder.tvButton.setVisibility(View.GONE);
                    holder.tvShare.setVisibility(View.GONE);
                }
                holder.tvStatus1.setText(R.string.txt_member_card_item_is_front_money_card);
                holder.tvStatus2.setVisibility(View.VISIBLE);
            } else if (card.isOff) {
                holder.tvStatus1.setText(R.string.txt_member_card_item_time_card_days_off);
                holder.tvStatus2.setVisibility(View.VISIBLE);
                holder.tvButton.setVisibility(View.GONE);
            } else if (card.startUseTime > System.currentTimeMillis()) {
                holder.tvStatus1.setText(R.string.txt_member_card_item_card_not_open);
                holder.tvStatus2.setVisibility(View.VISIBLE);
                holder.tvButton.setVisibility(View.GONE);
                holder.tvShare.setVisibility(View.GONE);
            } else if (remainDays < 0 && card.expireTime != 0) {
                holder.tvShare.setVisibility(View.GONE);
                holder.layDisabledMask.setVisibility(View.VISIBLE);
                holder.tvStatus1.setText(R.string.txt_member_card_item_time_card_expired);
                holder.tvStatus3.setText("");
                holder.tvButton.setVisibility(View.GONE);
                bgResource = R.drawable.bg_member_card_item_none_card;
            }

            // Runs after the state checks, so a started, unexpired card that has used all its
            // counts still gets the mask; for example counts 10 and usedCounts 10 gives 0.
            if (card.type == ItemMemberCard.Type.CoachCard || card.type == ItemMemberCard.Type.TimesCard) {
                if (card.counts - card.usedCounts <= 0) {
                    holder.layDisabledMask.setVisibility(View.VISIBLE);
                    holder.tvButton.setVisibility(View.GONE);
                    holder.tvShare.setVisibility(View.GONE);
                    bgResource = R.drawable.bg_member_card_item_none_card;
                }
            } else if (card.type == ItemMemberCard.Type.PrepaidCard) {
                // A prepaid card is masked only when the balance is exactly zero.
                if (card.sumMoney - card.usedMoney == 0) {
                    holder.layDisabledMask.setVisibility(View.VISIBLE);
                    holder.tvButton.setVisibility(View.GONE);
                    holder.tvShare.setVisibility(View.GONE);
                    bgResource = R.drawable.bg_member_card_item_none_card;
                }
            }

            // Clears whichever status line carries the number: tvStatus2 when an earlier branch
            // made it visible, otherwise tvStatus1.
            if (card.hideRemain) {
                if (holder.tvStatus2.getVisibility() != View.VISIBLE){
                    holder.tvStatus1.setText("");
                }else holder.tvStatus2.setText("");

                holder.tvStatus3.setText("");
            }

            // Applied last so a disabled or moved-out card wins over every state above; isOut
            // picks the "out" text when both flags are set.
            if (card.isDisabled || card.isOut) {
                holder.tvButton.setVisibility(View.GONE);
                holder.tvShare.setVisibility(View.GONE);
                holder.tvStatus1.setText(card.isOut ? R.string.txt_member_card_item_out : R.string.txt_member_card_item_disabled);
                holder.tvStatus2.setText("");
                holder.tvStatus3.setText("");
                holder.layDisabledMask.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            bgResource = R.drawable.bg_member_card_item_none_card;
            e.printStackTrace();
        }
        // With a remote background the chosen drawable is passed to ImageUtils along with the URL;
        // textColor is only used in this case, and an unparsable color leaves the earlier button
        // color.
        if (!TextUtils.isEmpty(card.bgImage)) {
            ImageUtils.loadImage(context, card.bgImage, holder.ivBg, bgResource);
            if (!TextUtils.isEmpty(card.textColor)) {
                try {
                    holder.tvButton.setTextColor(Color.parseColor(card.textColor));
                } catch (IllegalArgumentException ile) {
                    ile.printStackTrace();
                }
            }
        } else {
            holder.ivBg.setImageResource(bgResource);
        }
    }

    /**
     * Replaces the member-facing buttons with front-desk ones. With isHandlerResumeCard it always
     * shows a styled detail button. Otherwise it shows a type-labelled button only for a non-time
     * card that is unmasked, has started, is not a banned front-money card, and has a listener. It
     * reads layDisabledMask, so bindDataToCardView must run first.
     */
    public static void handleByReceptionist(Context context, Holder holder, ItemMemberCard card, boolean isHandlerResumeCard, CardButtonClickListener cardButtonClickListener) {
        // Share and button start hidden, so each early exit below leaves the card with no action.
        holder.tvShare.setVisibility(View.GONE);
        holder.tvButton.setVisibility(View.GONE);
        if (isHandlerResumeCard) {
            holder.tvButton.setVisibility(View.VISIBLE);
            holder.tvButton.setText(R.string.txt_receptionist_eliminate_detail_card_detail);
            holder.tvButton.setBackgroundResource(R.drawable.selector_receptionist_eliminate_detail_card_btn);
            holder.tvButton.setTextColor(context.getResources().getColor(R.color.selector_receptionist_eliminate_detail_card_btn_text));
        } else {
            // Time cards, cards masked by bindDataToCardView and cards whose start is still ahead
            // get no front-desk button.
            if (card.type != ItemMemberCard.Type.TimeCard
                    && holder.layDisabledMask.getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() > card.startUseTime) {
                if (card.isFrontMoneyCard && card.isBanFrontMoneyCard) {
                    return;
                }
                // Without a listener the button would do nothing, so it stays hidden.
                if (cardButtonClickListener != null) {
                    holder.tvButton.setVisibility(View.VISIBLE);
                    // For any other type, such as None, the button shows whatever text
                    // bindDataToCardView left.
                    if (card.type == ItemMemberCard.Type.TimesCard) {
                        holder.tvButton.setText(R.string.txt_receptionist_member_detail_button_times_card);
                    } else if (card.type == ItemMemberCard.Type.CoachCard) {
                        holder.tvButton.setText(R.string.txt_receptionist_member_detail_button_coach_card);
                    } else if (card.type == ItemMemberCard.Type.PrepaidCard) {
                        holder.tvButton.setText(R.string.txt_receptionist_member_detail_button_prepaid_card);
                    }
                }
            }
        }
    }

    /**
     * Empty or null text hides the row with GONE so it takes no space; any other text shows it.
     */
    private static void setText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Shows the "none" string for an empty or null staff value; otherwise the value is returned
     * unchanged.
     */
    private static String parseStaffName(Context context, String staffId) {
        if (TextUtils.isEmpty(staffId)) {
            return context.getString(R.string.txt_member_card_item_none);
        } else {
            return staffId;
        }
    }

    /**
     * Sizes the card from a 345-unit-wide design, scaled to the screen width minus 30dp of margin.
     * For a 1080px screen where 30dp takes 90px, ratio = 990 / 345 ≈ 2.87. The card is then 2.87 ×
     * 222 ≈ 637px high and the title about 60px. Sizes are set in raw pixels, so the system font
     * scale does not apply. The font asset is loaded again on every call.
     */
    private void resizeCardItem(Holder holder) {
        holder.layCard.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) * 666 / 1125;
        float ratio = (float) (ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 30)) / (float) 345;
        holder.layCard.getLayoutParams().height = (int) (ratio * 222);
        holder.layContent.setPadding((int) (ratio * 25), (int) (ratio * 20), (int) (ratio * 20), (int) (ratio * 20));
        holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 21);
        holder.tvType.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 16);
        holder.tvType.setPadding((int) (ratio * 14), (int) (ratio * 6), (int) (ratio * 14), (int) (ratio * 6));
        holder.tvType.setMinWidth((int) (ratio * 90));
        holder.tvType.getLayoutParams().height = (int) (ratio * 30);
        holder.tvData1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 14);
        holder.tvData2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 14);
        holder.tvData3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 14);
        Typeface typeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/AlteDIN1451Mittelschrift.ttf");
        holder.tvStatus1.setTypeface(typeface);
        // tvStatus1 must already hold its text: text starting with a digit, such as "12", gets
        // size 24; words such as the not-opened label get size 20.
        if (holder.tvStatus1.getText().length() > 0 && holder.tvStatus1.getText().toString().charAt(0) >= '0' && holder.tvStatus1.getText().toString().charAt(0) <= '9') {
            holder.tvStatus1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 24);
        } else {
            holder.tvStatus1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 20);
        }
        holder.tvStatus1.setPadding(0, 0, (int) (ratio * 5), 0);
        holder.tvStatus2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 14);
        holder.tvStatus3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 14);
        holder.tvButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 14);
        holder.tvButton.setPadding((int) (ratio * 10), (int) (ratio * 8), (int) (ratio * 10), (int) (ratio * 8));
        holder.tvButton.setMinWidth((int) (ratio * 90));
        holder.tvButton.getLayoutParams().height = (int) (ratio * 30);

        holder.tvShare.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 14);
        holder.tvShare.setPadding((int) (ratio * 10), (int) (ratio * 8), (int) (ratio * 10), (int) (ratio * 8));
        holder.tvShare.setMinWidth((int) (ratio * 90));
        holder.tvShare.getLayoutParams().height = (int) (ratio * 30);
    }

    /**
     * Views of a locker row, filled once when the row is inflated.
     */
    static class HolderLocker {
        TextView tvName;
        TextView tvTime;
    }

    /**
     * Views of a card row, looked up once per inflated row; public so bindDataToCardView and
     * handleByReceptionist can be used with it from elsewhere.
     */
    public static class Holder {
        View layCard, layDisabledMask, layContent;
        ImageView ivBg;
        TextView tvTitle, tvType;
        TextView tvData1, tvData2, tvData3, tvData4;
        TextView tvStatus1, tvStatus2, tvStatus3;
        public TextView tvButton;
        TextView tvShare;

        public Holder(View itemView) {
            layCard = itemView.findViewById(R.id.lay_member_card_item);
            layDisabledMask = itemView.findViewById(R.id.lay_member_card_item_disabled_mask);
            layContent = itemView.findViewById(R.id.lay_member_card_item_content);
            ivBg = (ImageView) itemView.findViewById(R.id.iv_member_card_item_bg);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_member_card_item_title);
            tvType = (TextView) itemView.findViewById(R.id.tv_member_card_item_type);
            tvData1 = (TextView) itemView.findViewById(R.id.tv_member_card_data_item_row1);
            tvData2 = (TextView) itemView.findViewById(R.id.tv_member_card_data_item_row2);
            tvData3 = (TextView) itemView.findViewById(R.id.tv_member_card_data_item_row3);
            tvData4 = (TextView) itemView.findViewById(R.id.tv_member_card_data_item_row4);
            tvStatus1 = (TextView) itemView.findViewById(R.id.tv_member_card_item_status1);
            tvStatus2 = (TextView) itemView.findViewById(R.id.tv_member_card_item_status2);
            tvStatus3 = (TextView) itemView.findViewById(R.id.tv_member_card_item_status3);
            tvButton = (TextView) itemView.findViewById(R.id.tv_member_card_item_button);
            tvShare = (TextView) itemView.findViewById(R.id.tv_member_card_item_share_to_wechat);
        }
    }

    private class OnItemButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The plain tag is the row position set in getView; the list must not change between
            // binding and click or the index may point to another card.
            int position = (int) v.getTag();
            ItemMemberCard card = mItems.get(position);
            if (mCardButtonClickListener != null) {
                mCardButtonClickListener.onCardButtonClick(card);
            }
        }
    }

    /**
     * Share dialog and its views, built on first use and then reused; mSharePeople and mShareCount
     * mirror the two fields, and mShareItem is the card being shared.
     */
    private Dialog dialogShareEdit;

    private EditText etSharePeople, etShareCount;
    private View btnShareCancel, btnShareConfirm;
    private TextView tvShareTotal;
    private int mSharePeople;
    private int mShareCount;
    private ItemMemberCard mShareItem;

    private class OnShareButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Reads the keyed tag written in getView. The stored card is then used by the watcher,
            // the confirm check and the request.
            int position = (int) v.getTag(R.id.id_view_position_tag);
            mShareItem = mItems.get(position);
            showShareEditDialog();
        }
    }

    /**
     * Sends the two fields' current text as typed, not the parsed numbers, together with the club
     * id and the card's encryptId.
     */
    private void shareTimesCardToServer() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(SPUtils.getInstance().getCurrentClubId()));
        params.put("id", String.valueOf(mShareItem.encryptId));
        params.put("shareNumber", etSharePeople.getText().toString());
        params.put("shareCounts", etShareCount.getText().toString());
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/page/OnceCard/Tickets/shareSetting", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // On success both dialogs close before the reply is read, so even a failed reply
                // needs a new tap on share to try again.
                dialogShareEdit.dismiss();
                dialogWait.dismiss();
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    // A cn of 0 means success. The data object must hold title, des, receiveUrl
                    // and imgUrl; a missing key throws JSONException and shows the network-error
                    // toast. This path needs mActivity to be an ActivityMemberCard or the cast
                    // fails.
                    if (item.cn == 0) {
                        JSONObject obj = item.data;
                        ((ActivityMemberCard)mActivity).showShareDialog(obj.getString("title"), obj.getString("des"), obj.getString("receiveUrl"), (obj.getString("imgUrl")));
                    } else {
                        ToastUtils.show(item.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Only the wait dialog closes on a network error, so the edit dialog stays open
                // with its values for another try.
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void showShareEditDialog() {
        // The views, watchers and click handlers are attached only once; later calls just reset
        // the values.
        if (dialogShareEdit == null) {
            dialogShareEdit = new Dialog(mActivity, R.style.CustomDialog);
            View view = View.inflate(mActivity, R.layout.dialog_member_card_share_times, null);
            View layDialog = view.findViewById(R.id.lay_dialog);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
            // The dialog panel takes 80% of the screen width; on a 1080px screen it is 864px wide.
            layoutParams.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
            layDialog.setLayoutParams(layoutParams);

            etSharePeople = (EditText) view.findViewById(R.id.et_member_card_share_dialog_people);
            etShareCount = (EditText) view.findViewById(R.id.et_member_card_share_dialog_count);
            tvShareTotal = (TextView) view.findViewById(R.id.tv_member_card_share_dialog_total);

            btnShareCancel = view.findViewById(R.id.tv_dialog_cancel);
            btnShareConfirm = view.findViewById(R.id.tv_dialog_confirm);

            etSharePeople.addTextChangedListener(this);
            etShareCount.addTextChangedListener(this);

            btnShareCancel.setOnClickListener(this);
            btnShareConfirm.setOnClickListener(this);

            dialogShareEdit.setContentView(view);
        }

        // Each opening starts at 1 person with 1 use and a total of 1. Setting the text fires
        // afterTextChanged, which also sets mSharePeople and mShareCount; they are set here again
        // directly as well.
        etSharePeople.setText("1");
        etSharePeople.setSelection(1);
        etShareCount.setText("1");
        tvShareTotal.setText(mActivity.getString(R.string.txt_member_card_item_share_times_card_total, "1"));
        mSharePeople = 1;
        mShareCount = 1;

        dialogShareEdit.show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(etSharePeople.getText().toString())) {
            mSharePeople = 0;
        } else {
            mSharePeople = Integer.parseInt(etSharePeople.getText().toString());
        }
        if (TextUtils.isEmpty(etShareCount.getText().toString())) {
            mShareCount = 0;
        } else {
            mShareCount = Integer.parseInt(etShareCount.getText().toString());
        }

        // A shareMaxCount of 0 means there is no per-person limit.
        if (mShareItem.shareMaxCount != 0 && mShareCount > mShareItem.shareMaxCount) {
            ToastUtils.show(mActivity.getString(R.string.toast_member_card_item_share_times_card_over_ones_max, String.valueOf(mShareItem.shareMaxCount)));
            mShareCount = mShareItem.shareMaxCount;
            etShareCount.setText(String.valueOf(mShareCount));
            etShareCount.setSelection(etShareCount.getText().length());
        } else {
            tvShareTotal.setText(mActivity.getString(R.string.txt_member_card_item_share_times_card_total, String.valueOf(mSharePeople * mShareCount)));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnShareCancel) {
            dialogShareEdit.dismiss();
        } else if (v == btnShareConfirm) {
            // The total must be at least 1 and at most the card's total counts: 3 people × 2 uses
            // = 6 is refused when counts is 5. Used counts are not taken off.
            if (mSharePeople * mShareCount == 0) {
                ToastUtils.show(R.string.toast_member_card_item_share_times_card_wrong_total);
            } else if (mSharePeople * mShareCount > mShareItem.counts) {
                ToastUtils.show(R.string.toast_member_card_item_share_times_card_over_max);
            } else {
                shareTimesCardToServer();
            }
        }
    }

    // Whole calendar days from the first time up to (and including) the day just before the second time
    private static int getGapDaysFrom2Date(long gapTime1, long gapTime2) throws ParseException {
        // Both times are cut to midnight by formatting to a day string and parsing it back, so the
        // hour of day is ignored. Taking 1000 ms off the second time makes a time at exactly
        // midnight count as the day before. Example: now on day 10 at 15:00 and expiry at 00:00 of
        // day 13 gives days 10 and 12, a difference of 2, plus 1, so 3.
        String date1 = DateUtils.formatDate(gapTime1, "yyyyMMdd");
        String date2 = DateUtils.formatDate(gapTime2 - 1000, "yyyyMMdd");
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        long time1 = df.parse(date1).getTime();
        long time2 = df.parse(date2).getTime();
        return (int) ((time2 - time1) / 1000 / 3600 / 24) + 1;
    }

    /**
     * Replaces the listener given to the constructor; rows read the field at click time, so the
     * change applies at once.
     */
    public void setCardButtonClickListener(CardButtonClickListener listener) {
        this.mCardButtonClickListener = listener;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not show until this is called again.
     */
    public void notifyDataSetChanged(List<ItemMemberCard> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Receives the card whose action button was tapped; the caller decides what the action does.
     */
    public interface CardButtonClickListener {
        void onCardButtonClick(ItemMemberCard card);
    }

    public enum Type {
        Member,
        Receptionist,
    }

}
