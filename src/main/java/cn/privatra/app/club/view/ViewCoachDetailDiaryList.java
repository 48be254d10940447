/*
 * Renders a vertical list of diary entries by inflating one row per item on each setData call,
 * rather than recycling rows through an adapter. Each row gets a date header when its day starts,
 * a divider when its day ends, a source label, and either a check-in count or a text-and-image
 * post. The images go into a FlowLayout of rounded thumbnails. setData keeps its own copy of the
 * items so that the two click listeners can map a tapped view back to its entry through a position
 * tag. The text viewer or the image viewer is then opened for that entry.
 */
package cn.privatra.app.club.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ViewCoachDetailDiaryList extends LinearLayout {
    private Context mContext;
    private OnClickListener mOnTextClick;
    private OnClickListener mOnImageClick;
    /**
     * Copy of the last list passed to setData; the click listeners index into it, so it must stay
     * in step with the rows currently added.
     */
    private List<ItemDiary> mItems;


    public ViewCoachDetailDiaryList(Context context) {
        this(context, null);
    }

    public ViewCoachDetailDiaryList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCoachDetailDiaryList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from the three-argument constructor, which the other two constructors reach by
     * chaining, so the listeners and the list exist before setData can be called.
     */
    private void init() {
        mContext = getContext();
        mOnTextClick = new OnTextClickListener();
        mOnImageClick = new OnImageClickListener();
        mItems = new ArrayList<>();
        this.setOrientation(VERTICAL);
    }

    /**
     * Rebuilds every row from scratch: the copy is refreshed, all old rows are removed, and a new
     * row is inflated for each item. Calling it twice with the same list therefore gives the same
     * views, not duplicates. A null list fails at addAll.
     */
    public void setData(List<ItemDiary> items) {
        mItems.clear();
        mItems.addAll(items);
        this.removeAllViews();
        for (int position = 0; position < items.size(); position++) {
            // Each row is inflated without a parent and then added, so a new row's FlowLayout
            // starts empty and images from a previous call never carry over.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_coach_detail_diary, null);
            this.addView(view);
            Holder holder = new Holder(view);
            ItemDiary item = items.get(position);
            //date
            if (position == 0 || !item.dayTime.equals(items.get(position - 1).dayTime)) {
                holder.layDayTime.setVisibility(VISIBLE);
                holder.tvDayTime.setText(item.dayTime);
            } else {
                holder.layDayTime.setVisibility(GONE);
            }
            //divide
            if (position == mItems.size() - 1 || !item.dayTime.equals(items.get(position + 1).dayTime)) {
                holder.layDivide.setVisibility(VISIBLE);
            } else {
                holder.layDivide.setVisibility(GONE);
            }
            holder.tvPostTime.setText(item.accurateTime);
            //post source
            if (item.type == ItemDiary.Type.Check) {
                holder.tvPostSource.setText(R.string.txt_diary_source_check);
                holder.tvPostClub.setText("");
            } else if (item.type == ItemDiary.Type.CheckPost) {
                holder.tvPostSource.setText(R.string.txt_diary_source_record);
                holder.tvPostClub.setText("");
            } else if (item.type == ItemDiary.Type.MomentsPost) {
                holder.tvPostSource.setText(R.string.txt_diary_source_moments);
                holder.tvPostClub.setText(item.clubName);
            }
            // For a check-in, content is shown as the count. Every other type shows the post block
            // instead.
            if (item.type == ItemDiary.Type.Check) {
                holder.layCheck.setVisibility(VISIBLE);
                holder.layPost.setVisibility(GONE);
                holder.tvCheckCount.setText(item.content);
            } else {
                holder.layCheck.setVisibility(GONE);
                holder.layPost.setVisibility(VISIBLE);
                if (TextUtils.isEmpty(item.content)) {
                    holder.tvContent.setVisibility(GONE);
                } else {
                    holder.tvContent.setVisibility(VISIBLE);
                    holder.tvContent.setText(item.content);
                    // The row position is stored as an Integer tag, and OnTextClickListener casts
                    // it back to look the entry up in mItems.
                    holder.tvContent.setTag(R.id.id_view_position_tag, position);
                    holder.tvContent.setOnClickListener(mOnTextClick);
                }
                if (item.images.size() == 0) {
                    holder.flImages.setVisibility(GONE);
                } else {
                    holder.flImages.setVisibility(VISIBLE);
                    // The thumbnail side is a third of the width left after subtracting
                    // ScreenUtils.dip2px(mContext, 34). For example, with a 1080-pixel screen and
                    // a value of 102, the width left is 978 and each side is 326.
                    int screenWidth = ScreenUtils.getScreenWidth(mContext);
                    final int imageSpan = ScreenUtils.dip2px(mContext, 5);
                    int contentWidth = screenWidth - ScreenUtils.dip2px(mContext, 34);
                    final int unitDiameter = contentWidth / 3;
                    for (int index = 0; index < item.images.size(); index++) {
                        RoundedImageView imageViewItem = new RoundedImageView(mContext);
                        imageViewItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageViewItem.setCornerRadius(ScreenUtils.dip2px(mContext, 3));
                        imageViewItem.setBorderColor(Color.parseColor("#e0e0e0"));
                        imageViewItem.setBorderWidth(1f);
                        holder.flImages.addView(imageViewItem);
                        FlowLayout.LayoutParams lpDynamicItem = (FlowLayout.LayoutParams) imageViewItem.getLayoutParams();
                        if (item.images.size() == 1) {
                            // When either stored dimension is zero, the product is zero. The item
                            // is then given a unitDiameter square, which is written back into the
                            // item, before it is resized within bounds taken from half and a fifth
                            // of the screen width.
                            if (item.imageWidth * item.imageHeight == 0) {
                                item.imageWidth = unitDiameter;
                                item.imageHeight = unitDiameter;
                            }
                            ImageUtils.resizeView(imageViewItem, item.imageWidth, item.imageHeight, new int[]{screenWidth / 2, screenWidth / 5, screenWidth / 2, screenWidth / 5});
                        } else {
                            imageViewItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            lpDynamicItem.height = unitDiameter;
                            lpDynamicItem.width = unitDiameter;
                        }
                        // Images 0 to 2 get only a left gap. From index 3 onward, a top gap is
                        // added as well.
                        if (index < 3) {
                            lpDynamicItem.setMargins(imageSpan, 0, 0, 0);
                        } else {
                            lpDynamicItem.setMargins(imageSpan, imageSpan, 0, 0);
                        }
                        ImageUtils.loadImage(mContext, item.images.get(index), imageViewItem, R.drawable.default_img);
                        // The tag joins the row and the image index, for example "2split1".
                        // OnImageClickListener splits on "split" to recover row 2, image 1.
                        imageViewItem.setTag(R.id.id_view_position_tag, position + "split" + index);
                        imageViewItem.setOnClickListener(mOnImageClick);
                    }
                }
            }
        }
    }

    /**
     * Holds the looked-up child views of one inflated row; setData fills it once per row and keeps
     * no reference afterwards.
     */
    class Holder {
        View layDayTime;
        TextView tvDayTime;
        TextView tvDayCount;
        TextView tvPostTime;
        TextView tvPostSource;
        TextView tvPostClub;
        View layCheck;
        TextView tvCheckCount;
        View layPost;
        TextView tvContent;
        FlowLayout flImages;
        View layDivide;

        Holder(View view) {
            layDayTime = view.findViewById(R.id.lay_diary_item_day_time);
            tvDayTime = view.findViewById(R.id.tv_diary_item_day_time);
            tvDayCount = view.findViewById(R.id.tv_diary_item_day_count);
            tvPostTime = view.findViewById(R.id.tv_diary_item_post_time);
            tvPostSource = view.findViewById(R.id.tv_diary_item_post_source);
            tvPostClub = view.findViewById(R.id.tv_diary_item_post_club);
            layCheck = view.findViewById(R.id.lay_diary_item_check);
            tvCheckCount = view.findViewById(R.id.tv_diary_item_check_count);
            layPost = view.findViewById(R.id.lay_diary_item_post_info);
            tvContent = view.findViewById(R.id.tv_diary_item_content);
            flImages = view.findViewById(R.id.fl_diary_item_images);
            layDivide = view.findViewById(R.id.lay_diary_item_divide);
        }

    }

    /**
     * Opens the text viewer with the full content of the tapped entry, found through the Integer
     * position tag set in setData.
     */
    class OnTextClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemDiary item = mItems.get(position);
            ActivityTextViewer.redirectToActivity(mContext, item.content);
        }
    }

    /**
     * Parses the "rowsplitindex" tag and opens the image viewer on that entry's whole image list,
     * starting at the tapped image.
     */
    private class OnImageClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag(R.id.id_view_position_tag);
            int position = Integer.parseInt(tag.split("split")[0]);
            int index = Integer.parseInt(tag.split("split")[1]);
            ActivityImageViewer.redirectToActivity(mContext, mItems.get(position).images, index);
        }
    }
}
