/*
 * Shows a list of image addresses as swipeable full-screen pages in a pager. Each page is built on
 * demand by instantiateItem through getView, which inflates a zoomable photo view with a progress
 * spinner and hands both to loadImage. Addresses prefixed "uri:" are shown directly from a content
 * or file URI, and all others are fetched through ImageUtils. A tap on a photo finishes the
 * hosting activity. After a network image loads, a long press opens a one-entry bottom menu that
 * writes the displayed bitmap to external storage and registers it with the media store.
 */
package cn.privatra.app.common.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemDialogMenu;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.view.DialogMenu;
import cn.privatra.app.common.widget.circularprogressview.CircularProgressView;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdapterPagerImageViewer extends PagerAdapter {
    private Activity mActivity;
    private List<String> mUrls;
    /**
     * Both listeners are created once in the constructor and shared by every page.
     */
    private OnPhotoTapListener mClickListener;
    private OnImageViewLongClickListener mLongClickListener;

    public AdapterPagerImageViewer(Activity activity, List<String> urls) {
        this.mActivity = activity;
        // The list is copied, so later changes to the caller's list do not change the page count
        // or contents.
        this.mUrls = new ArrayList<>(urls);
        this.mClickListener = new OnImageViewClickListener();
        this.mLongClickListener = new OnImageViewLongClickListener();
    }

    /**
     * Builds a fresh page on every call with no view recycling, and stores the Holder as the
     * view's tag; position must be a valid index into mUrls.
     */
    public View getView(int position) {
        final Holder holder = new Holder();
        View view = View.inflate(mActivity, R.layout.item_image_viewer, null);
        holder.iv = (PhotoView) view.findViewById(R.id.iv_image_viewer);
        holder.progress = (CircularProgressView) view.findViewById(R.id.cpv_img_load);
        view.setTag(holder);

        loadImage(mUrls.get(position), holder);
        holder.iv.setOnPhotoTapListener(mClickListener);

        return view;
    }

    public void loadImage(final String url, final Holder holder) {
        if (url.startsWith("uri:")) {//加载本地图片
            Uri uri = Uri.parse(url.substring(4));
            holder.iv.setImageURI(uri);
            // Local images hide the spinner at once and never get the long-click listener, so the
            // save menu is only offered for network images.
            holder.progress.setVisibility(View.INVISIBLE);
        } else {//加载网络图片

            String imgUrl = ImageUtils.formatImageUrl(url, 500);

            ImageUtils.loadImage(mActivity, imgUrl, holder.iv, 0, true, new ImageUtils.OnLoadImageListener() {
                @Override
                public void onSuccess(ImageView imageView, String url) {
                    holder.progress.setVisibility(View.INVISIBLE);
                    // The long-click listener is attached only on success, so the save menu cannot
                    // appear before the image has finished loading.
                    holder.iv.setOnLongClickListener(mLongClickListener);
                }

                @Override
                public void onError(ImageView imageView, String url, int reason) {
                    // On failure only a toast is shown; the spinner stays visible and no long
                    // press is enabled.
                    ToastUtils.show(R.string.toast_load_error);
                }
            });
        }
    }

    static class Holder {
        PhotoView iv;
        CircularProgressView progress;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view itself serves as the page key, which isViewFromObject compares by identity.
        View view = getView(position);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    private class OnImageViewClickListener implements OnPhotoTapListener {
        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            // A single tap anywhere on the photo closes the whole viewer activity.
            mActivity.finish();
        }
    }

    private class OnImageViewLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            showSaveImageDialog((ImageView) view);
            // Returning false leaves the long press unconsumed, so other handling of the same
            // event may still run.
            return false;
        }
    }

    private void showSaveImageDialog(final ImageView iv) {
        List<ItemDialogMenu> list = new ArrayList<>();
        // The menu holds a single entry, which is why the click handler below only reacts to index
        // 0.
        list.add(new ItemDialogMenu(mActivity.getString(R.string.txt_image_viewer_save), 0, false));

        DialogMenu.build(mActivity)
                .setData(list)
                .setLayoutAttributes(Gravity.BOTTOM, -1, -1, -1, -1, -1, ScreenUtils.dip2px(mActivity, 40))
                .setOnItemClickListener(new DialogMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int index) {
                        if (index == 0) {
                            saveImageToGallery(iv);
                        }
                    }
                })
                .show();
    }

    private void saveImageToGallery(ImageView imageView) {
        // The drawing cache renders the view as it currently appears on screen; the bitmap is
        // copied before the cache is disabled, because disabling it discards the cached bitmap.
        imageView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(imageView.getDrawingCache());
        imageView.setDrawingCacheEnabled(false);

        File file = new File(Environment.getExternalStorageDirectory(), "privatra/Image");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name is the current time in milliseconds with a ".jpg" suffix.
        String fileName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(file, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // JPEG at quality 100, the highest value the compressor accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            // insertImage adds a separate copy of the file to the media store, titled with the
            // file name; a missing file is only printed and the method carries on.
            MediaStore.Images.Media.insertImage(mActivity.getContentResolver()
                    , imageFile.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The scan broadcast asks the media scanner to index the saved file so gallery apps can
        // show it.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + imageFile.getAbsolutePath())));
        ToastUtils.show(mActivity.getString(R.string.toast_image_viewer_saved, "privatra/Image"));
    }
}
