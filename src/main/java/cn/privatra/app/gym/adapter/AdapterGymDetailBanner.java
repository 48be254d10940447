/*
 * Feeds gym detail banners to the shared auto-scrolling image banner. Each banner is full screen
 * width, its height is 177/360 of that width, and a tap opens the banner's url in the in-app web
 * screen.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubBanner;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AdapterImageBanner;

import java.util.List;

public class AdapterGymDetailBanner extends AdapterImageBanner<ItemClubBanner> {

    public AdapterGymDetailBanner(Context context, List<ItemClubBanner> items) {
        super(context, items);
    }

    @Override
    protected RelativeLayout.LayoutParams createLayoutParams() {
        // The height is computed with integer arithmetic, multiplying before dividing, so a width
        // of 1080 gives 1080 * 177 / 360 = 531.
        return new RelativeLayout.LayoutParams(
                ScreenUtils.getScreenWidth(mContext),
                ScreenUtils.getScreenWidth(mContext) * 177 / 360);
    }

    @Override
    protected String getItemImageUrl(ItemClubBanner item) {
        return item.image;
    }

    @Override
    protected void onItemClick(ItemClubBanner item) {
        // Banners with an empty url ignore taps.
        if (!TextUtils.isEmpty(item.url))
            ActivityWeb.redirectToActivity(mContext, item.url,null);
    }

    @Override
    protected int getItemDefaultImageRes(ItemClubBanner item) {
        // The same placeholder is used for every item.
        return R.drawable.default_img;
    }
}
