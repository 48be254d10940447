/*
 * Shows the main block of a goods detail page: name, description, price, an image banner and the
 * chosen attribute with its quantity. All data comes from getGoodsDetail on the host activity,
 * which initVariable casts to ActivityMallGoodsDetail, so the fragment can only be attached to
 * that activity. The host can call refreshAttribute after an attribute is picked and showPullText
 * to show or clear the hint, while taps on either attribute row call back into the host's
 * showAttributeView. If the host has no goods detail when the view is built, refreshView finishes
 * the activity.
 */
package cn.privatra.app.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AutoScrollBanner;
import cn.privatra.app.common.widget.hintview.IconHintView;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.adapter.AdapterMallGoodsDetailImages;
import cn.privatra.app.mall.model.ItemGoodsDetail;

import java.text.DecimalFormat;

/**
 * 商品详情各项信息
 */

public class FragmentMallGoodsDetail extends Fragment implements View.OnClickListener {

    private View mView;
    private TextView tvName;
    private TextView tvDescription;
    private TextView tvPrice;
    private TextView tvAttributeAndCount;
    private TextView tvPull;

    private View layAttributeChoose;
    private View layAttributeAndCount;
    private AutoScrollBanner layBanner;

    /**
     * Set by a cast in initVariable, so attaching to any other activity throws ClassCastException.
     */
    private ActivityMallGoodsDetail mActivity;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_goods_detail, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMallGoodsDetail) getActivity();
    }

    private void initView() {
        layBanner = (AutoScrollBanner) mView.findViewById(R.id.lay_mall_goods_detail_banner);

        tvName = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_name);
        tvDescription = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_description);
        tvPrice = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_price);
        layAttributeChoose = mView.findViewById(R.id.lay_mall_goods_detail_attribute_choose);
        layAttributeAndCount = mView.findViewById(R.id.lay_mall_goods_detail_attribute_and_count);
        tvAttributeAndCount = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_attribute_and_count);
        tvPull = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_pull);

        // The banner's height is set to the screen width in pixels, for example 1080 on a
        // 1080px-wide screen.
        layBanner.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity);
    }

    private void initListener() {
        layAttributeChoose.setOnClickListener(this);
        layAttributeAndCount.setOnClickListener(this);
    }

    public void bindData() {
        refreshView();
    }

    /**
     * 刷新商品信息界面
     */
    private void refreshView() {

        ItemGoodsDetail goodsDetail = mActivity.getGoodsDetail();

        // With no goods detail the host is finished and nothing else is bound, so no field of a
        // null object is read.
        if (goodsDetail == null) {
            mActivity.finish();
            return;
        }

        tvName.setText(goodsDetail.name);//商品名称
        tvDescription.setText(goodsDetail.description);//商品简介

        // The price is set in refreshAttribute because it depends on which attribute is chosen.
        refreshAttribute();//商品价格与默认属性

        layBanner.setAdapter(new AdapterMallGoodsDetailImages(mActivity, goodsDetail.images));
        // The indicator view is added only for more than one image; with one image or none the
        // banner gets no hint view.
        if (goodsDetail.images.size() > 1) {
            layBanner.setCustomHintView(new IconHintView(mActivity, R.drawable.ic_mall_banner_indicator_selected,
                    R.drawable.ic_mall_banner_indicator_normal, ScreenUtils.dip2px(mActivity, 6),
                    ScreenUtils.dip2px(mActivity, 5)));
        }
    }

    /**
     * 刷新属性和价格显示
     */
    public void refreshAttribute() {

        // Guards against calls from the host before onCreateView has set mActivity; past this
        // point it assumes getGoodsDetail returns a detail.
        if (mActivity == null) {
            return;
        }

        ItemGoodsDetail goodsDetail = mActivity.getGoodsDetail();

        // With no attribute chosen, the "choose" row and the base price are shown. Once one is
        // chosen, the row shows its name and count, for example "Red x2", with that attribute's
        // price.
        if (goodsDetail.chosenAttribute == null) {
            layAttributeChoose.setVisibility(View.VISIBLE);
            layAttributeAndCount.setVisibility(View.GONE);
            tvPrice.setText(String.format("¥%s", new DecimalFormat("#.##").format(goodsDetail.price)));
        } else {
            layAttributeChoose.setVisibility(View.GONE);
            layAttributeAndCount.setVisibility(View.VISIBLE);
            tvAttributeAndCount.setText(String.format("%s x%s", goodsDetail.chosenAttribute.name, goodsDetail.count));
            tvPrice.setText(String.format("¥%s", new DecimalFormat("#.##").format(goodsDetail.chosenAttribute.price)));
        }
    }

    /**
     * 显示或隐藏"上拉查看更多"提示
     */
    public void showPullText(boolean isShow) {
        // An empty string hides the hint text but keeps the view in place.
        tvPull.setText(isShow ? getString(R.string.txt_mall_goods_detail_pull_up_for_more) : "");
    }

    @Override
    public void onClick(View v) {

        // Both rows open the same attribute picker on the host activity.
        if (v == layAttributeChoose || v == layAttributeAndCount) {
            mActivity.showAttributeView();
        }
    }
}
