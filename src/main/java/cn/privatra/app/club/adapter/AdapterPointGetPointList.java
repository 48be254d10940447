/*
 * Lists the ways to earn points, each row showing an ItemPointGetPoint's title and description.
 * Rows are replaced as a whole or appended page by page, and each change refreshes the list.
 */
package cn.privatra.app.club.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemPointGetPoint;

import java.util.ArrayList;
import java.util.List;

public class AdapterPointGetPointList extends BaseAdapter {
    private Context mContext;
    private List<ItemPointGetPoint> mItems;

    public AdapterPointGetPointList(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemPointGetPoint getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates and caches a row only when none is recycled; both text fields are overwritten on
     * every bind, so no previous row's text remains.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_point_get_point, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_point_get_point_item_title);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_point_get_point_item_des);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        ItemPointGetPoint item = getItem(position);
        holder.tvTitle.setText(item.title);
        holder.tvDescription.setText(item.des);
        return convertView;
    }

    /**
     * Replaces every row with the given items, as for a first load or refresh.
     */
    public void notifyDataSetChanged(List<ItemPointGetPoint> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a further page after the rows already shown.
     */
    public void notifyDataSetChangedLoadMore(List<ItemPointGetPoint> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Holds the two text views found once per inflated row.
     */
    private class ViewHolder {
        TextView tvTitle;
        TextView tvDescription;
    }
}
