/*
 * Prepares a picture for upload. It first reads only the image bounds and the EXIF orientation. If
 * the file is already small and upright, it returns the original path. Otherwise it decodes a
 * subsampled bitmap, scales it so the longer side is at most SMALL_IMAGE_MAX_SIDE, turns it
 * upright and writes it as a JPEG into an "upload" folder under the app cache. getRotateDegree
 * supplies the angle used both in the skip test and in the rotation, and every bitmap made here is
 * recycled before returning.
 */
package cn.privatra.app.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import cn.privatra.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 上传图片的最长边（px）
     */
    private static final int SMALL_IMAGE_MAX_SIDE = 1280;
    /**
     * 不需要压缩的文件大小上限
     */
    private static final long SMALL_IMAGE_MAX_BYTES = 300 * 1024;
    /**
     * JPEG quality on Bitmap.compress's 0 to 100 scale.
     */
    private static final int SMALL_IMAGE_QUALITY = 80;

    /**
     * 获取图片的压缩版本（用于上传），压缩后的 JPEG 保存在应用缓存目录
     *
     * @param path 原图路径
     * @return 压缩图路径；原图已足够小时返回原路径；无法解码或写入失败时返回 null
     */
    public static String getSmallFile(String path) {
        if (path == null) {
            return null;
        }
        File source = new File(path);
        if (!source.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels and only fills outWidth and outHeight, which
        // keeps the size check cheap for large photos.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // Not an image BitmapFactory can read.
            return null;
        }

        int degree = getRotateDegree(path);
        // Longest side of the stored image, before any EXIF rotation. For example, a 1280x960, 250
        // KB, upright file is returned untouched, while the same file tagged 90 degrees is
        // re-encoded.
        int maxSide = Math.max(options.outWidth, options.outHeight);
        // A small, upright file is uploaded as it is.
        if (maxSide <= SMALL_IMAGE_MAX_SIDE && source.length() <= SMALL_IMAGE_MAX_BYTES && degree == 0) {
            return path;
        }

        // Power-of-two subsampling first, e.g. 4000px gives inSampleSize 2 (2000px), then an exact
        // scale down to the max side.
        int sampleSize = 1;
        // The loop stops before the decoded side would fall below the max side. Below 2560px the
        // sample size stays 1, e.g. 1500px is decoded at full size and then scaled exactly.
        while (maxSide / (sampleSize * 2) >= SMALL_IMAGE_MAX_SIDE) {
            sampleSize *= 2;
        }
        // This must be reset, or the second decode would again fill in bounds only and return no
        // bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        int decodedMaxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (decodedMaxSide > SMALL_IMAGE_MAX_SIDE) {
            // For example, 2000px decoded gives a scale of 1280 / 2000 = 0.64.
            float scale = (float) SMALL_IMAGE_MAX_SIDE / decodedMaxSide;
            matrix.postScale(scale, scale);
        }
        // The EXIF orientation is lost on re-encoding, so the pixels are turned instead.
        if (degree != 0) {
            // Rotation is applied after scaling. createBitmap sizes its output to the transformed
            // bounds, so a 90-degree turn swaps width and height without a translate.
            matrix.postRotate(degree);
        }
        if (!matrix.isIdentity()) {
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the same object. Recycling it in that case would destroy
            // the result.
            if (transformed != bitmap) {
                bitmap.recycle();
                bitmap = transformed;
            }
        }

        // The application instance supplies the cache directory, so callers don't need to pass a
        // Context.
        File dir = new File(App.getInstance().getCacheDir(), "upload");
        if (!dir.exists() && !dir.mkdirs()) {
            bitmap.recycle();
            return null;
        }
        // The name comes from the source's absolute path and modification time. An unchanged
        // source maps to the same target and overwrites it, while an edited one gets a new name.
        File target = new File(dir, MD5Utils.md5(source.getAbsolutePath() + source.lastModified()) + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, SMALL_IMAGE_QUALITY, fos)) {
                return null;
            }
            fos.flush();
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Recycled in every outcome, including success, because the pixels aren't needed once
            // they are compressed.
            bitmap.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取图片 EXIF 中的旋转角度
     */
    private static int getRotateDegree(String path) {
        // An IOException while reading EXIF is treated as an upright image.
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flip and transpose orientations land here too and get no rotation.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
