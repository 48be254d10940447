// Stand-in for PictureSelector 2.x's entry point (com.luck.picture.lib.PictureSelector), written
// from this project's callers (SelectPicUtils and the onActivityResult methods that read the
// result). Instead of the library's own picker screens it opens the system's: the document picker
// (ACTION_GET_CONTENT, several images when multi-select), offered together with the camera when
// isCamera(true), or the camera alone (MediaStore.ACTION_IMAGE_CAPTURE). The options of the last
// request are kept until its result is read: obtainMultipleResult copies each picked image to a
// file in the app's cache, crops it to the aspect ratio when enableCrop was asked (getCutPath),
// compresses it to JPEG under compressMaxKB when compress was asked (getCompressPath), and returns
// the media passed to selectionMedia followed by the new ones, at most maxSelectNum in multi-select
// mode and a single new one in single mode.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    private static final String TAG = "PictureSelector";
    private static final String CACHE_DIR = "picture_selector";
    private static final int DEFAULT_COMPRESS_MAX_KB = 100;
    /** Longest side an image is decoded at for cropping and compressing. */
    private static final int MAX_SIDE = 4096;

    /** The request whose result has not been read yet. */
    private static PictureSelectionModel.Request sPending;
    private static int sFileCounter;

    private final Activity mActivity;

    private PictureSelector(Activity activity) {
        mActivity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(mActivity, mimeType, false);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(mActivity, mimeType, true);
    }

    static synchronized void setPending(PictureSelectionModel.Request request) {
        sPending = request;
    }

    /**
     * The media of a picker result (the Intent given to onActivityResult, which may be null for
     * the camera). See the top of this file for what it holds.
     */
    public static synchronized List<LocalMedia> obtainMultipleResult(Intent data) {
        // The last request is read and cleared here, so only the first call after a pick gets its
        // media and any later call returns an empty list. The library instead reads the selection
        // from the Intent's extras, which gives the same list on every call and for whichever
        // request the Intent answers.
        PictureSelectionModel.Request request = sPending;
        sPending = null;
        List<LocalMedia> result = new ArrayList<>();
        if (request == null) {
            return result;
        }
        if (request.multiple && request.selection != null) {
            result.addAll(request.selection);
        }
        Context context = request.context;

        List<Uri> picked = new ArrayList<>();
        Bitmap thumbnail = null;
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        picked.add(clip.getItemAt(i).getUri());
                    }
                }
            }
            if (picked.isEmpty() && data.getData() != null) {
                picked.add(data.getData());
            }
            Bundle extras = data.getExtras();
            if (picked.isEmpty() && extras != null && extras.get("data") instanceof Bitmap) {
                // A camera that could not write to the output gives a small picture in the result.
                thumbnail = (Bitmap) extras.get("data");
            }
        }
        // With no Intent, this stub still returns the camera's output file, whereas the library's
        // obtainMultipleResult returns an empty list when data is null.
        if (picked.isEmpty() && thumbnail == null && request.cameraOutput != null) {
            picked.add(request.cameraOutput);
        }

        List<String> paths = new ArrayList<>();
        if (thumbnail != null) {
            String path = saveJpeg(context, thumbnail, "IMG", 95);
            if (path != null) {
                paths.add(path);
            }
        }
        for (Uri uri : picked) {
            String path = toLocalFile(context, uri);
            if (path != null) {
                paths.add(path);
            }
        }
        if (request.cameraOutput != null) {
            // Its content, if any, has been copied; the camera's entry is not kept.
            try {
                context.getContentResolver().delete(request.cameraOutput, null, null);
            } catch (RuntimeException e) {
                Log.w(TAG, "could not remove camera output " + request.cameraOutput, e);
            }
        }

        int limit = request.multiple ? (request.maxSelectNum > 0 ? request.maxSelectNum : Integer.MAX_VALUE) : 1;
        for (String path : paths) {
            if (result.size() >= limit) {
                break;
            }
            String cutPath = request.enableCrop ? crop(context, path, request.aspectRatioX, request.aspectRatioY) : null;
            String compressPath = null;
            if (request.compress) {
                int maxKB = request.compressMaxKB > 0 ? request.compressMaxKB : DEFAULT_COMPRESS_MAX_KB;
                compressPath = compress(context, cutPath != null ? cutPath : path, maxKB);
            }
            result.add(new LocalMedia(path, cutPath, compressPath));
        }
        return result;
    }

    private static File newCacheFile(Context context, String prefix, String suffix) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, prefix + "_" + System.currentTimeMillis() + "_" + (sFileCounter++) + suffix);
    }

    /** The picked image as a local file: a file URI as is, other content copied to the cache. */
    private static String toLocalFile(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = newCacheFile(context, "IMG", ".jpg");
        if (file == null) {
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            if (total == 0) {
                file.delete();
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "could not read " + uri, e);
            file.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** A copy of the image cut to the aspect ratio x:y around its centre, or null on failure. */
    private static String crop(Context context, String path, int x, int y) {
        Bitmap source = decode(path);
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (x > 0 && y > 0) {
            if ((long) width * y > (long) height * x) {
                cropWidth = Math.max(1, (int) ((long) height * x / y));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * y / x));
            }
        }
        // This stub always cuts the largest centred region of the ratio without asking, whereas
        // the library opens its crop screen for the user to frame the image.
        Bitmap cut = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        String cutPath = saveJpeg(context, cut, "CUT", 95);
        if (cut != source) {
            cut.recycle();
        }
        source.recycle();
        return cutPath;
    }

    /**
     * A JPEG copy of at most maxKB kilobytes: the quality is lowered step by step, and the picture
     * halved in size when even the lowest quality is too big. Null on failure.
     */
    private static String compress(Context context, String path, int maxKB) {
        Bitmap bitmap = decode(path);
        if (bitmap == null) {
            return null;
        }
        long maxBytes = maxKB * 1024L;
        File file = newCacheFile(context, "COMPRESS", ".jpg");
        if (file == null) {
            bitmap.recycle();
            return null;
        }
        try {
            while (true) {
                for (int quality = 90; quality >= 10; quality -= 10) {
                    if (writeJpeg(bitmap, file, quality) && file.length() <= maxBytes) {
                        return file.getAbsolutePath();
                    }
                }
                if (bitmap.getWidth() <= 16 || bitmap.getHeight() <= 16) {
                    // As small as it sensibly gets; the last attempt is kept.
                    return file.length() > 0 ? file.getAbsolutePath() : null;
                }
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                if (smaller != bitmap) {
                    bitmap.recycle();
                }
                bitmap = smaller;
            }
        } finally {
            bitmap.recycle();
        }
    }

    /** Decodes the image, read at a power-of-two fraction of its size if it is over MAX_SIDE. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static String saveJpeg(Context context, Bitmap bitmap, String prefix, int quality) {
        File file = newCacheFile(context, prefix, ".jpg");
        if (file == null) {
            return null;
        }
        return writeJpeg(bitmap, file, quality) ? file.getAbsolutePath() : null;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            Log.w(TAG, "could not write " + file, e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }
}
