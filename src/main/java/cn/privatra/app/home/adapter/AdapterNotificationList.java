/*
 * Lists notifications under sticky date headers. getView binds each notification's image, title,
 * time and optional content. getHeaderView binds the date header, and getHeaderId groups rows by a
 * number built from the date string. Both kinds of view are recycled through holders stored in the
 * view tag. notifyDataChange replaces the items and notifyMoreData appends them, and both still
 * refresh when given a null or empty list.
 */
package cn.privatra.app.home.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.widget.stickylistview.StickyListHeadersAdapter;
import cn.privatra.app.home.model.ItemNotification;

import java.util.ArrayList;
import java.util.List;

public class AdapterNotificationList extends BaseAdapter implements StickyListHeadersAdapter {

    private List<ItemNotification> mItems;
    private Context mContext;

    public AdapterNotificationList(Context context) {
        mItems = new ArrayList<ItemNotification>();
        mContext = context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemNotification getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        Holder holder = null;
        View itemView = null;
        // A null converView inflates the row once and caches its child views in a Holder; recycled
        // rows reuse it from the tag.
        if (converView == null) {
            holder = new Holder();
            itemView = View.inflate(mContext, R.layout.item_notifycation, null);

            holder.tvTitle = (TextView) itemView.findViewById(R.id.tv_notify_item_title);
            holder.tvTime = (TextView) itemView.findViewById(R.id.tv_notify_item_time);
            holder.tvContent = (TextView) itemView.findViewById(R.id.tv_notify_item_content);
            holder.iv = (ImageView) itemView.findViewById(R.id.iv_notify_item);

            itemView.setTag(holder);
        } else {
            holder = (Holder) converView.getTag();
            itemView = converView;
        }

        ItemNotification item = getItem(position);
        // The default drawable stands in while the image loads.
        ImageUtils.loadImage(mContext, item.image, holder.iv, R.drawable.default_img);
        holder.tvTitle.setText(item.title);
        holder.tvTime.setText(item.timeStr);
        // 没有正文时隐藏
        if (TextUtils.isEmpty(item.content)) {
            holder.tvContent.setVisibility(View.GONE);
        } else {
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(item.content);
        }

        return itemView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder = null;
        View itemView = null;

        // Header views are recycled the same way, with a HeaderHolder in the tag.
        if (convertView == null) {
            holder = new HeaderHolder();
            itemView = LayoutInflater.from(mContext).inflate(R.layout.header_notify_sticky, null);
            holder.tvDate = (TextView) itemView.findViewById(R.id.tv_notify_header_date);
            itemView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
            itemView = convertView;
        }

        // The header shows dateStr of the row at this position, so rows that share a header id
        // should carry matching date text.
        ItemNotification item = getItem(position);
        holder.tvDate.setText(item.dateStr);

        return itemView;
    }

    @Override
    public long getHeaderId(int position) {
        ItemNotification item = getItem(position);
        return Integer.parseInt(item.dateStr.substring(0, 2) + item.dateStr.substring(3, 5));
    }

    /**
     * A null or empty list leaves the current items in place instead of clearing them, though the
     * list is still refreshed.
     */
    public void notifyDataChange(List<ItemNotification> items) {
        if (items != null && items.size() > 0) {
            mItems.clear();
            mItems.addAll(items);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Appends items after the current ones; a null or empty list adds nothing.
     */
    public void notifyMoreData(List<ItemNotification> items) {
        if (items != null && items.size() > 0) {
            mItems.addAll(items);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Caches the row's image, title, time and content views.
     */
    class Holder {
        ImageView iv;
        TextView tvTitle;
        TextView tvTime;
        TextView tvContent;
    }

    class HeaderHolder {
        TextView tvDate;
    }

}
