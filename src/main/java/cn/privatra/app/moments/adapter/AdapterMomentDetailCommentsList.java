package cn.privatra.app.moments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.moments.model.ItemMoments;
import cn.privatra.app.moments.model.ItemMomentsComment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a flat list where each top-level comment is followed directly by its replies; formatItems
 * builds that order and the reply padding logic depends on it.
 */
public class AdapterMomentDetailCommentsList extends BaseAdapter {

    private Context mContext;
    private List<ItemMomentsComment> mItems;

    private OnCommentUserClickListener mOnUserClickListener;
    private OnCommentImageClickListener mOnImageClickListener;

    public AdapterMomentDetailCommentsList(Context context) {
        super();
        mContext = context;
        mOnUserClickListener = new OnCommentUserClickListener();
        mOnImageClickListener = new OnCommentImageClickListener();
        mItems = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Replies use view type 0 and top-level comments type 1, so a recycled row always carries
        // the holder class matching its item.
        boolean isRecomment = getItem(position).isRecomment;
        return isRecomment ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values getItemViewType returns, or recycled
        // views could be handed to the wrong layout.
        return 2;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMomentsComment getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemMomentsComment item = getItem(position);

        HolderComment holderComment = null;
        HolderRecomment holderRecomment = null;
        if (convertView == null) {
            if (!item.isRecomment) {//评论
                convertView = View.inflate(mContext, R.layout.item_moment_detail_comment, null);
                holderComment = new HolderComment();

                holderComment.layDivide = convertView.findViewById(R.id.lay_moment_detail_comments_item_divide);
                holderComment.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_moment_detail_comments_item_avatar);
                holderComment.tvName = (TextView) convertView.findViewById(R.id.tv_moment_detail_comments_item_name);
                holderComment.ivCoachFlag = (ImageView) convertView.findViewById(R.id.iv_moment_detail_comments_item_coach);
                holderComment.tvTime = (TextView) convertView.findViewById(R.id.tv_moment_detail_comments_item_time);
                holderComment.tvContent = (TextView) convertView.findViewById(R.id.tv_moment_detail_comments_item_content);
                holderComment.ivPicture = (ImageView) convertView.findViewById(R.id.iv_moment_detail_comments_item_picture);

                convertView.setTag(holderComment);
            } else {//回复
                convertView = View.inflate(mContext, R.layout.item_moment_detail_recomment, null);
                holderRecomment = new HolderRecomment();

                holderRecomment.tvName = (TextView) convertView.findViewById(R.id.tv_moment_detail_recomments_item_name);
                holderRecomment.tvContent = (TextView) convertView.findViewById(R.id.tv_moment_detail_recomments_item_content);
                holderRecomment.layTopPadding = convertView.findViewById(R.id.lay_moments_detail_recomments_item_top_padding);
                holderRecomment.layBottomPadding = convertView.findViewById(R.id.lay_moments_detail_recomments_item_bottom_padding);

                convertView.setTag(holderRecomment);
            }
        } else {
            // The cast is sound only because the list recycles views by view type, so the tag
            // holds the matching holder.
            if (!item.isRecomment) {//评论
                holderComment = (HolderComment) convertView.getTag();
            } else {//回复
                holderRecomment = (HolderRecomment) convertView.getTag();
            }
        }

