/*
 * Fills AdapterImageBanner with header banner items. Each slot spans the screen width and is 40%
 * as tall, e.g. 1080x432. The image comes from item.image with a default placeholder. A tap opens
 * item.link in the web activity under the item's name.
 */
package cn.privatra.app.moments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AdapterImageBanner;
import cn.privatra.app.moments.model.ItemMomentsHeaderBanner;

import java.util.List;

public class AdapterMomentsListBanner extends AdapterImageBanner<ItemMomentsHeaderBanner> {

    public AdapterMomentsListBanner(Context context, List<ItemMomentsHeaderBanner> items) {
        super(context, items);
    }

    @Override
    protected RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(mContext), ScreenUtils.getScreenWidth(mContext) * 4 / 10);
    }

    @Override
    protected String getItemImageUrl(ItemMomentsHeaderBanner item) {
        return item.image;
    }

    @Override
    protected void onItemClick(ItemMomentsHeaderBanner item) {
        // Items with no link do nothing when tapped.
        if (!TextUtils.isEmpty(item.link)) {
            ActivityWeb.redirectToActivity(mContext, item.link, item.name);
        }
    }

    @Override
    protected int getItemDefaultImageRes(ItemMomentsHeaderBanner item) {
        return R.drawable.default_img;
    }

}
