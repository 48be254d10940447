/*
 * Backs a list of schedule users, showing one name per row and fading the row that is being
 * dragged. Callers load rows with notifyDataSetChanged(List) to replace the list or
 * notifyDataSetChangedMore to append, and they drive dragging with setDraggingItemPosition and
 * finishDragging, each of which redraws the list. getView reuses inflated rows through a
 * ViewHolder kept in the view tag.
 */
package cn.privatra.app.order.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.order.model.ItemScheduleVipUser;

import java.util.ArrayList;
import java.util.List;

public class AdapterScheduleDayStudentList extends BaseAdapter {

    private Context             mContext;
    private List<ItemScheduleVipUser> mItems;

    /**
     * Index of the dragged row, or -1 when nothing is dragged, so that no row matches.
     */
    private int mDraggingItemPosition;

    public AdapterScheduleDayStudentList(Context context) {
        this.mContext             = context;
        this.mItems               = new ArrayList<>();

        mDraggingItemPosition = -1;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemScheduleVipUser getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The dragged row gets view type 1, so its recycled view is pooled apart from those of
        // ordinary rows.
        return position != mDraggingItemPosition ? 0 : 1;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_schedule_day_student, null);

            holder.tvName = (TextView) convertView.findViewById(R.id.tv_schedule_day_student_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemScheduleVipUser item = getItem(position);
        // Both branches set alpha, so a reused view never keeps the half-transparent look of a row
        // dragged earlier.
        if (position == mDraggingItemPosition)
            convertView.setAlpha(0.5f);
        else
            convertView.setAlpha(1f);

        // Prefers realName, then nickname. For example, an empty realName and a nickname of "Amy"
        // shows Amy, and the empty-text case clears a name left by a reused view.
        if (!TextUtils.isEmpty(item.realName)) {
            holder.tvName.setText(item.realName);
        } else if(!TextUtils.isEmpty(item.nickname)) {
            holder.tvName.setText(item.nickname);
        } else {
            holder.tvName.setText("");
        }

        return convertView;
    }

    public void notifyDataSetChanged(List<ItemScheduleVipUser> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends after the current rows instead of replacing them.
     */
    public void notifyDataSetChangedMore(List<ItemScheduleVipUser> items) {
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setDraggingItemPosition(int position) {
        mDraggingItemPosition = position;
        notifyDataSetChanged();
    }

    public void finishDragging() {
        mDraggingItemPosition = -1;
        notifyDataSetChanged();
    }

    public class ViewHolder{
        private TextView    tvName;
    }
}
