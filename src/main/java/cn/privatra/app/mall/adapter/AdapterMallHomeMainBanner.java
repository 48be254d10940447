/*
 * Feeds mall home items to the auto-scrolling image banner base class. It supplies each item's
 * image URL, one placeholder drawable, a click handler that delegates to
 * ItemMallHomeSub.handleClickItem, and full-screen-width layout parameters.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AdapterImageBanner;
import cn.privatra.app.mall.model.ItemMallHomeSub;

import java.util.List;

public class AdapterMallHomeMainBanner extends AdapterImageBanner<ItemMallHomeSub> {

    public AdapterMallHomeMainBanner(Context context, List<ItemMallHomeSub> items) {
        super(context, items);
    }

    @Override
    protected RelativeLayout.LayoutParams createLayoutParams() {
        // Height is 0.56 of the screen width: a 1080 px wide screen gives (int)(1080 * 0.56) = 604
        // px.
        int w = ScreenUtils.getScreenWidth(mContext);
        int h = (int) (ScreenUtils.getScreenWidth(mContext) * 0.56);
        return new RelativeLayout.LayoutParams(w, h);
    }

    @Override
    protected String getItemImageUrl(ItemMallHomeSub item) {
        return item.image;
    }

    @Override
    protected void onItemClick(ItemMallHomeSub item) {
        ItemMallHomeSub.handleClickItem(mContext, item);
    }

    @Override
    protected int getItemDefaultImageRes(ItemMallHomeSub item) {
        // The same placeholder serves every item; the item argument is not read.
        return R.drawable.default_img;
    }
}
