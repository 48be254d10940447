/*
 * Feeds diary entries (check-ins, check posts and moments posts) into a ListView and binds each
 * row through a recycled Holder. getView shows a day header only at the first row of each run of
 * equal dayTime. It then shows either a check layout or a post layout with text and a FlowLayout
 * grid of thumbnails. One shared text listener and one shared image listener read the row
 * position, and the image index, back from view tags to open a text or image viewer.
 * notifyDataSetChanged(List) replaces the rows, notifyDataSetChangedMore appends rows and
 * removeItem drops one, and each then refreshes the list.
 */
package cn.privatra.app.home.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.ActivityTextViewer;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.home.model.ItemDiary;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的记录-列表适配
 */
public class AdapterDiary extends BaseAdapter {

    /**
     * Backing rows; caller lists are copied into this list with addAll rather than kept.
     */
    private List<ItemDiary> mItems;
    private Context mContext;
    /**
     * One listener instance serves every row; since rows are recycled, the listener learns which
     * item was tapped only from the tag set in getView.
     */
    private View.OnClickListener mOnTextClickListener;
    private View.OnClickListener mOnImageClickListener;
    /**
     * Holds the row view last bound for position 0, handed out by getSecondView; it stays null
     * until position 0 is bound.
     */
    private View mSecondView;

    public AdapterDiary(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemDiary>();

        mOnTextClickListener = new OnTextClickListener();
        mOnImageClickListener = new OnImageClickListener();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemDiary getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        Holder holder = null;
        View itemView = null;

        // A null converView means there is no row to recycle, so the layout is inflated once and
        // its child views are cached in a Holder stored as the view tag; recycled rows reuse that
        // Holder.
        if (converView == null) {
            holder = new Holder();

            itemView = LayoutInflater.from(mContext).inflate(R.layout.item_diary, null);
            holder.layDayTime = itemView.findViewById(R.id.lay_diary_item_day_time);
            holder.tvDayTime = (TextView) itemView.findViewById(R.id.tv_diary_item_day_time);
            holder.tvDayCount = (TextView) itemView.findViewById(R.id.tv_diary_item_day_count);
            holder.tvPostTime = (TextView) itemView.findViewById(R.id.tv_diary_item_post_time);
            holder.tvPostSource = (TextView) itemView.findViewById(R.id.tv_diary_item_post_source);
            holder.tvPostClub = (TextView) itemView.findViewById(R.id.tv_diary_item_post_club);
            holder.layCheck = itemView.findViewById(R.id.lay_diary_item_check);
            holder.tvCheckCount = (TextView) itemView.findViewById(R.id.tv_diary_item_check_count);
            holder.layPost = itemView.findViewById(R.id.lay_diary_item_post_info);
            holder.tvContent = (TextView) itemView.findViewById(R.id.tv_diary_item_content);
            holder.flImages = (FlowLayout) itemView.findViewById(R.id.fl_diary_item_images);

            itemView.setTag(holder);
        } else {
            holder = (Holder) converView.getTag();
            itemView = converView;
        }

        // load data
        ItemDiary item = getItem(position);
        // 日期
        if (position == 0 || !item.dayTime.equals(getItem(position - 1).dayTime)) {
            // The header shows only for position 0 or a row whose dayTime differs from the
            // previous row, so one day's entries must sit next to each other and dayTime must be
            // non-null after position 0.
            holder.layDayTime.setVisibility(View.VISIBLE);
            holder.tvDayTime.setText(item.dayTime);
        } else {
            holder.layDayTime.setVisibility(View.GONE);
        }
        holder.tvPostTime.setText(item.accurateTime);
        // Check rows show the check-in source and no club, check posts show the record source, and
        // only moments posts fill tvPostClub with their club name.
        if (item.type == ItemDiary.Type.Check) {
            // 签到
            holder.tvPostSource.setText(R.string.txt_diary_source_check);
            holder.tvPostClub.setText("");
        } else if (item.type == ItemDiary.Type.CheckPost) {
            // 打卡
            holder.tvPostSource.setText(R.string.txt_diary_source_record);
            holder.tvPostClub.setText("");
        } else if (item.type == ItemDiary.Type.MomentsPost) {
            // 发帖
            holder.tvPostSource.setText(R.string.txt_diary_source_moments);
            holder.tvPostClub.setText(item.clubName);
        }

        // Check rows put their content into tvCheckCount inside the check layout; every other type
        // hides that layout and shows the post layout.
        if (item.type == ItemDiary.Type.Check) {
            holder.layCheck.setVisibility(View.VISIBLE);
            holder.layPost.setVisibility(View.GONE);
            holder.tvCheckCount.setText(item.content);
        } else {
            holder.layCheck.setVisibility(View.GONE);
            holder.layPost.setVisibility(View.VISIBLE);

            // 内容
            if (TextUtils.isEmpty(item.content)) {
                // Empty or null content hides the text; otherwise the row position is stored so
                // the shared text listener can find the item.
                holder.tvContent.setVisibility(View.GONE);
            } else {
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(item.content);
                holder.tvContent.setTag(R.id.id_view_position_tag, position);
                holder.tvContent.setOnClickListener(mOnTextClickListener);
            }

            // 图片
            if (item.images.size() == 0) {
                // With no images the grid is emptied so thumbnails from a recycled row do not
                // linger; images must not be null.
                holder.flImages.removeAllViews();
                holder.flImages.setVisibility(View.GONE);
            } else {
                holder.flImages.setVisibility(View.VISIBLE);

                // Cells are square, three per row after 34 dp is subtracted from the screen width:
                // with a 1080 px screen and 34 dp as 102 px, width = (1080 - 102) / 3 = 326 px.
                int screenWidth = ScreenUtils.getScreenWidth(mContext);
                // 图片间距
                int margin = ScreenUtils.dip2px(mContext, 5);
                // 默认宽高
                int width = (screenWidth - ScreenUtils.dip2px(mContext, 34)) / 3;
                int height = width;

                for (int index = 0; index < item.images.size(); index++) {
                    // A recycled grid may hold more thumbnails than this row needs, and the
                    // surplus is removed when the last index is reached: with 5 old children and 2
                    // images, at index 1 views 2 to 4 (three views) are dropped.
                    if (index == item.images.size() - 1 && item.images.size() < holder.flImages.getChildCount()) {
                        holder.flImages.removeViews(item.images.size(), holder.flImages.getChildCount() - item.images.size());
                    }

                    RoundedImageView iv = null;
                    // Existing children are reused in order, and missing ones are created with the
                    // shared look (centre crop, 3 dp corners, light border) and appended.
                    if (index < holder.flImages.getChildCount()) {
                        iv = (RoundedImageView) holder.flImages.getChildAt(index);
                    } else {
                        iv = new RoundedImageView(mContext);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setCornerRadius(ScreenUtils.dip2px(mContext, 3));
                        iv.setBorderColor(Color.parseColor("#e0e0e0"));
                        iv.setBorderWidth(1);
                        holder.flImages.addView(iv);
                    }

                    // The cast relies on FlowLayout supplying its own LayoutParams type when
                    // addView is called without params.
                    FlowLayout.LayoutParams params = (FlowLayout.LayoutParams) iv.getLayoutParams();
                    // A single image keeps its own proportions: a stored size with a zero side
                    // falls back to the square cell size and is written back into the item, then
                    // resizeView gets bounds from the screen width, 540 and 216 px each on a 1080
                    // px screen.
                    if (item.images.size() == 1) {
                        if (item.imageWidth * item.imageHeight == 0) {
                            item.imageWidth = width;
                            item.imageHeight = height;
                        }
                        width = item.imageWidth;
                        height = item.imageHeight;
                        int[] area = new int[]{screenWidth / 2, screenWidth / 5, screenWidth / 2, screenWidth / 5};
                        ImageUtils.resizeView(iv, width, height, area);
                    } else {
                        // Two or more images all get the square cell size.
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        params.height = width;
                        params.width = width;
                    }

                    // Indexes 0 to 2 form the first row and get only a left margin; later cells
                    // also get a top margin that separates the rows.
                    if (index < 3) {
                        params.setMargins(margin, 0, 0, 0);
                    } else {
                        params.setMargins(margin, margin, 0, 0);
                    }
                    ImageUtils.loadImage(mContext, item.images.get(index), iv, R.drawable.default_img);

                    // The tag has the form row position, "X", image index, so "4X2" marks the
                    // third image of row 4; OnImageClickListener splits it on "X".
                    iv.setTag(R.id.id_view_position_tag, position + "X" + index);
                    iv.setOnClickListener(mOnImageClickListener);
                }
            }
        }

        if (position == 0) {
            mSecondView = itemView;
        }

        return itemView;
    }

