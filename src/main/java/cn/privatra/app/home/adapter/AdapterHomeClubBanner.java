/*
 * Supplies club banner items to the auto-scrolling image banner base class. It provides each
 * item's image URL, a default placeholder and a full-width 16:9 page size, and a click opens the
 * item's url in the web activity.
 */
package cn.privatra.app.home.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubBanner;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AdapterImageBanner;

import java.util.List;

/**
 * 圈子首页的Banner适配器
 */
public class AdapterHomeClubBanner extends AdapterImageBanner<ItemClubBanner> {

    public AdapterHomeClubBanner(Context context, List<ItemClubBanner> items) {
        super(context, items);
    }

    @Override
    protected String getItemImageUrl(ItemClubBanner item) {
        return item.image;
    }

    @Override
    protected void onItemClick(ItemClubBanner item) {
        // Items with an empty or null url ignore clicks.
        if (!TextUtils.isEmpty(item.url)) {
            ActivityWeb.redirectToActivity(mContext, item.url, null);
        }
    }

    /**
     * Height is the screen width * 9 / 16 with integer division, so a 1080 px screen gives 607 px.
     */
    @Override
    protected RelativeLayout.LayoutParams createLayoutParams() {
        // 图片宽高比例是16:9
        return new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(mContext), ScreenUtils.getScreenWidth(mContext) * 9 / 16);
    }

    @Override
    protected int getItemDefaultImageRes(ItemClubBanner item) {
        return R.drawable.default_img;
    }

}
