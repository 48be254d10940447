/*
 * Hosts a pager of share cards and two buttons that share the card on screen to WeChat Moments or
 * Weibo through the pager adapter. The adapter is created in bindData under the child fragment
 * manager, so the cards are nested fragments of this one.
 */
package cn.privatra.app.home.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.R;
import cn.privatra.app.home.adapter.AdapterCheckPostSharePager;

/**
 * 打卡发布后显示的分享页：预览分享卡片，分享到微信朋友圈或微博
 */
public class FragmentCheckPostShare extends Fragment implements View.OnClickListener {

    private View mView;

    private ViewPager vpShare;
    private View layShareWechat;
    private View layShareWeibo;

    private AdapterCheckPostSharePager mAdapter;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_check_post_share, null);
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initView() {
        vpShare = (ViewPager) mView.findViewById(R.id.vp_check_post_share);
        layShareWechat = mView.findViewById(R.id.lay_check_post_share_wechat);
        layShareWeibo = mView.findViewById(R.id.lay_check_post_share_weibo);
    }

    private void initListener() {
        layShareWechat.setOnClickListener(this);
        layShareWeibo.setOnClickListener(this);
    }

    private void bindData() {
        // 分享卡片是本 Fragment 的子页面
        mAdapter = new AdapterCheckPostSharePager(getChildFragmentManager());
        vpShare.setAdapter(mAdapter);
    }

    /**
     * 开始发布时由 ActivityCheckPost 调用，分享卡片按发布的内容重新绘制
     */
    public void updateData() {
        // The adapter is null until onCreateView has run, so a call arriving earlier is skipped.
        if (mAdapter != null) {
            mAdapter.updateData();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layShareWechat) {
            // The index of the visible page selects which card the adapter draws and shares.
            mAdapter.shareToWechat(vpShare.getCurrentItem());
        } else if (v == layShareWeibo) {
            mAdapter.shareToWeibo(vpShare.getCurrentItem());
        }
    }
}
