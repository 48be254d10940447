/*
 * Shows home-page news rows in four styles taken from each item's style field: 0 is a news row
 * with thumbnail, 1 is news with a large image, 2 is a full-width image and 3 is an image layout
 * with a frame. The style also serves as the view type, so the ListView recycles a row only into
 * one of the same style, and the holder's fields always match the inflated layout. Image heights
 * for styles 1 to 3 come from the screen width to keep fixed design ratios. The two notify methods
 * either replace the list or append to it.
 */
package cn.privatra.app.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.home.model.ItemHomeMain;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页-资讯
 */
public class AdapterHomeMainNews extends BaseAdapter {

    private Context mContext;
    private List<ItemHomeMain> mItems;
    private View mSecondView;

    public AdapterHomeMainNews(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemHomeMain>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemHomeMain getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // 0传统资讯样式
        // 1大图资讯
        // 2通栏
        // 3满屏
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The style is the view type as is, so it must be 0, 1, 2 or 3 to fit the count of 4.
        return getItem(position).style;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        View itemView = null;
        ViewHolder holder = null;
        ItemHomeMain item = getItem(position);

        if (converView == null) {
            holder = new ViewHolder();

            // Styles 0 and 1 share the news ids for image, title, content and time; other styles
            // fill only iv, leaving the text fields null, so those fields are touched only for
            // styles 0 and 1 below.
            if (item.style == 0 || item.style == 1) {
                itemView = View.inflate(mContext, item.style == 0 ? R.layout.item_home_main_news : R.layout.item_home_main_news_big_image, null);

                holder.iv = (ImageView) itemView.findViewById(R.id.iv_home_main_item);
                holder.tvTitle = (TextView) itemView.findViewById(R.id.tv_home_main_item_news_title);
                holder.tvContent = (TextView) itemView.findViewById(R.id.tv_home_main_item_news_content);
                holder.tvTime = (TextView) itemView.findViewById(R.id.tv_home_main_item_news_time);
            } else {
                //　通栏
                itemView = View.inflate(mContext, item.style == 2 ? R.layout.item_home_main_image : R.layout.item_home_main_image_with_frame, null);

                holder.iv = (ImageView) itemView.findViewById(R.id.iv_home_main_item);
            }

            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) converView.getTag();
            itemView = converView;
        }

        // 调整ImageView的高度
        ViewGroup.LayoutParams params = holder.iv.getLayoutParams();
        if (item.style == 0 || item.style == 1) {
            // 资讯
            holder.tvTitle.setText(item.title);
            holder.tvContent.setText(item.content);
            holder.tvTime.setText(item.timeStr);
            // Style 1 keeps the 702:345 ratio at the screen width minus 24 dp: a 1008 px width
            // gives 1008 * 345 / 702 = 495 px. Style 0 keeps the height set in its layout.
            if (item.style == 1) {
                // 标准图片宽高702,345
                int width = ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 24);
                params.height = width * 345 / 702;
            }
        } else if (item.style == 2) {
            // 通栏
            // 标准图片750,165
            int width = ScreenUtils.getScreenWidth(mContext);
            // A 1080 px screen gives 1080 * 165 / 750 = 237 px after integer division.
            params.height = width * 165 / 750;
        } else if (item.style == 3) {
            // 满屏
            // 标准图片702,165
            int width = ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 24);
            // A 1008 px width gives 1008 * 165 / 702 = 236 px.
            params.height = width * 165 / 702;
        }

        // 设置图片
        ImageUtils.loadImage(mContext, item.image, holder.iv, R.drawable.default_img);

        // 记录第二个View
        if (position == 0) {
            // Replaced each time position 0 is bound, and getSecondView returns null until that
            // happens.
            mSecondView = itemView;
        }

        return itemView;
    }

    /**
     * Replaces every item with the given list, then refreshes.
     */
    public void notifyDataSetChanged(List<ItemHomeMain> items) {
        mItems.clear();
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Appends items after the current ones without clearing them.
     */
    public void notifyDataSetChangedMore(List<ItemHomeMain> items) {
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    public View getSecondView() {
        return mSecondView;
    }

    private class ViewHolder {
        ImageView iv;
        TextView tvTitle;
        TextView tvContent;
        TextView tvTime;
    }

}
