/*
 * Helpers for images in views: rewriting image URLs with a "!" size suffix, reading a file path
 * from a media Uri, fitting a view's size to an image within limits, tinting drawable resources
 * with per-state colors, and loading or preloading remote images with Glide. loadImage is the main
 * path. It builds request options, and its RequestListener puts the result on the ImageView
 * itself. For network results it hands the drawable to setImageBitmapFadeIn, which converts it
 * with drawableToBitmap. The press-state overloads all lead into getImageStatesDrawable, and every
 * load is skipped when the context is an Activity that ActivitiesContainer does not report as in
 * its stack.
 */
package cn.privatra.app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.common.widget.TransitionFadeInDrawable;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * 图片操作工具类
 */
public class ImageUtils {

    /**
     * Substrings that mark a URL as taking a "!" suffix; a match is plain containment anywhere in
     * the URL, not only in the host.
     */
    private static final String[] IMAGE_UPYUN_URLS = new String[] {
        "upyun",
        "yumimg",
        "yunimg"};

    public static boolean isUpyunImage(String url) {
        for (String s: IMAGE_UPYUN_URLS) {
            if (url.contains(s)) return true;
        }
        return false;
    }

    /**
     * Works on the last "!" in the URL. For a marked URL the text after it is replaced by para, so
     * ".../yunimg/a.jpg!200" with para 400 becomes ".../yunimg/a.jpg!400", and a marked URL with
     * no "!" gets "!400" appended. For an unmarked URL the "!" and everything after it are
     * dropped, and an unmarked URL without "!" comes back unchanged.
     */
    public static String formatImageUrl(String url, int para) {
        if (url.lastIndexOf("!") != -1) {
            if (isUpyunImage(url)) {
                url = url.substring(0, url.lastIndexOf("!")) + "!" + para;
            } else {
                url = url.substring(0, url.lastIndexOf("!"));
            }
        } else {
            if (isUpyunImage(url)) {
                url = url + "!" + para;
            }
        }
        return url;
    }

    /**
     * 根据Uri获取图片文件路径
     * @param uri Uri
     * @return 路径
     */
    public static String getPathFromUri(Uri uri, Context context) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // Returns null without reading anything when the resolver gives no cursor; otherwise the
        // DATA value of the first row is read and the cursor is closed before returning.
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String data = cursor.getString(column_index);
        cursor.close();

