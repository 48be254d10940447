/*
 * Shows a bitmap in an ImageView by fading it in over the drawable that was there before.
 * setImageBitmap first installs the placeholder, starting it if it is an AnimationDrawable. It
 * then wraps the bitmap in this drawable, capturing the placeholder as the layer underneath. Each
 * draw call works out the elapsed fraction of a 400 ms fade, paints the placeholder, and then
 * paints the bitmap at a matching partial alpha until the fade ends.
 */
package cn.privatra.app.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * Desc:图片加载
 * Class that is designed to load bitmaps into {@link ImageView}s, inserting a placeholder drawable
 * to be displayed while the bitmap is loading, in the form of a {@link BitmapDrawable}.
 */
public final class TransitionFadeInDrawable extends BitmapDrawable {
    private static final float FADE_DURATION = 400f; //ms

    public static void setImageBitmap(ImageView view, Bitmap bitmap, Drawable placeholder) {
        setPlaceholder(view, placeholder);
        // animate is always true here, so the fade always runs when going through this entry
        // point.
        setBitmap(view, view.getContext(), bitmap, true);
    }

    static void setBitmap(ImageView view, Context context, Bitmap bitmap, boolean animate) {
        Drawable prevDrawable = view.getDrawable();
        // The previous drawable is about to be covered, so a running frame animation is stopped
        // first.
        if (prevDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) prevDrawable).stop();
        }
        // The outgoing drawable becomes the placeholder that is painted under the fading bitmap.
        final TransitionFadeInDrawable drawable = new TransitionFadeInDrawable(
                context, bitmap, prevDrawable, animate);
        view.setImageDrawable(drawable);
    }

    static void setPlaceholder(ImageView view, Drawable placeholder) {
        view.setImageDrawable(placeholder);
        if (view.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) view.getDrawable()).start();
        }
    }

    /**
     * Full-opacity base value. The partial alpha is scaled from it, and it is restored after each
     * faded draw.
     */
    int alpha = 0xFF;
    boolean animating;
    long startTimeMillis;
    Drawable placeholder;

    /**
     * 在图片加载中的绘制动画
     * Constructor for internal use.
     */
    TransitionFadeInDrawable(Context context, Bitmap bitmap, Drawable placeholder,
                             boolean animate) {
        super(context.getResources(), bitmap);
        // With animate false, no placeholder is kept and draw paints the bitmap directly.
        if (animate) {
            this.placeholder = placeholder;
            animating = true;
            startTimeMillis = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!animating) {
            super.draw(canvas);
        } else {
            // Fraction of the fade that has elapsed. After 100 ms it is 100 / 400 = 0.25, which
            // gives a partial alpha of (int)(255 × 0.25) = 63.
            float normalized = (SystemClock.uptimeMillis() - startTimeMillis) / FADE_DURATION;
            if (normalized >= 1f) {
                animating = false;
                // Once the fade is over, the placeholder reference is dropped and later draws skip
                // the timing branch.
                placeholder = null;
                super.draw(canvas);
            } else {
                if (placeholder != null) {
                    placeholder.draw(canvas);
                }
                int partialAlpha = (int) (alpha * normalized);
                super.setAlpha(partialAlpha);
                super.draw(canvas);
                // Restores full alpha so the lowered value does not carry over to later draws.
                super.setAlpha(alpha);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    // Requests another frame so the fade keeps going; this happens only on
                    // GINGERBREAD_MR1 and older.
                    invalidateSelf();
                }
            }
        }
    }
}
