/*
 * Lists joined clubs in a ListView, each row with an image, a name, a description and a join
 * button. The adapter is itself the click listener for every join button. It reads the row
 * position stored as the button's tag and passes the matching item to the
 * OnJoinButtonClickListener given to the constructor. notifyDataSetChanged(List) replaces the
 * displayed list.
 */
package cn.privatra.app.club.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubJoined;
import cn.privatra.app.common.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterClubJoinedList extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<ItemClubJoined> mItems;
    private OnJoinButtonClickListener mListener;

    public AdapterClubJoinedList(Context context, OnJoinButtonClickListener listener) {
        mContext = context;
        mListener = listener;
        mItems = new ArrayList<ItemClubJoined>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemClubJoined getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are not stable across list replacement.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A row is inflated and its views looked up only when no recycled view is offered; the
        // holder rides on the row's tag for later reuse.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_club_joined, null);
            vh = new ViewHolder();
            vh.ivClub = (ImageView) convertView.findViewById(R.id.iv_club_joined);
            vh.tvClubName = (TextView) convertView.findViewById(R.id.tv_club_joined_name);
            vh.tvDes = (TextView) convertView.findViewById(R.id.tv_club_joined_des);
            vh.tvJoin = (TextView) convertView.findViewById(R.id.tv_club_joined_join);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        ItemClubJoined item = getItem(position);
        ImageUtils.loadImage(mContext, item.image, vh.ivClub, R.drawable.default_img);
        vh.tvClubName.setText(item.name);
        vh.tvDes.setText(item.des);
        // The listener and position tag are set on every bind because a recycled row's button
        // still carries the position of the row it showed before.
        vh.tvJoin.setOnClickListener(this);
        vh.tvJoin.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        // With a null listener, taps on the join button are ignored.
        if (mListener != null) {
            mListener.onClick(mItems.get(position));
        }
    }

    public void notifyDataSetChanged(List<ItemClubJoined> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView ivClub;
        TextView tvClubName;
        TextView tvDes;
        TextView tvJoin;
    }

    /**
     * Receives the whole tapped item rather than its position, so callers need no access to the
     * adapter's list.
     */
    public interface OnJoinButtonClickListener {
        void onClick(ItemClubJoined item);
    }
}
