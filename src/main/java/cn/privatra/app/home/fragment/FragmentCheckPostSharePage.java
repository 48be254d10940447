/*
 * Renders one share card from data the hosting ActivityCheckPost exposes: avatar and name,
 * check-in count, today's date, post text, first image and a QR code for the share link. When a
 * share starts, the laid-out card view is drawn into a bitmap, so sharing only works once the card
 * has a size. WeChat Moments receives the bitmap directly. Weibo receives it through a JPEG file
 * in the cache directory. Both report results to the activity as the share listener.
 */
package cn.privatra.app.home.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.qrcodereaderview.QRCodeCreator;
import cn.privatra.app.home.activity.ActivityCheckPost;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 打卡分享卡片：用户头像昵称、打卡次数、发布的文字和第一张图片、分享链接二维码。
 * 分享时把卡片绘制成图片发出，分享结果回调给 ActivityCheckPost。
 */
public class FragmentCheckPostSharePage extends Fragment {

    private static final String BUNDLE_POSITION = "position";

    private View mView;
    private ActivityCheckPost mActivity;

    private View layCard;
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvCount;
    private TextView tvDate;
    private TextView tvContent;
    private ImageView ivImage;
    private ImageView ivQRCode;

    /**
     * Puts the position into the arguments bundle, which Android keeps when it re-creates the
     * fragment.
     */
    public static FragmentCheckPostSharePage getFragment(int position) {
        FragmentCheckPostSharePage fragment = new FragmentCheckPostSharePage();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_check_post_share_page, null);
        // The activity is taken here, so mActivity stays null until the view is created; refreshUI
        // depends on it.
        mActivity = (ActivityCheckPost) getActivity();
        initView();
        refreshUI();
        return mView;
    }

    private void initView() {
        layCard = mView.findViewById(R.id.lay_check_post_share_page_card);
        ivAvatar = (ImageView) mView.findViewById(R.id.iv_check_post_share_page_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_check_post_share_page_name);
        tvCount = (TextView) mView.findViewById(R.id.tv_check_post_share_page_count);
        tvDate = (TextView) mView.findViewById(R.id.tv_check_post_share_page_date);
        tvContent = (TextView) mView.findViewById(R.id.tv_check_post_share_page_content);
        ivImage = (ImageView) mView.findViewById(R.id.iv_check_post_share_page_image);
        ivQRCode = (ImageView) mView.findViewById(R.id.iv_check_post_share_page_qr_code);
    }

    /**
     * 发布开始时调用；视图还没创建时在 onCreateView 中绘制
     */
    public void updateData() {
        // A null mView means the views are not found yet. onCreateView calls refreshUI itself, so
        // skipping here loses nothing.
        if (mView != null) {
            refreshUI();
        }
    }

    private void refreshUI() {
        ItemUser user = mActivity.getCurrentUser();
        ImageUtils.loadImage(mActivity, user.avatar, ivAvatar, R.drawable.default_avatar);
        tvName.setText(user.name);
        // The count is converted to a string before it fills the formatted resource.
        tvCount.setText(getString(R.string.txt_check_post_share_count, String.valueOf(mActivity.getCheckCount())));
        // Uses the clock at drawing time, so every redraw shows the current day.
        tvDate.setText(DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));

        String content = mActivity.getPostContent();
        // Empty or null text hides the row, so the card collapses instead of showing a blank line.
        if (TextUtils.isEmpty(content)) {
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        }

        // 只展示第一张图片
        List<String> images = mActivity.getPostImages();
        if (images.size() == 0) {
            ivImage.setVisibility(View.GONE);
        } else {
            ivImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(mActivity, images.get(0), ivImage, R.drawable.default_img);
        }

        String shareUrl = mActivity.getShareUrl();
        if (TextUtils.isEmpty(shareUrl)) {
            ivQRCode.setVisibility(View.GONE);
        } else {
            try {
                // The QR code is 65 dp converted to pixels for the screen density. Any failure
                // while generating it hides the code instead of breaking the card.
                ivQRCode.setImageBitmap(QRCodeCreator.createQRCode(shareUrl, ScreenUtils.dip2px(mActivity, 65)));
                ivQRCode.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                ivQRCode.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 把卡片绘制成图片；卡片还没有完成布局时返回 null
     */
    private Bitmap makeBitmap() {
        // A zero width or height means the card has not been laid out yet. Bitmap.createBitmap
        // rejects zero sizes, hence the early null.
        if (layCard == null || layCard.getWidth() == 0 || layCard.getHeight() == 0) {
            return null;
        }
        // The bitmap matches the card's on-screen pixel size, with full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(layCard.getWidth(), layCard.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Renders the card and its children as they currently appear, including whatever images
        // have loaded so far.
        layCard.draw(canvas);
        return bitmap;
    }

    /**
     * 保存到缓存目录，每次覆盖同一个文件；写入失败返回 null
     */
    private String saveBitmapFile(Bitmap bitmap) {
        // A failed mkdirs surfaces when the stream is opened, as an IOException, and the method
        // then returns null.
        File dir = new File(mActivity.getCacheDir() + "/image");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "check_post_share.jpeg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // JPEG at quality 90 drops the alpha channel. Each share writes over the same file
            // name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 分享到微信朋友圈
     */
    public void shareToCircle() {
        Bitmap bitmap = makeBitmap();
        if (bitmap == null) {
            return;
        }
        Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
        // The activity receives the platform callbacks, so it must implement the ShareSDK action
        // listener.
        platform.setPlatformActionListener(mActivity);
        Platform.ShareParams sp = new Platform.ShareParams();
        // An image-type share that carries the bitmap in memory, so no file is written for WeChat
        // Moments.
        sp.setShareType(Platform.SHARE_IMAGE);
        sp.setImageData(bitmap);
        platform.share(sp);
    }

    /**
     * 分享到新浪微博，附带发布的文字
     */
    public void shareToWeibo() {
        Bitmap bitmap = makeBitmap();
        if (bitmap == null) {
            return;
        }
        String path = saveBitmapFile(bitmap);
        if (path == null) {
            return;
        }
        Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        platform.setPlatformActionListener(mActivity);
        Platform.ShareParams sp = new Platform.ShareParams();
        String content = mActivity.getPostContent();
        // Null post text becomes an empty string before it reaches the share parameters.
        sp.setText(content == null ? "" : content);
        // Weibo gets the file path written above rather than the bitmap.
        sp.setImagePath(path);
        platform.share(sp);
    }
}
