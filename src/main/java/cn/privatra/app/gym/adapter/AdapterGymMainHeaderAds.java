/*
 * Feeds home page ad items to the shared auto-scrolling image banner. Each ad is full screen width
 * with a height of width / 2.6, shows a default image as placeholder, and opens its url in the
 * in-app web screen when tapped.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AdapterImageBanner;
import cn.privatra.app.gym.model.ItemGymMainAd;

import java.util.List;

/**
 * Description:  首页 广告适配器
 */

public class AdapterGymMainHeaderAds extends AdapterImageBanner<ItemGymMainAd> {

    public AdapterGymMainHeaderAds(Context context, List<ItemGymMainAd> items) {
        super(context, items);
    }

    @Override
    protected RelativeLayout.LayoutParams createLayoutParams() {
        // The double result is truncated, so a width of 1080 gives 415.
        return new RelativeLayout.LayoutParams(
                ScreenUtils.getScreenWidth(mContext),
                (int) (ScreenUtils.getScreenWidth(mContext) / 2.6));
    }

    @Override
    protected String getItemImageUrl(ItemGymMainAd item) {
        return item.image;
    }

    @Override
    protected void onItemClick(ItemGymMainAd item) {
        // Ads with an empty url ignore taps.
        if (!TextUtils.isEmpty(item.url))
            ActivityWeb.redirectToActivity(mContext, item.url,null);
    }

    @Override
    protected int getItemDefaultImageRes(ItemGymMainAd item) {
        return R.drawable.default_img;
    }
}