    /**
     * Replaces every row with the given items, then refreshes.
     */
    public void notifyDataSetChanged(List<ItemDiary> items) {
        mItems.clear();
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * A position at or beyond the current size is ignored, and the list is not refreshed.
     */
    public void removeItem(int position) {
        if (mItems.size() > position) {
            mItems.remove(position);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends items after the current rows without clearing them.
     */
    public void notifyDataSetChangedMore(List<ItemDiary> items) {
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    public View getSecondView() {
        return mSecondView;
    }

    private class OnImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The part before "X" picks the row and the part after picks which of its images the
            // viewer opens first.
            String id = (String) v.getTag(R.id.id_view_position_tag);
            int position = Integer.parseInt(id.split("X")[0]);
            int index = Integer.parseInt(id.split("X")[1]);

            ActivityImageViewer.redirectToActivity(mContext, getItem(position).images, index);
        }

    }

    class OnTextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Reads the Integer row position stored in getView and passes that row's full content
            // to the text viewer.
            int position = (Integer) v.getTag(R.id.id_view_position_tag);
            ItemDiary item = getItem(position);

            ActivityTextViewer.redirectToActivity(mContext, item.content);
        }

    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; layDayTime, layCheck and
     * layPost are containers shown or hidden as a whole.
     */
    class Holder {
        View layDayTime;
        // day
        TextView tvDayTime;
        TextView tvDayCount;
        // time
        TextView tvPostTime;
        TextView tvPostSource;
        TextView tvPostClub;
        // check
        View layCheck;
        TextView tvCheckCount;
        // post
        View layPost;
        TextView tvContent;
        FlowLayout flImages;
    }

}
