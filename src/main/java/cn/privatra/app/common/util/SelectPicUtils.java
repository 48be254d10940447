/*
 * Opens the PictureSelector camera or image gallery from an Activity and turns the chosen media
 * into file paths. The camera and every gallery mode report back to the Activity's
 * onActivityResult under the same REQUEST_CODE, so the caller cannot tell them apart by code. Each
 * of the three public gallery entry points fixes some options and hands off to one private
 * builder.
 */
package cn.privatra.app.common.util;

import android.app.Activity;

import cn.privatra.app.R;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class SelectPicUtils {

    /**
     * Shared by openCamera and every gallery picker.
     */
    public static final int REQUEST_CODE = 89;//相册选择的请求码

    /**
     * 打开相机
     */
    public static void openCamera(Activity activity) {
        PictureSelector.create(activity)
                .openCamera(PictureMimeType.ofImage())
                .forResult(REQUEST_CODE);//结果回调onActivityResult code
    }

    /**
     * 打开相册选择单张照片且不能裁剪
     *
     * @param activity
     * @param isShowCamera 是否显示拍照
     */
    public static void selectPic(Activity activity, boolean isShowCamera) {
        // Single selection with a maximum of 0, nothing preselected and cropping off.
        selectPics(activity, false, 0, null, isShowCamera, false, 1, 1);
    }

    /**
     * 打开相册选择单张照片且可以裁剪
     *
     * @param activity
     * @param isShowCamera  是否显示拍照
     * @param cropAspectRatioX 裁剪的X比例
     * @param cropAspectRatioY 裁剪的Y比例
     */
    public static void selectPicAndCut(Activity activity, boolean isShowCamera, int cropAspectRatioX, int cropAspectRatioY) {
        // Same as selectPic but with cropping on at the caller's ratio, for example 1 and 1 for a
        // square.
        selectPics(activity, false, 0, null, isShowCamera, true, cropAspectRatioX, cropAspectRatioY);
    }

    /**
     * 打开相册选择多张照片(不能裁剪)
     *
     * @param activity
     * @param maxSelectNum  最多选择照片的数量
     * @param selectedMedia 已经选中的照片
     * @param isShowCamera  是否显示拍照
     */
    public static void selectPics(Activity activity, int maxSelectNum, List<LocalMedia> selectedMedia, boolean isShowCamera) {
        // Passing an earlier result as selectedMedia shows those images as already chosen, so the
        // user edits the previous pick.
        selectPics(activity, true, maxSelectNum, selectedMedia, isShowCamera, false, 1, 1);
    }

    /**
     * 打开gallery选择照片
     * @param activity 启动的Activity
     * @param canSelectMutilplePics 是否可以选择多张照片
     * @param maxSelectNum 最多选择多少张照片
     * @param selectedMedia 以选择的图片，用于编辑
     * @param isShowCamera 是否显示拍照
     * @param canCut 是否可以裁剪
     * @param cropAspectRatioX 裁剪的X比例
     * @param cropAspectRatioY 裁剪的Y比例
     */
    private static void selectPics(Activity activity, boolean canSelectMutilplePics, int maxSelectNum, List<LocalMedia> selectedMedia, boolean isShowCamera, boolean canCut, int cropAspectRatioX, int cropAspectRatioY) {
        PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_style)
                .maxSelectNum(maxSelectNum)
                .selectionMode(canSelectMutilplePics ? 2 : 1)//2多选 1单选
                .previewImage(true)
                .isCamera(isShowCamera)//显示拍照
                .sizeMultiplier(0.5f)
                .enableCrop(canCut)
                .compress(true)
                .withAspectRatio(cropAspectRatioX, cropAspectRatioY)
                .freeStyleCropEnabled(false)//裁剪框不可拖动
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(false)
                .openClickSound(false)
                .selectionMedia(selectedMedia)
                .previewEggs(true)
                .compressMaxKB(1024)
                .rotateEnabled(false)
                .scaleEnabled(false)
                .forResult(REQUEST_CODE);//结果回调onActivityResult code
    }

    /**
     * 从LocalMedia列表中获取所有的原始路径
     * @param selectList 用户选择的图片
     * @return 图片路径
     */
    public static List<String> getPathsByLocalMedias(List<LocalMedia> selectList) {
        // Gives one entry per input item, in order; a null list gives an empty list.
        List<String> pathList = new ArrayList<>();
        if (selectList != null) {
            for (int j = 0; j < selectList.size(); j++) {
                pathList.add(selectList.get(j).getPath());
            }
        }
        return pathList;
    }

    /**
     * 从LocalMedia列表中获取所有的压缩后的图片路径
     * @param selectList 用户选择的图片
     * @return 图片路径
     */
    public static List<String> getCompressedPathsByLocalMedias(List<LocalMedia> selectList) {
        List<String> pathList = new ArrayList<>();
        if (selectList != null) {
            for (LocalMedia media : selectList) {
                // Uses the compressed file when there is one and the original path otherwise, so
                // the output keeps the input's length and order.
                if (media.isCompressed()) {
                    pathList.add(media.getCompressPath());
                } else {
                    pathList.add(media.getPath());
                }
            }
        }
        return pathList;
    }

}
