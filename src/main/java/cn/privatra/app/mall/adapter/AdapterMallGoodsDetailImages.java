/*
 * Feeds the goods-detail image carousel: each item string is used directly as the image URL, with
 * a default placeholder, and tapping a slide does nothing.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AdapterImageBanner;

import java.util.List;

/**
 * 商品图片轮播适配器
 */
public class AdapterMallGoodsDetailImages extends AdapterImageBanner<String> {
    public AdapterMallGoodsDetailImages(Context context, List<String> items) {
        super(context, items);
    }

    @Override
    protected void onItemClick(String s) {
    }

    @Override
    protected String getItemImageUrl(String s) {
        return s;
    }

    @Override
    protected int getItemDefaultImageRes(String s) {
        return R.drawable.default_img;
    }

    /**
     * Both sides equal the screen width, so slides are square, e.g. 1080 × 1080 px on a 1080 px
     * screen.
     */
    @Override
    protected RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(
                ScreenUtils.getScreenWidth(mContext),
                ScreenUtils.getScreenWidth(mContext)
        );
    }
}
