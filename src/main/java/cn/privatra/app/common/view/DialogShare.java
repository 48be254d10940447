/*
 * A share sheet anchored to the bottom of the screen, with WeChat, WeChat Moments, Weibo, QR code
 * and cancel buttons; build is its only entry point. Taps are only forwarded to
 * OnShareItemClickListener, and the dialog neither dismisses nor shares by itself; callers react
 * by calling one of the share methods. Each share method fills a ShareSDK ShareParams and hands it
 * to the matching Platform. Results come back to this dialog as the platforms'
 * PlatformActionListener and are relayed to mShareListener when one is set.
 */
package cn.privatra.app.common.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.privatra.app.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class DialogShare extends Dialog implements View.OnClickListener, PlatformActionListener {

    private View layWechat;
    private View layWechatMoments;
    private View layWeibo;
    private View layQRCode;
    private View layCancel;

    private Platform mPlatformWechat;
    private Platform mPlatformWechatMoments;
    private Platform mPlatformWeibo;

    /**
     * Receives the button taps; while null, taps do nothing.
     */
    private OnShareItemClickListener mOnItemClickListener;
    /**
     * Receives share completion, error and cancel events relayed from the platforms.
     */
    private PlatformActionListener mShareListener;

    private DialogShare(@NonNull Context context) {
        super(context, R.style.CustomDialog);
        init();
    }

    private void init() {
        View shareView = View.inflate(getContext(), R.layout.dialog_share, null);
        setContentView(shareView);

        // 设置窗口底部
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // Gravity BOTTOM with full width and wrapped height makes the window a bottom sheet.
        win.setGravity(Gravity.BOTTOM);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        // 设置窗口动画
        win.setWindowAnimations(R.style.CustomShareDialogAnimation);

        // 分享按钮
        layWechat = shareView.findViewById(R.id.lay_share_wechat);
        layWechatMoments = shareView.findViewById(R.id.lay_share_wechat_moments);
        layWeibo = shareView.findViewById(R.id.lay_share_weibo);
        layQRCode = shareView.findViewById(R.id.lay_share_qr_code);
        layCancel = shareView.findViewById(R.id.lay_share_cancel);

        // 点击监听器
        layWechat.setOnClickListener(this);
        layWechatMoments.setOnClickListener(this);
        layWeibo.setOnClickListener(this);
        layQRCode.setOnClickListener(this);
        layCancel.setOnClickListener(this);

        // 平台
        mPlatformWechat = ShareSDK.getPlatform(Wechat.NAME);
        mPlatformWechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        mPlatformWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);

        // 注册监听
        mPlatformWechat.setPlatformActionListener(this);
        mPlatformWechatMoments.setPlatformActionListener(this);
        mPlatformWeibo.setPlatformActionListener(this);
    }


    public DialogShare setOnItemClickListener(OnShareItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public DialogShare setSharePlatformActionListener(PlatformActionListener listener) {
        mShareListener = listener;
        return this;
    }

    public static DialogShare build(Context context) {
        return new DialogShare(context);
    }

    /**
     * Each flag switches its button between VISIBLE and GONE, so hidden buttons take no space.
     */
    public DialogShare showButtons(boolean wechat, boolean wechatMoments, boolean weibo,
                                   boolean qrCode, boolean cancel) {
        layWechat.setVisibility(wechat ? View.VISIBLE : View.GONE);
        layWechatMoments.setVisibility(wechatMoments ? View.VISIBLE : View.GONE);
        layWeibo.setVisibility(weibo ? View.VISIBLE : View.GONE);
        layQRCode.setVisibility(qrCode ? View.VISIBLE : View.GONE);
        layCancel.setVisibility(cancel ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 分享到微信
     *
     * @param title 微信中的分享内容的标题
     * @param text 分享的内容的文字(可无)
     * @param url 这个 url 指的是在微信中 点击分享内容后要到达的网址，通常来说是微信分享内容的网络url地址
     * @param imageUrl 分享的图片的url地址
     */
    public void shareToWechat(String title, String text, String url, String imageUrl) {
        // Shares as a web page. The text and image are set only when they are non-empty, so empty
        // values are left out instead of being sent as "".
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setTitle(title);
        if (!TextUtils.isEmpty(text)) shareParams.setText(text);
        shareParams.setUrl(url);
        if (!TextUtils.isEmpty(imageUrl)) shareParams.setImageUrl(imageUrl);
        mPlatformWechat.share(shareParams);
    }

    /**
     * 分享到朋友圈
     *
     * @param title 微信朋友圈中的分享内容的标题
     * @param text 分享的内容的文字(可无)
     * @param url 这个 url 指的是在微信中 点击分享内容后要到达的网址，通常来说是微信分享内容的网络url地址
     * @param imageUrl 分享的图片的url地址
     */
    public void shareToWechatMoments(String title, String text, String url, String imageUrl) {
        // Same parameters as shareToWechat, sent to the Moments platform.
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setTitle(title);
        if (!TextUtils.isEmpty(text)) shareParams.setText(text);
        shareParams.setUrl(url);
        if (!TextUtils.isEmpty(imageUrl)) shareParams.setImageUrl(imageUrl);

        mPlatformWechatMoments.share(shareParams);
    }

    /**
     * 分享到微信小程序（空实现）
     */
    public void shareToWechatMiniProgram(String url, String title, String imageUrl, String text, String path) {
    }

    /**
     * 分享到微博
     */
    public void shareToWeibo(String title, String url, String imageUrl) {
        // Builds the post text from the title and url, joined by a comma only when both are
        // present. For example, ("Hi", "u") gives "Hi,u", ("", "u") gives "u", and two empty
        // values give "".
        String content = "";
        if (!TextUtils.isEmpty(title)) content = title;
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) content += ",";
        if (!TextUtils.isEmpty(url)) content += url;

        // Weibo receives no share type and no title; the link is part of the text.
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setText(content);
        if (!TextUtils.isEmpty(imageUrl)) shareParams.setImageUrl(imageUrl);

        mPlatformWeibo.share(shareParams);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps are ignored.
        if (mOnItemClickListener == null) return;

        if (v == layWechat) {
            mOnItemClickListener.onWechatClick();
        } else if (v == layWechatMoments) {
            mOnItemClickListener.onWechatMomentsClick();
        } else if (v == layWeibo) {
            mOnItemClickListener.onWeiboClick();
        } else if (v == layQRCode) {
            mOnItemClickListener.onQRCodeClick();
        } else if (v == layCancel) {
            mOnItemClickListener.onCancelClick();
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        // Relays the platform result unchanged when a listener is set; otherwise it is dropped.
        if (mShareListener != null) mShareListener.onComplete(platform, action, hashMap);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        if (mShareListener != null) mShareListener.onError(platform, action, throwable);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (mShareListener != null) mShareListener.onCancel(platform, action);
    }

    /**
     * An abstract class with empty methods rather than an interface, so callers override only the
     * buttons they handle.
     */
    public abstract static class OnShareItemClickListener {
        public void onWechatClick() {}
        public void onWechatMomentsClick() {}
        public void onWeiboClick() {}
        public void onQRCodeClick() {}
        public void onCancelClick() {}
    }

}
