// Stand-in for PictureSelector 2.x's LocalMedia (com.luck.picture.lib.entity), written from this
// project's callers (SelectPicUtils, the image grid adapters, ActivityProfile, ActivityMakePlan,
// ActivityMomentDetail): one picked image, as a local file, with the files of its cropped and
// compressed copies when those were asked for.
package com.luck.picture.lib.entity;

/**
 * The library's LocalMedia is Parcelable and is built with a no-argument constructor and setters;
 * this stub is immutable and not Parcelable.
 */
public class LocalMedia {

    private final String mPath;
    private final String mCutPath;
    private final String mCompressPath;

    /**
     * @param path         the picked image's file
     * @param cutPath      its cropped copy, or null
     * @param compressPath its compressed copy, or null
     */
    public LocalMedia(String path, String cutPath, String compressPath) {
        mPath = path;
        mCutPath = cutPath;
        mCompressPath = compressPath;
    }

    public String getPath() {
        return mPath;
    }

    /** The cropped copy, or null when cropping was not asked for or failed. */
    public String getCutPath() {
        return mCutPath;
    }

    /** The compressed copy, or null when compression was not asked for or failed. */
    public String getCompressPath() {
        return mCompressPath;
    }

    public boolean isCompressed() {
        return mCompressPath != null;
    }

    @Override
    public String toString() {
        return "LocalMedia{path=" + mPath + ", cutPath=" + mCutPath + ", compressPath=" + mCompressPath + "}";
    }
}