        return data;
    }

    /**
     * 自适应视图尺寸
     * @param imageView 视图
     * @param targetWidth 目标宽度（px）
     * @param targetHeight 目标高度（px）
     * @param limits limits: 高度上下限，宽度上下限 （px）
     */
    public static void resizeView(View imageView, int targetWidth, int targetHeight, int[] limits) {
        // A zero width or height makes the product zero and leaves the layout params untouched,
        // which also keeps the divisions below off zero.
        if (targetWidth * targetHeight == 0) return;

        // limits order is {maxHeight, minHeight, maxWidth, minWidth}.
        int maxHeight = limits[0];
        int minHeight = limits[1];
        int maxWidth = limits[2];
        int minWidth = limits[3];

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Portrait targets are fitted against maxHeight and minWidth; landscape and square ones
        // take the else branch and are fitted against maxWidth and minHeight.
        if (targetHeight > targetWidth) {
            // Cross-multiplied ratio test: true when the target is taller relative to its width
            // than a minWidth x maxHeight box, so the view is clamped to that box and the aspect
            // is not kept. With limits {600,200,600,200}, a 100x1000 (w x h) target gives 1000*200
            // > 600*100, so the view becomes 200x600.
            if (targetHeight * minWidth > maxHeight * targetWidth) {
                params.height = maxHeight;
                params.width = minWidth;
            } else {
                // Within the height cap, a too-narrow target is widened to minWidth and its height
                // scaled by the same factor, e.g. 150x300 becomes 200x400 (integer division
                // truncates).
                if (targetHeight < maxHeight) {
                    if (targetWidth < minWidth) {
                        params.height = targetHeight * minWidth / targetWidth;
                        params.width = minWidth;
                    } else {
                        params.height = targetHeight;
                        params.width = targetWidth;
                    }
                } else {
                    // Too tall: cap the height and scale the width alike, e.g. 400x800 with
                    // maxHeight 600 becomes 300x600.
                    params.height = maxHeight;
                    params.width = maxHeight * targetWidth / targetHeight;
                }

            }
        } else {
            // Mirror of the portrait test: a strip wider than a maxWidth x minHeight box is
            // clamped to that box.
            if (targetWidth * minHeight > maxWidth * targetHeight) {
                params.height = minHeight;
                params.width = maxWidth;
            } else {
                if (targetWidth < maxWidth) {
                    // Short targets are raised to minHeight with the width scaled alike; a height
                    // exactly equal to minHeight gives the target size on either branch.
                    if (targetHeight > minHeight) {
                        params.height = targetHeight;
                        params.width = targetWidth;
                    } else {
                        params.height = minHeight;
                        params.width = minHeight * targetWidth / targetHeight;
                    }
                } else {
                    // Too wide: cap the width and scale the height, e.g. 800x400 with maxWidth 600
                    // becomes 600x300.
                    params.width = maxWidth;
                    params.height = maxWidth * targetHeight / targetWidth;
                }
            }
        }

        // Setting the params back makes the view lay itself out again with the new size.
        imageView.setLayoutParams(params);
    }

    /**
     * 对图片进行染色
     * @param context 上下文
     * @param id 图片资源Id
     * @param color 颜色值
     * @return Drawable
     */
    public static Drawable changeImageColor(Context context, int id, int color) {
        // Wrapping lets DrawableCompat.setTint work on platform versions without native drawable
        // tinting.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, id));
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * 对图片按压状态进行染色
     * @param context 上下文
     * @param id 图片资源Id
     * @param colorL 正常时颜色
     * @param colorH 按压时颜色
     * @return StateListDrawable
     */
    public static Drawable getImagePressStatesDrawable(Context context, int id, int colorL, int colorH) {
        // The pressed color doubles as the selected color.
        return getImageStatesDrawable(context, id, colorL, colorH, colorH);
    }

    /**
     * 对图片按压状态设置颜色
     * @param context 上下文
     * @param id 图片资源Id
     * @param colorL 正常时颜色
     * @param colorH 按压时颜色
     * @param colorM 待选中时颜色
     * @return StateListDrawable
     */
    public static Drawable getImageStatesDrawable(Context context, int id, int colorL, int colorH, int colorM) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        // colors[i] pairs with states[i]. ColorStateList takes the first state set the view's
        // state matches, so selected wins over pressed, and the empty set at the end matches
        // anything and supplies colorL.
        int[] colors = new int[]{
            colorM,
            colorH,
            colorL
        };
        int[][] states = new int[3][];
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{android.R.attr.state_pressed};
        states[2] = new int[]{};
        ColorStateList stateList = new ColorStateList(states, colors);

        StateListDrawable sd = new StateListDrawable();
        // The same drawable serves every state; the per-state color comes only from the tint list
        // set below.
        sd.addState(states[0], drawable);
        sd.addState(states[1], drawable);
        sd.addState(states[2], drawable);

        Drawable.ConstantState state = sd.getConstantState();
        // A fresh copy is taken from the constant state when there is one, and mutate() gives it
        // its own state so the tint list does not carry over to other drawables of the same
        // resource.
        Drawable result = DrawableCompat.wrap(state != null ? state.newDrawable() : sd).mutate();
        DrawableCompat.setTintList(result, stateList);

        return result;
    }

    /**
     * 根据主色调自动设置按压时颜色（同色不同透明度）
     * @param context 上下文
     * @param id 图片资源Id
     * @param colorL 正常时颜色
     * @return StateListDrawable
     */
    public static Drawable getImagePressStatesDrawable(Context context, int id, int colorL) {
        // Alpha 128 of 255 is about half opacity with the same RGB, e.g. 0xFF3366FF becomes
        // 0x803366FF.
        int colorH = Color.argb(128, Color.red(colorL), Color.green(colorL), Color.blue(colorL));

        return getImagePressStatesDrawable(context, id, colorL, colorH);
    }

    /**
     * 使用Glide加载网络图片，如果失败则使用默认图片
     * 默认动画效果：图片渐现
     * @param context 上下文
     * @param url 网络图片路径
     * @param view 目标控件
     * @param defaultImageID 失败时显示资源id
     */
    public static void loadImage(Context context, String url, ImageView view, int defaultImageID) {
        loadImage(context, url, view, defaultImageID, true, null);
    }

    /**
     * 使用Glide加载网络图片，支持指定加载失败时默认的图片和动画效果
     * @param context 上下文
     * @param url 网络图片路径
     * @param view 目标控件
     * @param defaultImageID 失败时显示资源id，设置为0表示不显示图片
     * @param fadeIn 是否启用加载图片时的动画效果
     * @param listener 加载结束的回调
     */
    public static void loadImage(final Context context, final String url, final ImageView view, final int defaultImageID, final boolean fadeIn, final OnLoadImageListener listener) {
        if ((context instanceof Activity) && !ActivitiesContainer.getInstance().isInStack(((Activity)context))) return;

        if (!TextUtils.isEmpty(url)) {
            // Hardware bitmaps are disallowed because network results may be drawn into a software
            // Canvas by drawableToBitmap. Glide transforms and animations are off because the
            // listener sets the image and does any fade itself.
            RequestOptions options = new RequestOptions().disallowHardwareConfig().dontTransform().dontAnimate();
            // The placeholder is the default resource, or, when the id is 0, whatever the view
            // already shows, so the old image stays up while loading.
            if (defaultImageID != 0) {
                options = options.placeholder(defaultImageID);
            } else {
                options = options.placeholder(view.getDrawable());
            }
            Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // The caller's listener runs before the view is changed, in both callbacks.
                    if (listener != null) listener.onError(view, url, defaultImageID);

                    view.setImageResource(defaultImageID);

                    // Returning true marks the failure as handled, so Glide leaves the target
                    // alone after the default resource has been set.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (listener != null) listener.onSuccess(view, url);

                    if (resource != null) {
                        // Only results fetched from the network fade in, starting from the default
                        // resource or the view's current drawable; results from memory or disk
                        // cache are shown at once.
                        if (fadeIn && dataSource == DataSource.REMOTE) {
                            setImageBitmapFadeIn(view, resource, (defaultImageID == 0) ? view.getDrawable() : view.getResources().getDrawable(defaultImageID));
                        } else {
                            view.setImageDrawable(resource);
                        }
                    } else {
                        view.setImageResource(defaultImageID);
                    }

                    // true keeps Glide from setting the resource itself, so the image set above is
                    // not overwritten.
                    return true;
                }
            }).apply(options).into(view);
        } else {
            // An empty or null URL skips Glide and shows the default resource directly.
            view.setImageResource(defaultImageID);
        }
    }

    /**
     * 预加载图片（加载完成后不自动显示，允许手动指定显示时的效果）
     * @param context 上下文
     * @param url 网络图片路径
     * @param listener 加载结束回调，可用于图片显示
     */
    public static void preloadImage(final Context context, final String url, final OnLoadImageListener listener) {
        if ((context instanceof Activity) && !ActivitiesContainer.getInstance().isInStack(((Activity)context))) return;

        // preload() fetches into Glide's cache with no view, so the listener receives a null view
        // and a default id of 0.
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (listener != null) listener.onError(null, url, 0);

                // false lets Glide carry on with its own handling after the listener has run.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) listener.onSuccess(null, url);

                return false;
            }
        }).preload();
    }

    /**
     * Passes a caller-supplied Glide listener straight through, with the same Activity guard.
     */
    public static void preloadImage(final Context context, final String url, final RequestListener<Drawable> listener) {
        if ((context instanceof Activity) && !ActivitiesContainer.getInstance().isInStack(((Activity)context))) return;

        Glide.with(context).load(url).listener(listener).preload();
    }

    private static void setImageBitmapFadeIn(ImageView view, Drawable resource, Drawable defaultImage) {
        // A RoundedImageView gets the drawable directly without fading; other views get it as a
        // bitmap through TransitionFadeInDrawable.setImageBitmap, with defaultImage as the
        // starting image.
        if (!(view instanceof RoundedImageView)) {
            TransitionFadeInDrawable.setImageBitmap(view, drawableToBitmap(resource), defaultImage);
        } else {
            view.setImageDrawable(resource);
        }
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap and leaves the
     * drawable's bounds changed. Bitmap.createBitmap rejects a zero or negative size, so a
     * drawable reporting no intrinsic size (-1) cannot be converted here.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 图片加载回调
     */
    public interface OnLoadImageListener {
        /**
         * view is null when the callback comes from preloadImage.
         */
        public void onSuccess(ImageView view, String url);

        public void onError(ImageView view, String url, int defaultImageID);
    }

}
