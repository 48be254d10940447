/*
 * Drives a grid of up to nine photo cells for a physical test record: server image URLs first,
 * then newly picked LocalMedia, then one add cell while fewer than nine images exist. A position
 * maps to its type by offset, so every lookup subtracts the URL count to index into the picked
 * list. Tapping the add cell opens the picker for the remaining capacity. Tapping an image records
 * its position and opens the delete screen, and deleteImage() later removes that recorded entry.
 */
package cn.privatra.app.club.adapter;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityPhysicalTestDetail;
import cn.privatra.app.club.activity.ActivityPhysicalTestDetailDeleteImage;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SelectPicUtils;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class AdapterPhysicalTestImages extends BaseAdapter implements View.OnClickListener {
    /**
     * The three row types reported by getItemViewType; getViewTypeCount returns 3 to match.
     */
    private final int TYPE_URL = 0;
    private final int TYPE_PATH = 1;
    private final int TYPE_ADD = 2;
    private ArrayList<String> mUrls;//数据来源(服务器数据/编辑后的数据)
    private ArrayList<LocalMedia> mPaths;//新添加的图片
    private ActivityPhysicalTestDetail mActivity;
    private int mDeletingPosition;

    public AdapterPhysicalTestImages(ActivityPhysicalTestDetail activity) {
        mActivity = activity;
        mUrls = new ArrayList<>();
        mPaths = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // With 3 URLs and 2 picks the total is 5, below 9, so 6 cells show including the add cell;
        // with 6 and 3 the total reaches 9 and the add cell disappears.
        return mUrls.size() + mPaths.size() < 9 ? mUrls.size() + mPaths.size() + 1 : 9;
    }

    /**
     * Returns null for the add cell, which has no image.
     */
    @Override
    public String getItem(int position) {
        if (getItemViewType(position) == TYPE_URL)
            return mUrls.get(position);
        if (getItemViewType(position) == TYPE_PATH) {
            LocalMedia localMedia = mPaths.get(position - mUrls.size());
            // Prefers the compressed file when compression ran, falling back to the original path.
            if (localMedia.isCompressed())
                return localMedia.getCompressPath();
            return localMedia.getPath();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mUrls.size())
            return TYPE_URL;
        if (position < mUrls.size() + mPaths.size())
            return TYPE_PATH;
        return TYPE_ADD;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public List<String> getUrls() {
        return mUrls;
    }

    public List<String> getPaths() {
        return SelectPicUtils.getPathsByLocalMedias(mPaths);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.item_physical_test_detail_image, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_physical_test_detail_image);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // The position is re-tagged on every bind because recycled views move between positions,
        // and the single shared click listener reads it back.
        holder.iv.setTag(R.id.id_view_position_tag, position);
        holder.iv.setOnClickListener(this);

        if (getItemViewType(position) == TYPE_URL)
            ImageUtils.loadImage(mActivity, getItem(position), holder.iv, R.drawable.default_img);
        else if (getItemViewType(position) == TYPE_PATH)
            holder.iv.setImageURI(Uri.parse(getItem(position)));
        else holder.iv.setImageResource(R.drawable.ic_add_pic);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag(R.id.id_view_position_tag);
        if (getItemViewType(position) == TYPE_ADD) {
            // The limit is nine minus the server URLs, so the URLs plus the new picks can fill the
            // grid.
            SelectPicUtils.selectPics(mActivity, 9 - mUrls.size(), mPaths, true);
        } else {
            // Kept for deleteImage(); it refers to the lists as they are now, so they must not
            // change before the delete completes.
            mDeletingPosition = position;
            if (mDeletingPosition < mUrls.size())
                ActivityPhysicalTestDetailDeleteImage.redirectToActivityUrl(mActivity, mUrls.get(mDeletingPosition), mActivity.getDeleteImageRequestCode());
            else
                ActivityPhysicalTestDetailDeleteImage.redirectToActivityPath(mActivity, mPaths.get(mDeletingPosition - mUrls.size()).getPath(), mActivity.getDeleteImageRequestCode());
        }

    }

    /**
     * Resolves the remembered position against the current list sizes, removing from the URLs or
     * from the picks at the offset.
     */
    public void deleteImage() {
        if (mDeletingPosition < mUrls.size())
            mUrls.remove(mDeletingPosition);
        else mPaths.remove(mDeletingPosition - mUrls.size());
        notifyDataSetChanged();
    }

    /**
     * Replaces the server URLs and discards any new picks.
     */
    public void notifyDataSetChanged(List<String> urls) {
        mUrls.clear();
        mPaths.clear();
        mUrls.addAll(urls);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole picked list rather than appending to it.
     */
    public void addImagePaths(List<LocalMedia> paths) {
        mPaths.clear();
        mPaths.addAll(paths);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public ImageView iv;
    }
}
