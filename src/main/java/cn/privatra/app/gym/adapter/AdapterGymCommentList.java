/*
 * Renders comment rows with avatar, name, date, star rating, optional text and an image grid, and
 * opens a full-screen viewer when an image is tapped. getView reuses row Holders and hands binding
 * to the static setItemData, which reads only its arguments. Each thumbnail is tagged with its row
 * position and image index. The shared OnImageClickListener parses that tag back and looks the row
 * up in this adapter's list. The list is replaced with notifyDataSetChanged(List) or extended with
 * notifyDataSetChangedMore.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.gym.model.ItemGymComment;

import java.util.ArrayList;
import java.util.List;

public class AdapterGymCommentList extends BaseAdapter {
    private Context mContext;
    private List<ItemGymComment> mItems;
    private OnImageClickListener mOnImageClick;

    public AdapterGymCommentList(Context context) {
        mContext = context;
        // One listener instance serves every thumbnail in every row; the tag on the clicked view
        // says which one was hit.
        mOnImageClick = new OnImageClickListener();
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGymComment getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_gym_comment, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemGymComment item = getItem(position);
        setItemData(mContext, item, holder, position, mOnImageClick);

        return convertView;
    }

    /**
     * Static, and depends only on its arguments, so the same binding works for any Holder and
     * click listener passed in. The position decides the divider margin and is built into each
     * thumbnail's tag.
     */
    public static void setItemData(Context context, ItemGymComment item, final Holder holder, int position, View.OnClickListener onImageClick) {
        ImageUtils.loadImage(context, item.userAvatar, holder.ivAvatar, R.drawable.default_avatar);
        holder.tvName.setText(item.userName);
        holder.tvDate.setText(item.date);
        holder.layStar.setRating(item.starsNum);
        if (TextUtils.isEmpty(item.content)) {
            holder.tvContent.setVisibility(View.GONE);
        } else {
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(item.content);
        }
        // Without images the text may run to 10 lines and the thumbnail container is emptied and
        // hidden. With images the text is cut to 3 lines.
        if (item.images.size() == 0) {
            holder.tvContent.setMaxLines(10);
            holder.layImages.removeAllViews();
            holder.layImages.setVisibility(View.GONE);
        } else {
            holder.tvContent.setMaxLines(3);
            holder.layImages.setVisibility(View.VISIBLE);
            int margin = ScreenUtils.dip2px(context, 14);
            for (int i = 0; i < item.images.size(); i++) {
                // On the last image, surplus thumbnails left from a recycled row are removed. For
                // example, a row that held 5 images and now binds 2 drops children 2..4 when i is
                // 1.
                if (i == item.images.size() - 1 && item.images.size() < holder.layImages.getChildCount()) {
                    holder.layImages.removeViews(item.images.size(), holder.layImages.getChildCount() - item.images.size());
                }
                RoundedImageView iv;
                // Existing child views are reused in order, and new RoundedImageViews are created
                // only when the recycled row has too few.
                if (i < holder.layImages.getChildCount()) {
                    iv = (RoundedImageView) holder.layImages.getChildAt(i);
                } else {
                    iv = new RoundedImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setCornerRadius(ScreenUtils.dip2px(context, 3));
                    holder.layImages.addView(iv);
                }
                FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) iv.getLayoutParams();
                // A single image is passed to resizeView with a third of the screen width for both
                // sides, which is 360px on a 1080px screen. Several images become square tiles of
                // 77/360 of the screen width, which is 231px on a 1080px screen.
                if (item.images.size() == 1) {
                    int screenWidth = ScreenUtils.getScreenWidth(context);
                    int size = screenWidth / 3;
                    ImageUtils.resizeView(iv, size, size, new int[]{screenWidth / 2, screenWidth / 5, screenWidth / 2, screenWidth / 5});
                } else {
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layoutParams.height = ScreenUtils.getScreenWidth(context) * 77 / 360;
                    layoutParams.width = (int) (layoutParams.height * 1);
                }
                // The first three thumbnails get no top margin; every later one gets a 14dp top
                // margin. All of them get a 14dp right margin.
                if (i < 3) {
                    layoutParams.setMargins(0, 0, margin, 0);
                } else {
                    layoutParams.setMargins(0, margin, margin, 0);
                }
                ImageUtils.loadImage(context, item.images.get(i), iv, R.drawable.default_img);
                // The tag joins row position and image index with "split", for example "4split2",
                // which OnImageClickListener splits apart again.
                iv.setTag(R.id.id_view_position_tag, position + "split" + i);
                iv.setOnClickListener(onImageClick);
            }
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.divide.getLayoutParams();
        // The divider starts 16dp from the left under the first row and 51dp under every other
        // row.
        layoutParams.leftMargin = ScreenUtils.dip2px(context, position > 0 ? 51 : 16);
    }

    public void notifyDataSetChanged(List<ItemGymComment> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of comments. A null or empty page leaves the list unchanged and skips
     * the refresh.
     */
    public void notifyDataSetChangedMore(List<ItemGymComment> items) {
        if (null != items && items.size() > 0) {
            mItems.addAll(items);
            notifyDataSetChanged();
        }
    }

    private class OnImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tag "4split2" yields row 4 and index 2, so the viewer opens all images of comment
            // 4 starting at the third one.
            String[] temp = ((String) v.getTag(R.id.id_view_position_tag)).split("split");
            int position = Integer.parseInt(temp[0]);
            int index = Integer.parseInt(temp[1]);
            ActivityImageViewer.redirectToActivity(mContext, getItem(position).images, index);
        }
    }

    /**
     * Public and static so a Holder can be built from any inflated comment layout and passed to
     * setItemData; the view lookups run once, in the constructor.
     */
    public static class Holder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvDate;
        RatingBar layStar;
        TextView tvContent;
        FlowLayout layImages;
        View divide;

        public Holder(View convertView) {
            ivAvatar = (ImageView) convertView.findViewById(R.id.iv_gym_comment_item_avatar);
            tvName = (TextView) convertView.findViewById(R.id.tv_gym_comment_item_name);
            tvDate = (TextView) convertView.findViewById(R.id.tv_gym_comment_item_date);
            layStar = (RatingBar) convertView.findViewById(R.id.lay_gym_comment_item_star);
            tvContent = (TextView) convertView.findViewById(R.id.tv_gym_comment_item_content);
            layImages = (FlowLayout) convertView.findViewById(R.id.fl_gym_comment_item_images);
            divide = convertView.findViewById(R.id.lay_gym_comment_item_divide);
        }
    }
}