        if (!item.isRecomment) {
            ImageUtils.loadImage(mContext, item.user.avatar, holderComment.ivAvatar, R.drawable.default_avatar);
            holderComment.tvName.setText(item.user.name);
            holderComment.ivCoachFlag.setVisibility(item.user.coachId != 0 ? View.VISIBLE : View.GONE);
            holderComment.tvTime.setText(ItemMoments.formatDateForMoments(mContext, item.publishTime));
            if (item.type == ItemMomentsComment.Type.Text) {
                holderComment.tvContent.setText(item.content);
                holderComment.tvContent.setVisibility(View.VISIBLE);
                holderComment.ivPicture.setVisibility(View.GONE);
            } else if (item.type == ItemMomentsComment.Type.Image) {
                ImageUtils.loadImage(mContext, item.content, holderComment.ivPicture, R.drawable.default_img);
                holderComment.tvContent.setVisibility(View.GONE);
                holderComment.ivPicture.setVisibility(View.VISIBLE);
            }

            // Click handlers read the row index from this tag, so it must be reset on every bind;
            // recycled views otherwise keep a stale position.
            holderComment.ivAvatar.setTag(R.id.id_view_position_tag, position);
            holderComment.tvName.setTag(R.id.id_view_position_tag, position);
            holderComment.ivAvatar.setOnClickListener(mOnUserClickListener);
            holderComment.tvName.setOnClickListener(mOnUserClickListener);

            holderComment.ivPicture.setOnClickListener(mOnImageClickListener);

            // The first row has nothing above it, so its divider stays hidden.
            holderComment.layDivide.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            holderComment.ivPicture.setTag(R.id.id_view_position_tag, position);

            int availableWidth = ScreenUtils.getScreenWidth(mContext);
            // A zero width or height means the size is unknown; a square of one fifth of the
            // screen width is used instead. On a 1080 px screen that is 216 x 216.
            if (0 == item.imageWidth * item.imageHeight) {
                // This writes into the item itself, so later binds see the fallback size and skip
                // this branch.
                item.imageWidth = item.imageHeight = availableWidth / 5;
            }
            // Bounds passed as max and min of width and height: half the screen width and one
            // fifth of it, e.g. 540 and 216 on a 1080 px screen.
            ImageUtils.resizeView(holderComment.ivPicture, item.imageWidth, item.imageHeight, new int[]{availableWidth / 2, availableWidth / 5, availableWidth / 2, availableWidth / 5});
        } else {
            holderRecomment.tvName.setText(String.format("%s: ", item.user.name));
            holderRecomment.tvContent.setText(String.format("%s  %s", item.user.name + ": ", item.content));
            holderRecomment.tvName.setTag(R.id.id_view_position_tag, position);
            holderRecomment.tvName.setOnClickListener(mOnUserClickListener);

            // A reply is never at position 0 because formatItems puts its parent before it, so
            // position - 1 is always a valid index here.
            holderRecomment.layTopPadding.setVisibility(getItem(position - 1).isRecomment ? View.GONE : View.VISIBLE);
            // The size check comes first so that getItem(position + 1) is not reached for the last
            // row.
            holderRecomment.layBottomPadding.setVisibility(position == mItems.size() - 1 || !getItem(position + 1).isRecomment ? View.VISIBLE : View.GONE);


        }

        return convertView;
    }

    /**
     * Replaces all rows, while notifyDataSetChangedLoadMore appends; both flatten the replies
     * before storing.
     */
    public void notifyDataSetChanged(List<ItemMomentsComment> list) {
        mItems.clear();
        mItems.addAll(formatItems(list));
        notifyDataSetChanged();
    }

    public void notifyDataSetChangedLoadMore(List<ItemMomentsComment> list) {
        mItems.addAll(formatItems(list));
        notifyDataSetChanged();
    }

    //只获取主评论
    public ItemMomentsComment getMainCommentItem(int position) {
        ItemMomentsComment item;
        for (int i = position; i >= 0; i--) {
            item = getItem(i);
            if (!item.isRecomment) {
                return item;
            }
        }
        return null;
    }

    /**
     * 嵌套子评论
     *
     * @param list original data
     * @return formatted data
     */
    private List<ItemMomentsComment> formatItems(List<ItemMomentsComment> list) {
        List<ItemMomentsComment> data = new ArrayList<>();
        ItemMomentsComment parent;
        for (int i = 0; i < list.size(); i++) {
            parent = list.get(i);
            data.add(parent);
            data.addAll(parent.recomments);
        }
        return data;
    }

    private class HolderComment {
        View layDivide;
        ImageView ivAvatar;
        TextView tvName;
        ImageView ivCoachFlag;
        TextView tvTime;
        TextView tvContent;
        ImageView ivPicture;
    }

    private class HolderRecomment {
        TextView tvName;
        TextView tvContent;
        //前一条不是回复时显示
        View layTopPadding;
        //后一条不是回复或为最后一条时显示
        View layBottomPadding;
    }


    private class OnCommentUserClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    private class OnCommentImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the position stored during binding; unboxing fails if the tag was never set on
            // this view.
            int pos = (int) v.getTag(R.id.id_view_position_tag);
            ItemMomentsComment item = getItem(pos);

            // Only image comments open the viewer, because for them content holds the image
            // address.
            if (item.type == ItemMomentsComment.Type.Image) {
                ActivityImageViewer.redirectToActivity(mContext, item.content);
            }
        }
    }

}
