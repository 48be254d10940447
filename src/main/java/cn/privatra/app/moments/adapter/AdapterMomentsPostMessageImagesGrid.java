/*
 * Shows the images picked for a new post as a grid that ends with an "add" tile. The list holds
 * the image paths and, while fewer than nine are picked, the TAG_ADD_IMAGE sentinel at the end.
 * getView draws the sentinel as an add icon and loads every other entry as an image.
 */
package cn.privatra.app.moments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterMomentsPostMessageImagesGrid extends BaseAdapter {

	private Context mContext;
	private List<String> mImages;
	/**
	 * Sentinel entry for the add tile, matched with equals in getView; a real entry with this
	 * exact text would also be drawn as the add tile.
	 */
	private final String TAG_ADD_IMAGE = "tag_add_image";
	private int mWidth;

	public AdapterMomentsPostMessageImagesGrid(Context context) {
		mContext = context;

		mImages = new ArrayList<String>();
		mImages.add(TAG_ADD_IMAGE);

		// Cell side in pixels, so that four cells fit across the screen after a 70dp margin. For
		// example, a 1080px screen where 70dp converts to 210px gives (1080 - 210) / 4 = 217.
		mWidth = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 70)) / 4;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public String getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View contentView = View.inflate(mContext, R.layout.item_post_message_image, null);
		ViewHolder holder = new ViewHolder();
		holder.iv = (ImageView)contentView.findViewById(R.id.iv_post_message_image);

		ViewGroup.LayoutParams lp = holder.iv.getLayoutParams();
		lp.width = mWidth;
		// The height equals the width, so each cell is square.
		lp.height = mWidth * 2 / 2;
		holder.iv.setLayoutParams(lp);

		String imageUrl = getItem(position);
		if (TAG_ADD_IMAGE.equals(imageUrl)) {
			holder.iv.setImageResource(R.drawable.ic_add_pic);
		} else {
			ImageUtils.loadImage(mContext, imageUrl, holder.iv, R.drawable.default_img);
		}

		return contentView;
	}

	public void notifyDataSetChanged(List<String> images) {
		mImages.clear();
		mImages.addAll(images);
		// The add tile is kept only below nine images: 3 images give a count of 4, while 9 images
		// give 9.
		if (images.size() < 9) {
			mImages.add(TAG_ADD_IMAGE);
		}
		notifyDataSetChanged();
	}

	private class ViewHolder {
		public ImageView iv;
	}
}
