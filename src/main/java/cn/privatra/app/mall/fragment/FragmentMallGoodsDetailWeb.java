/*
 * Shows a goods detail web page inside the goods detail screen and reports its loading progress
 * back to the hosting activity. onCreateView inflates the layout, takes the host activity and
 * attaches a progress callback to the sliding web view. The activity then drives the fragment
 * through loadUrl and showPullText, and both need onCreateView to have run first, because the
 * views are only found there.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.widget.verticalslideview.VerticalSlideWebView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * <b>功能描述：</b>网页详情Fragment<br />
 */
public class FragmentMallGoodsDetailWeb extends Fragment {
    private ActivityMallGoodsDetail mActivity;

    private View mView;
    private TextView tvPull;
    private VerticalSlideWebView mWebView;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_goods_detail_web, null);
        initVariable();
        initView();
        return mView;
    }

    private void initVariable() {
        // The cast requires the host to be ActivityMallGoodsDetail; any other activity throws
        // ClassCastException here.
        mActivity = (ActivityMallGoodsDetail) getActivity();
    }

    private void initView() {
        tvPull = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_web_pull);
        mWebView = (VerticalSlideWebView) mView.findViewById(R.id.wv_mall_goods_detail);
        initWebView();
    }

    private void initWebView() {
        //查看加载进度
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The activity's bar shows the current percentage while a non-empty URL is
                // loading; at 100, or with no URL yet, the bar is turned off with progress 0.
                if(newProgress != 100 && !TextUtils.isEmpty(mWebView.getUrl())) {
                    mActivity.setWebProgressBarStatus(true, newProgress);
                } else {
                    mActivity.setWebProgressBarStatus(false, 0);
                }
            }
        });
    }

    public void showPullText(boolean isShow) {
        // Passing false empties the hint text rather than hiding the view.
        tvPull.setText(isShow ? getString(R.string.txt_mall_goods_detail_pull_down_to_top) : "");
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }
}
