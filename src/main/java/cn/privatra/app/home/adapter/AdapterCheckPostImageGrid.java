/*
 * Grid adapter for locally picked images before posting. Thumbnails are square, sized to a third
 * of the screen width after a 34 dp allowance. A tap on an image or on its delete icon is reported
 * by position through OnImageDeleteClickListener. The owner replaces the list with
 * notifyDataSetChanged(List) or drops one entry with removeItem, and both redraw the grid.
 */
package cn.privatra.app.home.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class AdapterCheckPostImageGrid extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<LocalMedia> mImages;
    private int mWidth;
    private OnImageDeleteClickListener mListener;

    public AdapterCheckPostImageGrid(Context context, OnImageDeleteClickListener listener) {
        mContext = context;
        mListener = listener;
        mImages = new ArrayList<LocalMedia>();
        // For example, a 1080 px screen where dip2px turns 34 dp into 102 px gives (1080 − 102) /
        // 3 = 326 px per cell.
        mWidth = (ScreenUtils.getScreenWidth(context) -
                ScreenUtils.dip2px(context, 34f)) / 3;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public LocalMedia getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored (hence the lint
        // suppression). Tags and listeners are therefore set anew each time.
        View view = View.inflate(mContext, R.layout.item_check_post_image, null);
        ViewHolder holder = new ViewHolder();
        holder.iv = (ImageView) view.findViewById(R.id.iv_check_post_image);
        holder.ivDelete = view.findViewById(R.id.iv_check_post_image_delete);

        ViewGroup.LayoutParams lp = holder.iv.getLayoutParams();
        lp.width = lp.height = mWidth * 2 / 2;
        holder.iv.setLayoutParams(lp);

        LocalMedia item = getItem(position);
        // The compressed file is preferred when one exists; otherwise the original path is loaded.
        if (item.isCompressed()) {
            ImageUtils.loadImage(mContext, item.getCompressPath(), holder.iv, R.drawable.default_img);
        } else {
            ImageUtils.loadImage(mContext, item.getPath(), holder.iv, R.drawable.default_img);
        }

        // Both views carry their row position in a tag, so the one shared onClick can report which
        // item was hit.
        holder.iv.setTag(R.id.id_view_position_tag, position);
        holder.iv.setOnClickListener(this);
        holder.ivDelete.setTag(R.id.id_view_position_tag, position);
        holder.ivDelete.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Unboxes the Integer tag set in getView.
            int position = (int) v.getTag(R.id.id_view_position_tag);
            if (v.getId() == R.id.iv_check_post_image) {
                mListener.onImageClick(position);
            } else if (v.getId() == R.id.iv_check_post_image_delete) {
                mListener.onImageDeleteClick(position);
            }
        }
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not show until this is called again.
     */
    public void notifyDataSetChanged(List<LocalMedia> items) {
        mImages.clear();
        mImages.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's internal list itself, not a copy.
     */
    public List<LocalMedia> getItems() {
        return mImages;
    }

    public void removeItem(int position) {
        // A position at or beyond the current size is ignored.
        if (mImages.size() > position) {
            mImages.remove(position);
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        ImageView iv;
        View ivDelete;
    }

    public interface OnImageDeleteClickListener {
        void onImageClick(int position);

        void onImageDeleteClick(int position);
    }
}
