/*
 * Hosts a web page in an X5WebView inside a fragment, with an optional title bar, a share dialog
 * and, for plan pages, a button that subscribes the plan on the server. One of the two factory
 * methods fills the argument bundle; onCreateView then reads it, builds the views, wires clicks
 * and loads the URL, in that order because each step uses fields set by the one before. File
 * choosers and the script's scan call both launch activities from the host activity, and the host
 * must forward those results to onActivityResult. There, the pending file callback or the named JS
 * function is answered. At most one file callback is pending, and any older one is answered with
 * null before a new one is stored.
 */
package cn.privatra.app.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityQRCodeScan;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogShare;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.X5WebView;

import com.android.volley.VolleyError;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页 Fragment（腾讯 X5 内核），由 ActivityWeb 承载<br/>
 * 标题栏：返回时先回退网页历史；有分享图片时显示分享按钮。<br/>
 * 计划模式：未添加的计划底部显示“添加到我的计划”。<br/>
 * 网页可通过 JS 对象 "android" 调用 scanQRCode(回调方法名) 扫码，扫码结果以字符串参数回调该 JS 方法。<br/>
 * 由宿主 Activity 发起的请求（文件选择 X5WebView.FILE_CHOOSER、扫码 REQUEST_CODE_SCAN），
 * 其结果由宿主转交 onActivityResult。
 */
