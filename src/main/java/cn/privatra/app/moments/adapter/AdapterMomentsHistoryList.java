package cn.privatra.app.moments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.adapter.BaseFooterListAdapter;
import cn.privatra.app.common.model.BaseViewHolder;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.moments.model.ItemMomentsHistory;

/**
 * 课圈与我相关
 */
public class AdapterMomentsHistoryList extends BaseFooterListAdapter<ItemMomentsHistory> {

    public AdapterMomentsHistoryList(Context context) {
        super(context);
    }

    @Override
    protected View initConvertView(int position) {
        Holder holder = new Holder();

        View root = View.inflate(mContext, R.layout.item_moments_history_list, null);
        holder.ivAvatar = (ImageView) root.findViewById(R.id.iv_moments_history_item_avatar);
        holder.tvName = (TextView) root.findViewById(R.id.tv_moments_history_item_name);
        holder.tvTime = (TextView) root.findViewById(R.id.tv_moments_history_item_time);
        holder.tvComment = (TextView) root.findViewById(R.id.tv_moments_history_item_comment);
        holder.tvContent = (TextView) root.findViewById(R.id.tv_moments_history_item_content);
        holder.ivContent = (ImageView) root.findViewById(R.id.iv_moments_history_item_picture);
        holder.bvUnread = (BadgeView) root.findViewById(R.id.bv_moments_history_item_unread);

        // The base class takes the holder from this tag and passes it to setItemData.
        root.setTag(holder);
        return root;
    }

    @Override
    protected void setItemData(int position, BaseViewHolder baseViewHolder) {
        Holder holder = (Holder) baseViewHolder;
        ItemMomentsHistory item = getItem(position);

        ImageUtils.loadImage(mContext, item.avatar, holder.ivAvatar, R.drawable.default_avatar);
        holder.tvName.setText(item.name);
        holder.tvTime.setText(ItemMomentsHistory.formatDate(mContext, item.time));

        // For types other than these three the summary text is not set, so a recycled row keeps
        // its old text.
        if (item.type == ItemMomentsHistory.Type.Liked) {
            holder.tvComment.setText(R.string.txt_moments_liked_item);
        } else if (item.type == ItemMomentsHistory.Type.Moment) {
            holder.tvComment.setText(mContext.getString(R.string.txt_moments_history_list_posted_item, item.commentText));
        } else if (item.type == ItemMomentsHistory.Type.Comment) {
            // A comment by the current user uses its own wording, chosen by comparing with the
            // saved user id.
            if (item.userId == SPUtils.getInstance().getCurrentUserId()) {
                holder.tvComment.setText(mContext.getString(R.string.txt_moments_history_list_commented_item_myself, item.commentText));
            } else {
                holder.tvComment.setText(mContext.getString(R.string.txt_moments_history_list_commented_item, item.commentText));
            }
        }

        // If an image is present it replaces the text; the two views are always set to opposite
        // visibility so a recycled row never shows both.
        if (!TextUtils.isEmpty(item.image)) {
            holder.tvContent.setVisibility(View.GONE);
            holder.ivContent.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(mContext, item.image, holder.ivContent, R.drawable.default_avatar);
        } else {
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.ivContent.setVisibility(View.GONE);
            holder.tvContent.setText(item.text);
        }

        // Set on every bind so a recycled row does not show the previous item's count.
        holder.bvUnread.setCount(item.unreadCount);
    }

    static class Holder extends BaseViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvTime;
        TextView tvComment;
        TextView tvContent;
        ImageView ivContent;
        BadgeView bvUnread;
    }
}
