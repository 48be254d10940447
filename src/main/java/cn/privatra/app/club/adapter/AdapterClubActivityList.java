/*
 * Shows club activities in a RecyclerView, each row with a title, an optional time, a status badge
 * and a cover image. The adapter keeps its own list in mItems. notifyDataSetChanged(List) replaces
 * that list and notifyDataSetChangedLoadMore appends to it, and both refresh every row. When a row
 * is bound, its position is stored as a tag on the cover image. One shared click listener reads
 * that tag back to find the item. Depending on the item's type, it then opens a web page at the
 * item's url or the together screen.
 */
package cn.privatra.app.club.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityTogether;
import cn.privatra.app.club.model.ItemClubActivity;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterClubActivityList extends RecyclerView.Adapter {
    private Context mContext;
    private List<ItemClubActivity> mItems;
    /**
     * One listener instance serves every row, so it can't hold a row of its own and must find the
     * item through the position tag.
     */
    private View.OnClickListener mOnItemClickListener;

    public AdapterClubActivityList(Context context) {
        mContext = context;
        mOnItemClickListener = new OnItemClickListener();
        // Starts empty, so getItemCount returns 0 until data is supplied.
        mItems = new ArrayList<ItemClubActivity>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's root take its layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_club_activity, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        ItemClubActivity item = mItems.get(position);
        vh.tvTitle.setText(item.title);
        // A startTime of 0 means no time is shown; the text is cleared explicitly because a
        // recycled holder would otherwise keep the previous row's time.
        if (item.startTime == 0) {
            vh.tvTime.setText("");
        } else {
            vh.tvTime.setText(item.timeStr);
        }
        // Status codes 0 to 4 each pick a label, and only 3 (finished) uses the finished
        // background. Any other value clears the text and uses a transparent background, so a
        // recycled badge never keeps an old status.
        if (item.status == 0) {
            vh.tvStatus.setText(R.string.txt_club_activity_status_not_start);
            vh.tvStatus.setBackgroundResource(R.drawable.ic_club_activity_status_normal);
        } else if (item.status == 1) {
            vh.tvStatus.setText(R.string.txt_club_activity_status_enroll);
            vh.tvStatus.setBackgroundResource(R.drawable.ic_club_activity_status_normal);
        } else if (item.status == 2) {
            vh.tvStatus.setText(R.string.txt_club_activity_status_started);
            vh.tvStatus.setBackgroundResource(R.drawable.ic_club_activity_status_normal);
        } else if (item.status == 3) {
            vh.tvStatus.setText(R.string.txt_club_activity_status_finished);
            vh.tvStatus.setBackgroundResource(R.drawable.ic_club_activity_status_finished);
        } else if(item.status == 4){
            vh.tvStatus.setText(R.string.txt_club_activity_status_enroll_finished);
            vh.tvStatus.setBackgroundResource(R.drawable.ic_club_activity_status_normal);
        } else {
            vh.tvStatus.setText("");
            vh.tvStatus.setBackgroundResource(R.drawable.shape_transparent);
        }

        // The tag is keyed by a resource id and rewritten on every bind, because the holder may
        // now show a different position than when it was created.
        vh.ivActivity.setTag(R.id.id_view_position_tag, position);
        vh.ivActivity.setOnClickListener(mOnItemClickListener);
        ImageUtils.loadImage(mContext, item.cover, vh.ivActivity, R.drawable.default_img_fit);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Replaces the whole list, then calls the inherited no-argument refresh; passing null makes
     * ArrayList.addAll throw.
     */
    public void notifyDataSetChanged(List<ItemClubActivity> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a page after the existing items but still refreshes every row, not just the inserted
     * range.
     */
    public void notifyDataSetChangedLoadMore(List<ItemClubActivity> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivActivity;
        TextView tvTitle;
        TextView tvTime;
        TextView tvStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            ivActivity = (ImageView) itemView.findViewById(R.id.iv_club_activity);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_club_activity_name);
            tvTime = (TextView) itemView.findViewById(R.id.tv_club_activity_time);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_club_activity_status);
        }
    }

    private class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemClubActivity itemClubActivity = mItems.get(position);
            // The constant string is on the left, so a null type matches neither branch and the
            // tap does nothing.
            if ("customACTIVITY".equals(itemClubActivity.type)) {
                ActivityWeb.redirectToActivity(mContext, itemClubActivity.url, mContext.getString(R.string.txt_club_activity_title));
            } else if ("systemACTIVITY".equals(itemClubActivity.type) ) {
                ActivityTogether.redirectToActivity(mContext);
            }

        }
    }
}
