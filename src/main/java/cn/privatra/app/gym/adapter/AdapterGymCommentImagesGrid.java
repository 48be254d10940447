/*
 * Backs a photo-picker grid for a comment with square cells, showing picked images plus one
 * trailing "add" cell until a maximum count is reached. Each cell's image and delete views carry
 * their position in a tag. They share this adapter as click listener, and onClick turns the tap
 * into add, view or delete callbacks on the supplied listener. The caller owns the selection and
 * pushes it in through notifyDataSetChanged(List) or removeItem.
 */
package cn.privatra.app.gym.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class AdapterGymCommentImagesGrid extends BaseAdapter implements View.OnClickListener{
    private Context mContext;
    private List<LocalMedia> mImages;
    private int mWidth;
    private int mMaxSize;
    private OnImageDeleteClickListener mListener;

    public AdapterGymCommentImagesGrid(Context context, int maxSize, OnImageDeleteClickListener listener) {
        mContext = context;
        mMaxSize = maxSize;
        mListener = listener;
        mImages = new ArrayList<>();
        // Four cells share the screen width minus 36dp. For example, if 36dp is 108px on a 1080px
        // screen, each cell is (1080 - 108) / 4 = 243px wide.
        mWidth = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 36)) / 4;
    }

    @Override
    public int getCount() {
        // Adds one slot for the add cell while below the maximum. With max 9, three images give 4
        // cells and nine images give 9 cells, with no add cell. A list longer than the maximum is
        // still cut to mMaxSize cells.
        return mImages.size() < mMaxSize ? mImages.size() + 1 : mMaxSize;
    }

    @Override
    public LocalMedia getItem(int position) {
        // The position just past the last image is the add cell, so null here marks it for
        // getView.
        if (position == mImages.size()) {
            return null;
        }
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, ignoring convertView, so each view gets its size,
        // tags and listeners set from scratch.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gym_comment_img, null);
        ViewHolder holder = new ViewHolder();
        holder.layItem = convertView.findViewById(R.id.lay_gym_comment_img_item);
        holder.iv = (ImageView) convertView.findViewById(R.id.iv_gym_comment_img_item);
        holder.ivDelete = convertView.findViewById(R.id.iv_gym_comment_img_item_delete);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.layItem.getLayoutParams();
        layoutParams.width = mWidth;
        // Height equals width, so every cell is square.
        layoutParams.height = layoutParams.width * 2 / 2;
        layoutParams.setMargins(0, 0, 0, 0);
        holder.layItem.setLayoutParams(layoutParams);

        LocalMedia item = getItem(position);
        // INVISIBLE rather than GONE keeps the delete icon's space, so the add cell lines up with
        // the image cells.
        if (item == null) {
            holder.ivDelete.setVisibility(View.INVISIBLE);
            holder.iv.setImageResource(R.drawable.ic_gym_comment_add_img);
        } else {
            // The compressed file is shown when one exists; otherwise the original path is used.
            if (item.isCompressed()) {
                ImageUtils.loadImage(mContext, item.getCompressPath(), holder.iv, R.drawable.default_img);
            } else {
                ImageUtils.loadImage(mContext, item.getPath(), holder.iv, R.drawable.default_img);
            }
            holder.ivDelete.setVisibility(View.VISIBLE);
            // onClick reads this tag to learn which image the delete icon belongs to.
            holder.ivDelete.setTag(R.id.id_view_position_tag, position);
            holder.ivDelete.setOnClickListener(this);
        }
        holder.iv.setTag(R.id.id_view_position_tag, position);
        holder.iv.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored when no listener was given.
        if (mListener == null) {
            return;
        }

        int position = (int) v.getTag(R.id.id_view_position_tag);
        // A tag equal to the image count can only come from the add cell, so any tap on it means
        // "add".
        if (position == mImages.size()) {
            mListener.onImageAdd();
        } else {
            // For an existing image, the view id separates tapping the picture from tapping its
            // delete icon.
            if (v.getId() == R.id.iv_gym_comment_img_item) {
                mListener.onImageClick(position);
            } else if (v.getId() == R.id.iv_gym_comment_img_item_delete) {
                mListener.onImageDeleteClick(position);
            }
        }
    }

    public void notifyDataSetChanged(List<LocalMedia> images) {
        mImages.clear();
        mImages.addAll(images);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made by the caller take effect without a notify
     * call.
     */
    public List<LocalMedia> getItems() {
        return mImages;
    }

    /**
     * Positions at or beyond the image count are ignored, so nothing is removed and the grid is
     * not refreshed.
     */
    public void removeItem(int position) {
        if (mImages.size() > position) {
            mImages.remove(position);
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        View layItem;
        ImageView iv;
        View ivDelete;
    }

    public interface OnImageDeleteClickListener {
        void onImageAdd();
        void onImageClick(int position);
        void onImageDeleteClick(int position);
    }
}
