/*
 * Collects the text and up to nine picked images for a check-in post, then hands them to the
 * hosting ActivityCheckPost. The host must be that activity, because it is cast directly. Setup
 * runs in a fixed order in onCreateView. The host later pushes in the hint, the gallery result and
 * the share-to-moments switch. This fragment owns mSelectImages, which the picker, the grid
 * adapter, the image viewer and the final post call all read.
 */
package cn.privatra.app.home.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.home.activity.ActivityCheckPost;
import cn.privatra.app.home.adapter.AdapterCheckPostImageGrid;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * 打卡发布：输入文字、选择图片，点击发布后交给 ActivityCheckPost 上传
 */
public class FragmentCheckPost extends Fragment implements View.OnClickListener, AdapterCheckPostImageGrid.OnImageDeleteClickListener {

    /**
     * 与 ActivityCheckPost 中保存“同步到圈子”开关的 key 相同，用于取得初始状态
     */
    private static final String SP_POST_TO_MOMENTS = "sp_check_post_to_fitness_moments";
    /**
     * 最多选择的图片数量
     */
    private static final int MAX_IMAGE_COUNT = 9;

    private View mView;
    /**
     * Host activity, cast in initVariable; every call back to the host goes through this field.
     */
    private ActivityCheckPost mActivity;

    private EditText etContent;
    private GridView gvImages;
    private View layAddImage;
    private View btnPost;

    private AdapterCheckPostImageGrid mAdapter;
    /**
     * Current selection. A picker result replaces it wholesale and grid deletes shrink it; its
     * size decides whether the add tile shows.
     */
    private ArrayList<LocalMedia> mSelectImages;
    /**
     * Decides whether post() requires text or images. It is seeded from the saved preference and
     * later overwritten by setShareToMoments.
     */
    private boolean mIsShareToMoments;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_check_post, null);
        // Order matters: initVariable creates the adapter that bindData attaches, and initView
        // finds the views that initListener and bindData use.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityCheckPost) getActivity();
        mSelectImages = new ArrayList<>();
        mAdapter = new AdapterCheckPostImageGrid(mActivity, this);
        // 与 ActivityCheckPost 的初始状态一致：没有俱乐部时不能同步到圈子
        mIsShareToMoments = SPUtils.getInstance().getCurrentClubId() != 0
                && SPUtils.getInstance().getBoolean(SP_POST_TO_MOMENTS, false);
    }

    private void initView() {
        etContent = (EditText) mView.findViewById(R.id.et_check_post_content);
        gvImages = (GridView) mView.findViewById(R.id.gv_check_post_images);
        layAddImage = mView.findViewById(R.id.lay_check_post_add_image);
        btnPost = mView.findViewById(R.id.btn_check_post_post);
    }

    private void initListener() {
        layAddImage.setOnClickListener(this);
        btnPost.setOnClickListener(this);
    }

    private void bindData() {
        gvImages.setAdapter(mAdapter);
        refreshImages();
    }

    /**
     * 本页面写在 ActivityCheckPost 的布局中，创建时 ActivityCheckPost 还没读取 Intent，提示语在其 onCreate 结束后才能取得
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String hint = mActivity.getHint();
        if (!TextUtils.isEmpty(hint)) {
            etContent.setHint(hint);
        }
    }

    /**
     * 打开相册的结果由 ActivityCheckPost 转交到这里；选择器返回的是完整的已选列表，所以整体替换
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed because this callback can receive other requests. A cancelled
        // picker leaves the current selection untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == SelectPicUtils.REQUEST_CODE) {
            mSelectImages.clear();
            mSelectImages.addAll(PictureSelector.obtainMultipleResult(data));
            refreshImages();
        }
    }

    /**
     * 同步到圈子开关改变时由 ActivityCheckPost 调用
     */
    public void setShareToMoments(boolean shareToMoments) {
        mIsShareToMoments = shareToMoments;
    }

    private void refreshImages() {
        // Passes the current list to the grid, then toggles the add tile: with 9 images it is
        // hidden, with 8 it shows again.
        mAdapter.notifyDataSetChanged(mSelectImages);
        // 选满后隐藏添加按钮
        layAddImage.setVisibility(mSelectImages.size() >= MAX_IMAGE_COUNT ? View.GONE : View.VISIBLE);
    }

    /**
     * 同步到圈子时和发圈子一样，需要有文字或图片；只打卡时可以不填
     */
    private void post() {
        // Trimming makes text of only spaces count as empty, so with sharing on and no images such
        // a post is rejected.
        String content = etContent.getText().toString().trim();
        if (mIsShareToMoments && TextUtils.isEmpty(content) && mSelectImages.size() == 0) {
            ToastUtils.show(R.string.toast_post_message_empty);
            return;
        }
        // The keyboard is closed only after validation passes, so a rejected post keeps it open
        // for editing.
        ScreenUtils.closeSoftInput(etContent, mActivity);
        mActivity.post(content, mSelectImages);
    }

    @Override
    public void onClick(View v) {
        if (v == layAddImage) {
            // Passes the current selection so the picker starts from it; the picker's full list
            // comes back through onActivityResult. The limit is the same nine that hides the add
            // tile.
            SelectPicUtils.selectPics(mActivity, MAX_IMAGE_COUNT, mSelectImages, true);
        } else if (v == btnPost) {
            post();
        }
    }

    @Override
    public void onImageClick(int position) {
        // Paths keep the selection order, so the grid position maps directly to the image opened
        // in the viewer.
        List<String> paths = SelectPicUtils.getCompressedPathsByLocalMedias(mSelectImages);
        ActivityImageViewer.redirectToActivity(mActivity, paths, position);
    }

    @Override
    public void onImageDeleteClick(int position) {
        // A position beyond the list is ignored instead of throwing; otherwise the grid is redrawn
        // and the add tile reappears below nine.
        if (position < mSelectImages.size()) {
            mSelectImages.remove(position);
            refreshImages();
        }
    }
}
