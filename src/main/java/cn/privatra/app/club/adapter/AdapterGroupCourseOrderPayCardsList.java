/*
 * Shows the payment cards available for a group course order, one row per ItemPayCourseOrderCard,
 * with a name line, a prompt line, a status icon and a background chosen from the card type, leave
 * state, enabled state and selection. Callers load cards with notifyDataSetChanged(List), which
 * copies them in and auto-selects the first usable time card, reporting it through the listener
 * given to setDefaultSelectedTimeCard. notifyCardStatus(position) later moves the selection to one
 * row. The selection lives in each item's isSelected flag, so it is written onto the same objects
 * the caller passed in. The listener has to be set before any list holding a usable time card is
 * loaded, because it is called without a null check.
 */
package cn.privatra.app.club.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemPayCourseOrderCard;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterGroupCourseOrderPayCardsList extends BaseAdapter {
    private Context mContext;
    /**
     * Row data, filled only by notifyDataSetChanged(List); selection is kept by flipping
     * isSelected on these items rather than in a separate index.
     */
    private List<ItemPayCourseOrderCard> mItems;
    /**
     * Gets the time card picked automatically during loading; invoked unguarded, so it must be
     * non-null whenever a usable time card arrives.
     */
    private OnSelectTimeCardListener mOnSelectTimeCardListener;

    public AdapterGroupCourseOrderPayCardsList(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemPayCourseOrderCard getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public @SuppressLint("DefaultLocale")
    View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_group_course_order_pay_card, null);
            holder.tvCardName = (TextView) convertView.findViewById(R.id.tv_group_course_order_pay_card_name);
            holder.tvCardPromptInfo = (TextView) convertView.findViewById(R.id.tv_group_course_order_pay_card_prompt_info);
            holder.ivCardStatus = (ImageView) convertView.findViewById(R.id.iv_group_course_order_pay_card_status);
            holder.cardContentView = convertView.findViewById(R.id.lay_group_course_order_pay_card_content);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        ItemPayCourseOrderCard item = getItem(position);
        // Joins the card name and its charges rule, e.g. "Gold" and "2 per class" become "Gold, 2
        // per class".
        holder.tvCardName.setText(String.format("%s, %s", item.cardName, item.cardPayChargesRule));
        // Resetting to the selector undoes a disable icon left on a recycled row; setSelected then
        // picks the checked or unchecked state from the item.
        holder.ivCardStatus.setImageResource(R.drawable.selector_group_course_order_pay_card_status);
        holder.ivCardStatus.setSelected(item.isSelected);

        // A coach card on leave shows the unusable prompt, the neutral background and the disable
        // icon; otherwise it shows its remaining times and gets the coach background only when
        // selected.
        if (item.cardType == ItemPayCourseOrderCard.PayChargesCardType.PersonalCoachCard) {
            if (item.isOnLeave) {
                holder.tvCardPromptInfo.setText(R.string.txt_group_course_order_pay_coach_card_disable_use);
                holder.cardContentView.setBackgroundResource(R.drawable.ic_group_course_order_pay_card_unselected_bg);
                holder.ivCardStatus.setImageResource(R.drawable.ic_group_course_order_pay_card_disable);
            } else {
                holder.tvCardPromptInfo.setText(String.format(mContext.getString(R.string.txt_group_course_order_pay_card_remain_times), item.cardRemainTimes));
                holder.cardContentView.setBackgroundResource(item.isSelected ? R.drawable.ic_group_course_order_pay_coach_card_bg : R.drawable.ic_group_course_order_pay_card_unselected_bg);
            }
        } else if (item.cardType == ItemPayCourseOrderCard.PayChargesCardType.StoreCard) {
            // Store cards have no leave branch; the remaining-value text is filled from
            // cardRemainTimes.
            holder.cardContentView.setBackgroundResource(item.isSelected ? R.drawable.ic_group_course_order_pay_prepaid_card_bg : R.drawable.ic_group_course_order_pay_card_unselected_bg);
            holder.tvCardPromptInfo.setText(String.format(mContext.getString(R.string.txt_group_course_order_pay_card_remain_value), item.cardRemainTimes));
        } else if (item.cardType == ItemPayCourseOrderCard.PayChargesCardType.TimeCard) {
            if (item.isOnLeave) {
                holder.ivCardStatus.setImageResource(R.drawable.ic_group_course_order_pay_card_disable);
                holder.cardContentView.setBackgroundResource(R.drawable.ic_group_course_order_pay_card_unselected_bg);
                // A due time of 0 is shown as the "none" text; any other value is formatted as
                // yyyy-MM-dd, both when on leave and when active.
                holder.tvCardPromptInfo.setText(String.format(mContext.getString(R.string.txt_group_course_order_pay_card_time_card_on_leave),
                        item.cardDueTime == 0 ? mContext.getString(R.string.txt_group_course_order_pay_card_none) : DateUtils.formatDate(item.cardDueTime, "yyyy-MM-dd")));
            } else {
                holder.tvCardPromptInfo.setText(String.format(mContext.getString(R.string.txt_group_course_order_pay_card_due_time),
                        item.cardDueTime == 0 ? mContext.getString(R.string.txt_group_course_order_pay_card_none) : DateUtils.formatDate(item.cardDueTime, "yyyy-MM-dd")));
                holder.cardContentView.setBackgroundResource(item.isSelected ? R.drawable.ic_group_course_order_pay_time_card_bg : R.drawable.ic_group_course_order_pay_card_unselected_bg);
            }
        } else if (item.cardType == ItemPayCourseOrderCard.PayChargesCardType.TimesCard) {
            // Times cards follow the same on-leave and active pattern as coach cards, with their
            // own selected background.
            if (item.isOnLeave) {
                holder.tvCardPromptInfo.setText(R.string.txt_group_course_order_pay_coach_card_disable_use);
                holder.cardContentView.setBackgroundResource(R.drawable.ic_group_course_order_pay_card_unselected_bg);
                holder.ivCardStatus.setImageResource(R.drawable.ic_group_course_order_pay_card_disable);
            } else {
                holder.cardContentView.setBackgroundResource(item.isSelected ? R.drawable.ic_group_course_order_pay_times_card_bg : R.drawable.ic_group_course_order_pay_card_unselected_bg);
                holder.tvCardPromptInfo.setText(String.format(mContext.getString(R.string.txt_group_course_order_pay_card_remain_times), item.cardRemainTimes));
            }
        }
        // Applied after the type branches, so a card the server marks unusable always looks
        // disabled, whatever its type or selection.
        if (!item.isCardEnableUse) {
            // Uses the card's own disable message when present, falling back to the generic
            // disabled text when it is null or empty.
            holder.tvCardPromptInfo.setText(TextUtils.isEmpty(item.cardDisableUsePrompt) ? mContext.getString(R.string.txt_group_course_order_pay_card_disable) : item.cardDisableUsePrompt);
            holder.ivCardStatus.setImageResource(R.drawable.ic_group_course_order_pay_card_disable);
            holder.cardContentView.setBackgroundResource(R.drawable.ic_group_course_order_pay_card_unselected_bg);
        }
        return convertView;
    }

    /**
     * A null list empties the adapter and refreshes without any auto-selection. Otherwise the
     * first TimeCard that is enabled and not on leave becomes the only selected card. For types
     * [StoreCard, TimeCard on leave, TimeCard usable] the index is 2. When no such card exists,
     * the incoming isSelected flags are kept as given.
     */
    public void notifyDataSetChanged(List<ItemPayCourseOrderCard> items) {
        mItems.clear();
        if (items == null) {
            notifyDataSetChanged();
            return;
        }
        mItems.addAll(items);
        int index = -1;
        for (int i = 0; i < mItems.size(); i++) {
            ItemPayCourseOrderCard card = mItems.get(i);
            if (card.cardType == ItemPayCourseOrderCard.PayChargesCardType.TimeCard && card.isCardEnableUse && !card.isOnLeave) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            for (ItemPayCourseOrderCard cards : mItems) {
                cards.isSelected = false;
            }
            mItems.get(index).isSelected = true;
            mOnSelectTimeCardListener.onSelectedItem(mItems.get(index));
        }
        notifyDataSetChanged();
    }

    public void setDefaultSelectedTimeCard(OnSelectTimeCardListener listener) {
        mOnSelectTimeCardListener = listener;
    }

    /**
     * Leaves exactly one row selected, the given position, and applies no enabled or leave check.
     * A position outside the list throws before any flag changes.
     */
    public void notifyCardStatus(int position) {
        mItems.get(position).isSelected = true;
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).isSelected = (i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the row's view lookups; stored as the row's tag so findViewById runs only when a row
     * is first inflated.
     */
    class ViewHolder {
        TextView tvCardName;
        TextView tvCardPromptInfo;
        ImageView ivCardStatus;
        View cardContentView;
    }


    public interface OnSelectTimeCardListener {
        void onSelectedItem(ItemPayCourseOrderCard card);
    }
}
