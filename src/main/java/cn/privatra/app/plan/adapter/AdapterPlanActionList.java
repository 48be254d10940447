/*
 * List adapter that renders action items into recycled rows and passes taps on each row's add area
 * to a listener, along with the tapped item. Each row shows the item's name, a gray difficulty
 * icon and a remote icon, with a default drawable while it loads. Child views are cached in a
 * Holder kept as the row's tag. The add area's tag holds the row position, so one shared click
 * handler can look the item up again. The data is either replaced outright or appended to, and
 * each change refreshes the list.
 */
package cn.privatra.app.plan.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.plan.model.ItemAction;

import java.util.ArrayList;
import java.util.List;

public class AdapterPlanActionList extends BaseAdapter
        implements View.OnClickListener {

    private Activity mActivity;
    private List<ItemAction> mItems;
    private OnAddButtonClickListener mOnAddButtonClickListener;

    public AdapterPlanActionList(Activity activity, OnAddButtonClickListener listener) {
        this.mActivity = activity;
        this.mOnAddButtonClickListener = listener;

        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemAction getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's own id is used as the row id rather than the position.
        return mItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Child views are inflated and looked up only when there is no recycled row; otherwise the
        // Holder comes back from the tag, which is why every new row must store one.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_plan_action, null);
            holder = new Holder();

            holder.ivAction = (RoundedImageView) convertView.findViewById(R.id.iv_action_list_item);
            holder.tvAction = (TextView) convertView.findViewById(R.id.tv_action_list_item_title);
            holder.ivDifficulty = (ImageView) convertView.findViewById(R.id.iv_action_list_item_difficulty);
            holder.layAddAction = convertView.findViewById(R.id.lay_action_list_item_add);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemAction item = getItem(position);
        holder.tvAction.setText(item.name);
        holder.ivDifficulty.setImageResource(item.getDifficultyGrayRes());
        ImageUtils.loadImage(mActivity, item.icon, holder.ivAction, R.drawable.default_action);

        // The position is tagged again on every bind because a recycled row may last have shown a
        // different item; onClick reads this tag back to find the item.
        holder.layAddAction.setTag(position);
        holder.layAddAction.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Unboxes the Integer position set in getView; the click is then resolved against the
        // current list contents.
        int position = (int) view.getTag();
        mOnAddButtonClickListener.onClick(getItem(position));
    }

    /**
     * Clears before copying, so afterwards the adapter holds exactly the given items in their
     * given order.
     */
    public void notifyDataSetChanged(List<ItemAction> list) {
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing items, for paging; items already present are not checked for
     * repeats.
     */
    public void notifyDataSetChangedMore(List<ItemAction> list) {
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    static class Holder {
        RoundedImageView ivAction;
        TextView tvAction;
        ImageView ivDifficulty;
        View layAddAction;
    }

    public interface OnAddButtonClickListener {
        void onClick(ItemAction item);
    }
}
