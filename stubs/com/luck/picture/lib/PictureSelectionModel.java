// Stand-in for PictureSelector 2.x's PictureSelectionModel (com.luck.picture.lib), the builder that
// this project's caller SelectPicUtils chains after PictureSelector.create(...).openGallery/openCamera.
// It gathers the options and forResult opens the system picker or camera (see PictureSelector).
// Options that only shape the library's own picker screens (theme, previews, crop frame look,
// sounds, thumbnail size) are kept only.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public final class PictureSelectionModel {

    /** selectionMode value for picking several images. */
    private static final int MODE_MULTIPLE = 2;

    /** The options of one request, kept until its result is read. */
    static final class Request {
        Context context;
        boolean multiple;
        int maxSelectNum;
        List<LocalMedia> selection;
        boolean enableCrop;
        int aspectRatioX;
        int aspectRatioY;
        boolean compress;
        int compressMaxKB;
        Uri cameraOutput;
    }

    private final Activity mActivity;
    private final int mMimeType;
    private final boolean mCameraOnly;

    private int mTheme;
    private int mMaxSelectNum = 9;
    private int mSelectionMode = MODE_MULTIPLE;
    private boolean mPreviewImage;
    private boolean mIsCamera = true;
    private float mSizeMultiplier = 1f;
    private boolean mEnableCrop;
    private boolean mCompress;
    private int mAspectRatioX;
    private int mAspectRatioY;
    private boolean mFreeStyleCropEnabled;
    private boolean mCircleDimmedLayer;
    private boolean mShowCropFrame = true;
    private boolean mShowCropGrid = true;
    private boolean mOpenClickSound;
    private List<LocalMedia> mSelectionMedia;
    private boolean mPreviewEggs;
    private int mCompressMaxKB;
    private boolean mRotateEnabled = true;
    private boolean mScaleEnabled = true;

    PictureSelectionModel(Activity activity, int mimeType, boolean cameraOnly) {
        mActivity = activity;
        mMimeType = mimeType;
        mCameraOnly = cameraOnly;
    }

    public PictureSelectionModel theme(int themeStyleId) {
        mTheme = themeStyleId;
        return this;
    }

    /** Most images the result may hold, the ones passed to selectionMedia included. */
    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        mMaxSelectNum = maxSelectNum;
        return this;
    }

    /** 2 picks several images, 1 a single one. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
        return this;
    }

    public PictureSelectionModel previewImage(boolean enable) {
        mPreviewImage = enable;
        return this;
    }

    /** Offers the camera next to the gallery. */
    public PictureSelectionModel isCamera(boolean isCamera) {
        mIsCamera = isCamera;
        return this;
    }

    public PictureSelectionModel sizeMultiplier(float sizeMultiplier) {
        mSizeMultiplier = sizeMultiplier;
        return this;
    }

    /** Crops each new image around its centre to the aspect ratio given by withAspectRatio. */
    public PictureSelectionModel enableCrop(boolean enable) {
        mEnableCrop = enable;
        return this;
    }

    /** Makes a compressed JPEG copy of each new image (see compressMaxKB). */
    public PictureSelectionModel compress(boolean compress) {
        mCompress = compress;
        return this;
    }

    public PictureSelectionModel withAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean enable) {
        mFreeStyleCropEnabled = enable;
        return this;
    }

    public PictureSelectionModel circleDimmedLayer(boolean enable) {
        mCircleDimmedLayer = enable;
        return this;
    }

    public PictureSelectionModel showCropFrame(boolean show) {
        mShowCropFrame = show;
        return this;
    }

    public PictureSelectionModel showCropGrid(boolean show) {
        mShowCropGrid = show;
        return this;
    }

    public PictureSelectionModel openClickSound(boolean enable) {
        mOpenClickSound = enable;
        return this;
    }

    /** Media already chosen; in multi-select mode they head the result. The list is copied. */
    public PictureSelectionModel selectionMedia(List<LocalMedia> selectionMedia) {
        mSelectionMedia = selectionMedia == null ? null : new ArrayList<>(selectionMedia);
        return this;
    }

    public PictureSelectionModel previewEggs(boolean enable) {
        mPreviewEggs = enable;
        return this;
    }

    /** Largest size of a compressed copy, in kilobytes. */
    public PictureSelectionModel compressMaxKB(int kb) {
        mCompressMaxKB = kb;
        return this;
    }

    public PictureSelectionModel rotateEnabled(boolean enable) {
        mRotateEnabled = enable;
        return this;
    }

    public PictureSelectionModel scaleEnabled(boolean enable) {
        mScaleEnabled = enable;
        return this;
    }

    /** Opens the picker; the result arrives in the activity's onActivityResult with requestCode. */
    public void forResult(int requestCode) {
        if (mActivity == null) {
            return;
        }
        Request request = new Request();
        request.context = mActivity.getApplicationContext();
        request.multiple = !mCameraOnly && mSelectionMode == MODE_MULTIPLE;
        request.maxSelectNum = mMaxSelectNum;
        request.selection = mSelectionMedia;
        request.enableCrop = mEnableCrop;
        request.aspectRatioX = mAspectRatioX;
        request.aspectRatioY = mAspectRatioY;
        request.compress = mCompress;
        request.compressMaxKB = mCompressMaxKB;

        Intent intent;
        if (mCameraOnly) {
            request.cameraOutput = newCameraOutput();
            intent = cameraIntent(request.cameraOutput);
        } else {
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            gallery.setType(PictureMimeType.mimeTypeOf(mMimeType));
            gallery.addCategory(Intent.CATEGORY_OPENABLE);
            gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.multiple);
            if (mIsCamera) {
                request.cameraOutput = newCameraOutput();
                intent = Intent.createChooser(gallery, null);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent(request.cameraOutput)});
            } else {
                intent = gallery;
            }
        }
        // The options are handed over through this static pending request; the library keeps them
        // in its shared PictureSelectionConfig instead.
        PictureSelector.setPending(request);
        mActivity.startActivityForResult(intent, requestCode);
    }

    private static Intent cameraIntent(Uri output) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (output != null) {
            camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return camera;
    }

    /**
     * A new (pending, so hidden) media store entry for the camera to write the photo into; null
     * when none can be made, and the camera then returns a small picture in the result instead.
     */
    private Uri newCameraOutput() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            return mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.w("PictureSelector", "no camera output entry", e);
            return null;
        }
    }
}
