/*
 * Downloads an action's image frames one at a time in list order through Volley's ImageLoader,
 * backed by an ActionImagesCacheUtil for that action. startDownload opens the cache and calls
 * downloadImage(0). Each response or error then calls downloadImage with the next index, so at
 * most one frame request is in flight. cancel() sets a flag that is checked at the start of each
 * step, and the step that sees it reports onCancelSuccess. After the last index the listener gets
 * onSuccess. getCacheBitmap lets the player read frames back from the same cache.
 */
package cn.privatra.app.plan.widget.actionimagedownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.privatra.app.plan.model.ItemAction;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.IOException;
import java.util.List;

public class TaskDownloadActionImages {
    private Context mContext;
    private RequestQueue mQueue;
    private ActionImagesCacheUtil mImageCache;
    private OnDownloadImagesListener mOnDownloadImagesListener;
    private List<String> mImageUrls;
    private ItemAction mAction;
    private boolean mIsCanceling;

    public TaskDownloadActionImages(Context context, RequestQueue queue) {
        mContext = context;
        mQueue = queue;
    }

    interface OnDownloadImagesListener {
        void onSingleSuccess(int imagesAmount, int downloadIndex, String path);
        void onSuccess(String imagePath, int imagesAmount);
        void onCancelSuccess();
        void onDownloadImageError(String info);
    }

    public void startDownload(ItemAction action, OnDownloadImagesListener onDownloadImagesListener) {
        mAction = action;
        mImageUrls = mAction.images;
        mOnDownloadImagesListener = onDownloadImagesListener;
        try {
            // On failure the listener gets an error and no download starts.
            mImageCache = new ActionImagesCacheUtil(mAction);
        } catch (IOException e) {
            mOnDownloadImagesListener.onDownloadImageError("缓存视频初始化失败，请重新加载");
            e.printStackTrace();
            return;
        }
        // Cleared here so a cancel left from an earlier run does not stop a new one.
        mIsCanceling = false;

        downloadImage(0);
    }

    private void downloadImage(final int index) {
        if (mIsCanceling) {
            mIsCanceling = false;
            if (mOnDownloadImagesListener != null) {
                mOnDownloadImagesListener.onCancelSuccess();
            }
            return;
        }
        // An empty image list reaches this check at once, so onSuccess fires with an amount of 0.
        if (index == mImageUrls.size()) {
            if (mOnDownloadImagesListener != null) {
                mOnDownloadImagesListener.onSuccess(mImageCache.getDiskCachePath(), mImageUrls.size());
            }
            return;
        }

        if (mImageCache.getBitmap(index+"") != null) {
            mOnDownloadImagesListener.onSingleSuccess(mImageUrls.size(), index, mImageCache.getDiskCachePath() + "/" + index);
        }

        // Each frame uses a new ImageLoader, but all of them share mImageCache, so frames land in
        // the same disk directory.
        ImageLoader imageLoader = new ImageLoader(mQueue, mImageCache);
        imageLoader.get(mImageUrls.get(index), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                // ImageLoader can first call back right away with a null bitmap while the request
                // is still pending. Skipping null keeps the chain from moving ahead before the
                // frame arrives.
                if (imageContainer.getBitmap() != null) {
                    if (mOnDownloadImagesListener != null) {
                        mOnDownloadImagesListener.onSingleSuccess(mImageUrls.size(), index, mImageCache.getDiskCachePath() + "/" + index);
                    }
                    downloadImage(index + 1);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (mOnDownloadImagesListener != null) {
                    mOnDownloadImagesListener.onDownloadImageError("缓存视频第" + (index + 1) + "/" + mImageUrls.size() + "帧失败");
                }
                // A failed frame is reported and skipped, so the sequence still reaches onSuccess
                // with that frame missing from the cache.
                downloadImage(index + 1);
            }
        });
    }

    public void cancel() {
        mIsCanceling = true;
    }

    /**
     * Rebuilds the key that ImageLoader.get(url, listener) stores under: max width 0, max height 0
     * and CENTER_INSIDE. This lets the player read back the bitmaps that the download saved.
     */
    public Bitmap getCacheBitmap(String url) {
        String cacheKey = new StringBuilder(url.length() + 12).append("#W").append(0).append("#H").append(0).append("#S").append(ImageView.ScaleType.CENTER_INSIDE.ordinal()).append(url).toString();
        return mImageCache.getBitmap(cacheKey);
    }
}