public class FragmentWeb extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys shared by the two factories and initVariable; a key that a factory never sets
     * falls back to the default given in initVariable.
     */
    private static final String ARGS_URL = "args_url";
    private static final String ARGS_TITLE = "args_title";
    private static final String ARGS_SHARE_IMAGE = "args_share_image";
    private static final String ARGS_SHOW_TITLE = "args_show_title";
    private static final String ARGS_SHARE_CONTENT = "args_share_content";
    private static final String ARGS_IS_PLAN = "args_is_plan";
    private static final String ARGS_PLAN_ID = "args_plan_id";
    private static final String ARGS_PLAN_TYPE = "args_plan_type";
    private static final String ARGS_PLAN_ADDED = "args_plan_added";

    /**
     * 网页调用扫码时的请求码
     */
    public static final int REQUEST_CODE_SCAN = 1;
    /**
     * 网页中调用本地方法的 JS 对象名
     */
    private static final String JS_INTERFACE_NAME = "android";

    /**
     * Set in initVariable and used for the wait dialog, the file and scan launches, the share
     * dialog and finish.
     */
    private Activity mActivity;

    private View mView;
    private TitleView layTitle;
    private View ivBack;
    /**
     * Only created when a share image URL is given, so it can stay null; onClick compares the
     * clicked view against it, and null never matches a real view.
     */
    private View ivShare;
    private ProgressBar pbWeb;
    private X5WebView wvWeb;
    private TextView tvPlanAdd;
    /**
     * Created once per view in initView and reused by every addPlan call; onDestroyView dismisses
     * it if it is still showing.
     */
    private Dialog dialogWait;
    private DialogShare dialogShare;

    private String mUrl;
    private String mTitle;
    private String mShareImageUrl;
    private String mShareContent;
    private boolean mShowTitle;
    private boolean mIsPlan;
    /**
     * Sent as planId and type by addPlan; both are 0 for pages built by getFragment.
     */
    private int mPlanId;
    private int mPlanType;
    /**
     * Defaults to true so that non-plan pages never show the add button; set to true once the
     * server accepts the subscription.
     */
    private boolean mIsPlanAdded;

    /**
     * openFileChooser fills the single-Uri callback and onShowFileChooser the array callback; each
     * is set to null once it has been answered.
     */
    private ValueCallback<Uri> mFileCallback;
    private ValueCallback<Uri[]> mFilesCallback;

    /**
     * @param url           网页地址
     * @param title         标题，为空时使用网页标题
     * @param shareImageUrl 分享图片，为空时不显示分享按钮
     * @param showTitle     是否显示标题栏
     * @param shareContent  分享的文字，为空时只分享标题
     */
    public static FragmentWeb getFragment(String url, String title, String shareImageUrl, boolean showTitle, String shareContent) {
        // Plan keys are left out, so initVariable reads mIsPlan as false and mIsPlanAdded as true,
        // which hides the add button.
        FragmentWeb fragment = new FragmentWeb();
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_SHARE_IMAGE, shareImageUrl);
        args.putBoolean(ARGS_SHOW_TITLE, showTitle);
        args.putString(ARGS_SHARE_CONTENT, shareContent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 计划详情网页
     *
     * @param isPlanAdded 计划是否已添加到我的计划，未添加时显示添加按钮
     */
    public static FragmentWeb getFragmentPlan(String url, String title, int planId, int planType, boolean isPlanAdded) {
        // Always shows the title bar and passes no share image or share text, so plan pages never
        // get a share button.
        FragmentWeb fragment = new FragmentWeb();
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        args.putString(ARGS_TITLE, title);
        args.putBoolean(ARGS_SHOW_TITLE, true);
        args.putBoolean(ARGS_IS_PLAN, true);
        args.putInt(ARGS_PLAN_ID, planId);
        args.putInt(ARGS_PLAN_TYPE, planType);
        args.putBoolean(ARGS_PLAN_ADDED, isPlanAdded);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the four calls below must keep this order, because initView
        // needs mActivity and the flags from initVariable, and initListener needs the views from
        // initView.
        mView = inflater.inflate(R.layout.fragment_web, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = getActivity();
        Bundle args = getArguments();
        mUrl = args.getString(ARGS_URL);
        mTitle = args.getString(ARGS_TITLE);
        mShareImageUrl = args.getString(ARGS_SHARE_IMAGE);
        mShareContent = args.getString(ARGS_SHARE_CONTENT);
        mShowTitle = args.getBoolean(ARGS_SHOW_TITLE, true);
        mIsPlan = args.getBoolean(ARGS_IS_PLAN, false);
        mPlanId = args.getInt(ARGS_PLAN_ID, 0);
        mPlanType = args.getInt(ARGS_PLAN_TYPE, 0);
        // A missing show-title flag means shown and a missing plan-added flag means added, so a
        // bundle without these keys shows the title and hides the add button.
        mIsPlanAdded = args.getBoolean(ARGS_PLAN_ADDED, true);
    }

    private void initView() {
        layTitle = (TitleView) mView.findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        pbWeb = (ProgressBar) mView.findViewById(R.id.pb_web);
        wvWeb = (X5WebView) mView.findViewById(R.id.wv_web);
        tvPlanAdd = (TextView) mView.findViewById(R.id.tv_web_plan_add);
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

        layTitle.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
        // With no share image, ivShare stays null and no share click can reach showShareDialog.
        if (!TextUtils.isEmpty(mShareImageUrl)) {
            ivShare = layTitle.addImageButton(false, R.drawable.ic_title_share);
        }
        // Example: getFragmentPlan with isPlanAdded false gives true and false here, so the button
        // shows; getFragment pages have mIsPlan false and never show it.
        tvPlanAdd.setVisibility(mIsPlan && !mIsPlanAdded ? View.VISIBLE : View.GONE);
        initWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        // The page reaches JsInterface as window.android; only its @JavascriptInterface method,
        // scanQRCode, can be called from script.
        wvWeb.addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
        wvWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false for a null URL leaves the load to the WebView itself.
                if (url == null) {
                    return false;
                }
                // Lower-cased only for the scheme test, so an upper-case HTTPS link still loads in
                // place, and the original string is the one loaded.
                String lower = url.toLowerCase();
                if (lower.startsWith("http:") || lower.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                }
                // tel:, mailto:, app schemes and the like go to whichever app handles them.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // True in both branches, so a non-web URL is never loaded in the WebView, even
                // when no app took it and the exception was only logged.
                return true;
            }
        });
        wvWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides only at 100; any lower value shows it again, for example when the
                // next page starts loading.
                pbWeb.setProgress(newProgress);
                pbWeb.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title given by the caller wins over the page's own title.
                if (TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(title)) {
                    layTitle.setTitle(title);
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                // A chooser that is still open is answered with null first, so the page is never
                // left waiting on a callback that is then overwritten.
                cancelFileChooser();
                mFileCallback = callback;
                startFileChooser(acceptType);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                cancelFileChooser();
                mFilesCallback = callback;
                // Only the first accept type is used; a null params object or an empty type list
                // passes null, and startFileChooser then allows any type. Returning true tells the
                // WebView that this callback will be answered.
                String[] types = params == null ? null : params.getAcceptTypes();
                startFileChooser(types != null && types.length > 0 ? types[0] : null);
                return true;
            }
        });
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        if (ivShare != null) {
            ivShare.setOnClickListener(this);
        }
        tvPlanAdd.setOnClickListener(this);
    }

    private void bindData() {
        // A null title shows as empty until onReceivedTitle supplies the page's own title; a title
        // given by the caller stays, because onReceivedTitle skips it.
        layTitle.setTitle(mTitle == null ? "" : mTitle);
        wvWeb.loadUrl(mUrl);
    }

    @Override
    public void onDestroyView() {
        // Pending file callbacks are answered with null before the WebView goes away.
        cancelFileChooser();
        if (dialogShare != null && dialogShare.isShowing()) {
            dialogShare.dismiss();
        }
        if (dialogWait.isShowing()) {
            dialogWait.dismiss();
        }
        // The WebView is detached from its parent, destroyed and set to null; onBackButtonClick,
        // onActivityResult and getShareUrl all check for null afterwards.
        if (wvWeb != null) {
            ((ViewGroup) wvWeb.getParent()).removeView(wvWeb);
            wvWeb.destroy();
            wvWeb = null;
        }
        super.onDestroyView();
    }

    /**
     * 返回键：网页能后退时后退并返回 true，否则返回 false（由宿主关闭页面）
     */
    public boolean onBackButtonClick() {
        // After onDestroyView wvWeb is null, and the back press is then left to the host.
        if (wvWeb != null && wvWeb.canGoBack()) {
            wvWeb.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == X5WebView.FILE_CHOOSER) {
            // A cancelled pick, or a result with no data, gives null; the callback is still
            // answered, so the page can choose again.
            Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
            if (mFileCallback != null) {
                mFileCallback.onReceiveValue(uri);
                mFileCallback = null;
            }
            if (mFilesCallback != null) {
                // Only data.getData() is read, so the array callback gets a one-element array, and
                // a cancel is passed on as null.
                mFilesCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                mFilesCallback = null;
            }
        } else if (requestCode == REQUEST_CODE_SCAN) {
            // Ignored when cancelled or when the view is gone. The method name is read under a
            // literal key, so the scan activity must return it under that same key.
            if (resultCode == Activity.RESULT_OK && data != null && wvWeb != null) {
                String method = data.getStringExtra("INTENT_JS_METHOD_NAME");
                String result = data.getStringExtra(ActivityQRCodeScan.INTENT_QR_CODE_RESULT);
                // With an empty method name nothing is called. Example: method onScan and result
                // abc give javascript:onScan("abc"), and a null result is sent as an empty string.
                if (!TextUtils.isEmpty(method)) {
                    // JSONObject.quote makes the scanned text a safe JS string literal.
                    wvWeb.loadJS("javascript:" + method + "(" + JSONObject.quote(result == null ? "" : result) + ")");
                }
            }
        } else {
            // Any other request code goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Started from the host activity, so the result comes back with this request code unchanged.
     */
    private void startFileChooser(String acceptType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        try {
            mActivity.startActivityForResult(Intent.createChooser(intent, null), X5WebView.FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // If no app can pick files, the stored callback is answered with null at once, so the
            // page is not left waiting.
            cancelFileChooser();
        }
    }

    /**
     * A pending chooser must always be answered, or the page cannot open another one.
     */
    private void cancelFileChooser() {
        // Each callback is set to null after it is answered, so a second call never answers the
        // same callback twice.
        if (mFileCallback != null) {
            mFileCallback.onReceiveValue(null);
            mFileCallback = null;
        }
        if (mFilesCallback != null) {
            mFilesCallback.onReceiveValue(null);
            mFilesCallback = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Back first steps back in page history; only when there is no history does it close the
        // host activity.
        if (v == ivBack) {
            if (!onBackButtonClick()) {
                mActivity.finish();
            }
        } else if (v == ivShare) {
            showShareDialog();
        } else if (v == tvPlanAdd) {
            addPlan();
        }
    }

    private void showShareDialog() {
        // Built on the first share and reused afterwards; the showButtons flags are passed to
        // DialogShare unchanged.
        if (dialogShare == null) {
            dialogShare = DialogShare.build(mActivity)
                    .showButtons(true, true, true, false, true)
                    .setOnItemClickListener(new OnShareButtonClickListener());
        }
        dialogShare.show();
    }

    /**
     * 分享当前网页
     */
    private class OnShareButtonClickListener extends DialogShare.OnShareItemClickListener {
        private String getShareTitle() {
            // The caller's title wins; otherwise the title bar text is used, which onReceivedTitle
            // may have set from the page.
            return TextUtils.isEmpty(mTitle) ? layTitle.getTitle() : mTitle;
        }

        private String getShareUrl() {
            // Shares the page shown now, so after in-page navigation the link follows it; falls
            // back to the start URL when the WebView is gone or has no URL.
            return (wvWeb == null || TextUtils.isEmpty(wvWeb.getUrl())) ? mUrl : wvWeb.getUrl();
        }

        @Override
        public void onWechatClick() {
            // mShareContent is null for plan pages and can be null for others, and it is passed on
            // as it is.
            dialogShare.shareToWechat(getShareTitle(), mShareContent, getShareUrl(), mShareImageUrl);
            dialogShare.dismiss();
        }

        @Override
        public void onWechatMomentsClick() {
            dialogShare.shareToWechatMoments(getShareTitle(), mShareContent, getShareUrl(), mShareImageUrl);
            dialogShare.dismiss();
        }

        @Override
        public void onWeiboClick() {
            // This share call takes no text, so mShareContent is not passed here.
            dialogShare.shareToWeibo(getShareTitle(), getShareUrl(), mShareImageUrl);
            dialogShare.dismiss();
        }

        @Override
        public void onCancelClick() {
            dialogShare.dismiss();
        }
    }

    /**
     * 添加计划到我的计划
     */
    private void addPlan() {
        // The wait dialog is shown before the request and dismissed in both callbacks.
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Added as strings to the base parameters returned by VolleyUtils.getBaseHttpParams.
        params.put("planId", String.valueOf(mPlanId));
        params.put("type", String.valueOf(mPlanType));
        VolleyUtils.post(App.getInstance().getRequestQueue(), Constant.ROOT_URL + "app/plans/subscribe", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    // Only cn 0 counts as success: the flag is set, the button hidden and the
                    // method returns before the failure toast. Any other cn, or a body that does
                    // not parse, falls through to the failure toast.
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        mIsPlanAdded = true;
                        tvPlanAdd.setVisibility(View.GONE);
                        ToastUtils.show(R.string.toast_system_plan_item_add_success);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.show(R.string.toast_system_plan_item_add_fail);
            }

            @Override
            public void onError(VolleyError e) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_system_plan_item_add_fail);
            }
        });
    }

    /**
     * 网页中通过 window.android 调用的本地方法（在 JS 线程执行，界面操作转到主线程）
     */
    private class JsInterface {
        /**
         * 打开扫码页，扫码结果以字符串参数调用网页中的 jsMethodName 方法
         */
        @JavascriptInterface
        public void scanQRCode(final String jsMethodName) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Launched from the host activity with REQUEST_CODE_SCAN; only when the host
                    // forwards the result does onActivityResult call jsMethodName.
                    ActivityQRCodeScan.redirectToActivityForResult(mActivity, REQUEST_CODE_SCAN, jsMethodName);
                }
            });
        }
    }
}
