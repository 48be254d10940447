/*
 * Wraps the X5 WebView, setting it up once when it is created. The constructor applies the web
 * settings and the user agent, then puts the stored session key as cookies into both the X5 and
 * the system cookie stores before the view is used. loadUrl adds a scheme to bare addresses and
 * picks the cache mode for each URL. loadJS passes strings through unchanged.
 */
package cn.privatra.app.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.VersionUtils;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * Description:腾讯x5内核的WebView封装
 */
public class X5WebView extends WebView {
    public static final int FILE_CHOOSER = 0;
    @SuppressLint("SetJavaScriptEnabled")
    public X5WebView(Context context, AttributeSet attributeSet) {
        // Settings and cookies are set here, before any caller can load a page, so the first
        // request already carries the user agent token and the session cookies.
        super(context, attributeSet);
        initWebViewSettings();
        setCookie();
        this.setClickable(true);
    }
    private void initWebViewSettings() {
        WebSettings webSetting = this.getSettings();
        webSetting.setBuiltInZoomControls(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        // Appends " newugo/" and the app version code to the default user agent, so every request
        // from this view carries it.
        String ua = webSetting.getUserAgentString() + " newugo/" + VersionUtils.getVersionCode(getContext());
        webSetting.setUserAgentString(ua);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setSupportZoom(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // This second plugin-state call overrides the ON set earlier, leaving ON_DEMAND in effect.
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Baseline cache mode; loadUrl resets it for each URL anyway.
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void setCookie(){
        // Both cookie stores are set up and filled the same way, because the X5 engine and the
        // system WebView keep separate cookie jars.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        android.webkit.CookieSyncManager.createInstance(getContext());
        android.webkit.CookieManager systemCookieManager = android.webkit.CookieManager.getInstance();
        systemCookieManager.setAcceptCookie(true);
        // Falls back to an empty string when no session is stored, so the cookies are still
        // written, just with an empty value.
        String mUserSessKey = SPUtils.getInstance().getString("user_sess","");
        cookieManager.setCookie("app.sportclub.example", "fitone_sess=" + mUserSessKey);
        systemCookieManager.setCookie("app.sportclub.example", "fitone_sess=" + mUserSessKey);
        cookieManager.setCookie("app.sportclub.example", "fitone_sess=" + mUserSessKey);
        systemCookieManager.setCookie("app.sportclub.example", "fitone_sess=" + mUserSessKey);
        cookieManager.setCookie("app.sportclub.example", "wefit_sess=" + mUserSessKey);
        systemCookieManager.setCookie("app.sportclub.example", "wefit_sess=" + mUserSessKey);
        cookieManager.setCookie("app.sportclub.example", "wefit_sess=" + mUserSessKey);
        systemCookieManager.setCookie("app.sportclub.example", "wefit_sess=" + mUserSessKey);
        // Syncs both stores so the cookies written above are flushed.
        CookieSyncManager.getInstance().sync();
        android.webkit.CookieSyncManager.getInstance().sync();
    }

    @Override
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https:")) {
            url = "http://" + url;
        } else if (url == null) {
            // Null turns into an empty string so the contains check below and the call to super do
            // not receive null.
            url = "";
        }
        WebSettings webSetting = this.getSettings();
        // Any URL containing "cache=1" loads cache-first. Every other URL resets the mode to
        // default, so a cache-first mode never carries over to the next page.
        if (url.contains("cache=1")){
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        else{
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        super.loadUrl(url);
    }

    public void loadJS(String url) {
        super.loadUrl(url);
    }
}
