/*
 * Shows club news items in a ListView, each with a title, a publish time and an optional cover
 * thumbnail. The time is formatted with a month-day pattern from resources followed by " HH:mm".
 * When the cover is missing, the icon is hidden and the text block gets side margins instead.
 * notifyDataSetChanged(List) replaces the list, and notifyDataSetChangedMore appends to it while
 * ignoring null. mItems is public, so callers can read the list directly.
 */
package cn.privatra.app.club.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubNews;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterClubNews extends BaseAdapter {

    public List<ItemClubNews> mItems;
    private Activity mActivity;

    public AdapterClubNews(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemClubNews getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.item_club_news, null);
            vh.ivIcon = (ImageView) convertView.findViewById(R.id.iv_club_news_item);
            vh.tvTitle = (TextView) convertView.findViewById(R.id.tv_club_news_item_title);
            vh.tvTime = (TextView) convertView.findViewById(R.id.tv_club_news_item_time);
            vh.layRightContent = (LinearLayout) convertView.findViewById(R.id.lay_club_news_item_right_content);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        ItemClubNews item = getItem(position);
        vh.tvTitle.setText(item.title);
        // The pattern is the localized month-day resource string with " HH:mm" added, so both the
        // date and the hour-minute appear in one label.
        vh.tvTime.setText(DateUtils.formatDate(item.publishTime, mActivity.getString(R.string.time_format_date_MM_dd) + " HH:mm"));
        // With a cover, the icon is made visible again, since a recycled row may have hidden it,
        // and the URL passes through formatImageUrl with 100 before loading.
        if (!TextUtils.isEmpty(item.cover)) {
            vh.ivIcon.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(mActivity, ImageUtils.formatImageUrl(item.cover, 100), vh.ivIcon, R.drawable.default_img);
        } else {
            vh.ivIcon.setVisibility(View.GONE);
            // The existing LayoutParams object is changed in place, giving the text block 12dp
            // left and right margins converted to pixels for this screen.
            LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) vh.layRightContent.getLayoutParams());
            lp.setMargins(ScreenUtils.dip2px(mActivity, 12.0f), 0, ScreenUtils.dip2px(mActivity, 12.0f), 0);
        }

        return convertView;
    }

    public void notifyDataSetChanged(List<ItemClubNews> items) {
        mItems.clear();
        mItems.addAll(items);
        // super is used to reach BaseAdapter's no-argument refresh; passing null items makes
        // addAll throw here, unlike notifyDataSetChangedMore.
        super.notifyDataSetChanged();
    }

    /**
     * Paging append: a null page leaves the list unchanged but still triggers a refresh.
     */
    public void notifyDataSetChangedMore(List<ItemClubNews> items) {
        if (items != null) {
            mItems.addAll(items);
        }
        super.notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvTime;
        LinearLayout layRightContent;
    }

}
