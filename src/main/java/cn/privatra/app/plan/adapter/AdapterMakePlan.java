/*
 * Feeds a ListView that shows a training plan as one flat list of four row kinds: week headers,
 * days, an add-day row and an add-week row, each with its own layout. The rows come from a private
 * copy of the caller's list, and notifyDataSetChanged(List) replaces that copy wholesale. Week and
 * day rows carry a delete button whose click opens a confirm dialog. On confirm, the adapter reads
 * the clicked row's week and day indices and hands them to the IMakePlanDeleteRow callback, which
 * does the actual removal and any refresh.
 */
package cn.privatra.app.plan.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.plan.model.ItemMakePlanRow;

import java.util.ArrayList;
import java.util.List;

public class AdapterMakePlan extends BaseAdapter {
    private Activity mActivity;
    private List<ItemMakePlanRow> mItems;
    /**
     * Each delete listener is one instance shared by every row; the clicked row is found from the
     * position stored in the delete view's tag.
     */
    private View.OnClickListener mOnDeleteWeekBtnClick;
    private View.OnClickListener mOnDeleteDayBtnClick;
    private IMakePlanDeleteRow mOnDelete;

    public AdapterMakePlan(Activity activity, List<ItemMakePlanRow> list, IMakePlanDeleteRow onDelete) {
        mActivity = activity;
        // Copying the list means later edits to the caller's list stay unseen until they are
        // passed in through notifyDataSetChanged(List).
        mItems = new ArrayList<>(list);
        mOnDeleteWeekBtnClick = new OnDeleteWeekBtnClickListener();
        mOnDeleteDayBtnClick = new OnDeleteDayBtnClickListener();
        mOnDelete = onDelete;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's own type field picks the layout, so it must lie between 0 and
        // getViewTypeCount() - 1, or ListView's view recycling fails.
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // There is one type per row kind. Because of this, ListView only passes back a convertView
        // of the same type, which keeps the holder casts below valid.
        return 4;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMakePlanRow getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id shifts when a row above it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        HolderWeek holderWeek = null;
        HolderDay holderDay = null;
        // View types: 0 = week, 1 = day, 2 = add day, 3 = add week
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case ItemMakePlanRow.TYPE_WEEK:
                    holderWeek = new HolderWeek();
                    view = View.inflate(mActivity, R.layout.item_make_plan_row_week, null);
                    holderWeek.ivWeek = (RoundedImageView) view.findViewById(R.id.iv_make_plan_row_week);
                    holderWeek.tvTitle = (TextView) view.findViewById(R.id.tv_make_plan_row_week_title);
                    holderWeek.tvDescription = (TextView) view.findViewById(R.id.tv_make_plan_row_week_description);
                    holderWeek.layDelete = view.findViewById(R.id.lay_make_plan_row_week_delete);
                    view.setTag(holderWeek);
                    break;
                case ItemMakePlanRow.TYPE_DAY:
                    holderDay = new HolderDay();
                    view = View.inflate(mActivity, R.layout.item_make_plan_row_day, null);
                    holderDay.tvDayNumber = (TextView) view.findViewById(R.id.tv_make_plan_row_day_number);
                    holderDay.ivLock = view.findViewById(R.id.iv_make_plan_row_day_lock);
                    holderDay.tvTitle = (TextView) view.findViewById(R.id.tv_make_plan_row_day_title);
                    holderDay.layDelete = view.findViewById(R.id.lay_make_plan_row_day_delete);
                    view.setTag(holderDay);
                    break;
                case ItemMakePlanRow.TYPE_ADD_WEEK:
                    view = View.inflate(mActivity, R.layout.item_make_plan_row_add_week, null);
                    break;
                case ItemMakePlanRow.TYPE_ADD_DAY:
                    view = View.inflate(mActivity, R.layout.item_make_plan_row_add_day, null);
                    break;
            }
        } else {
            view = convertView;
            switch (getItemViewType(position)) {
                case ItemMakePlanRow.TYPE_WEEK:
                    holderWeek = (HolderWeek) view.getTag();
                    break;
                case ItemMakePlanRow.TYPE_DAY:
                    holderDay = (HolderDay) view.getTag();
                    break;
            }
        }
        ItemMakePlanRow item = getItem(position);
        switch (getItemViewType(position)) {
            case ItemMakePlanRow.TYPE_WEEK:
                holderWeek.tvTitle.setText(item.weekTitle);
                holderWeek.tvDescription.setText(item.weekDescription);
                // The position is stored again on every bind because a recycled view may now show
                // a different row; the delete listener reads it back from here.
                holderWeek.layDelete.setTag(position);
                holderWeek.layDelete.setOnClickListener(mOnDeleteWeekBtnClick);
                break;
            case ItemMakePlanRow.TYPE_DAY:
                // dayIndex is zero-based: a dayIndex of 0 shows "Day 1".
                holderDay.tvDayNumber.setText(String.format("Day %s", item.dayIndex + 1));
                holderDay.tvTitle.setText(item.dayTitle);
                if (item.isLocked) {
                    holderDay.ivLock.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the lock icon's space, so rows keep the
                    // same layout whether or not the day is locked.
                    holderDay.ivLock.setVisibility(View.INVISIBLE);
                }
                holderDay.layDelete.setTag(position);
                holderDay.layDelete.setOnClickListener(mOnDeleteDayBtnClick);
                break;
            case ItemMakePlanRow.TYPE_ADD_WEEK:
                break;
            case ItemMakePlanRow.TYPE_ADD_DAY:
                break;
        }
        return view;
    }

    /**
     * Replaces the rows in place, then calls the base notifyDataSetChanged() so the ListView
     * rebinds the rows it shows.
     */
    public void notifyDataSetChanged(List<ItemMakePlanRow> list) {
        mItems.clear();
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    static class HolderWeek {
        RoundedImageView ivWeek;
        TextView tvTitle;
        TextView tvDescription;
        View layDelete;
    }

    static class HolderDay {
        TextView tvDayNumber;
        View ivLock;
        TextView tvTitle;
        View layDelete;
    }

    class OnDeleteWeekBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // This is the position that getView stored when it last bound the row.
            final int position = (Integer) view.getTag();
            DialogUtils.createConfirmDialogWithTitle(mActivity, mActivity.getString(R.string.txt_make_plan_delete_week_title), mActivity.getString(R.string.txt_make_plan_delete_week_content), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onCancel() {
                    // Do nothing
                }

                @Override
                public void onConfirm() {
                    // The row is looked up when the user confirms. Its weekIndex, not the list
                    // position, goes to the callback.
                    mOnDelete.deleteWeek(getItem(position).weekIndex);
                }
            }).show();
        }
    }

    class OnDeleteDayBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final int position = (Integer) view.getTag();
            DialogUtils.createConfirmDialogWithTitle(mActivity, mActivity.getString(R.string.txt_make_plan_delete_day_title), mActivity.getString(R.string.txt_make_plan_delete_day_content), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onCancel() {
                    // Do nothing
                }

                @Override
                public void onConfirm() {
                    // Both indices are passed because the callback identifies a day by its week
                    // and its place within that week.
                    mOnDelete.deleteDay(getItem(position).weekIndex, getItem(position).dayIndex);
                }
            }).show();
        }
    }

    /**
     * Implemented by whoever owns the plan data. The adapter calls it only after the user
     * confirms, and changes no rows itself.
     */
    public interface IMakePlanDeleteRow {
        void deleteWeek(int weekIndex);

        void deleteDay(int weekIndex, int dayIndex);
    }
}
