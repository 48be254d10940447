// Stand-in for PictureSelector 2.x's PictureMimeType (com.luck.picture.lib.config), written from this
// project's caller SelectPicUtils: the kind of media to pick.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    /** Pick images. */
    public static int ofImage() {
        return TYPE_IMAGE;
    }

    /** The MIME type pattern the system picker is asked for. */
    public static String mimeTypeOf(int type) {
        return "image/*";
    }
}
