/*
 * Shows a list of categories, each row holding a title bar and a flow layout with one tag view per
 * sub-category. Tapping the title opens the goods list for that category with index 0. Tapping a
 * tag passes the tag's sub-category index instead. Both listeners read the row position, and for
 * tags the index, back from the clicked view's tag, which getView resets on every bind. Data
 * arrives only through notifyDataSetChange, which replaces the whole list.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.mall.activity.ActivityMallGoodsList;
import cn.privatra.app.mall.model.ItemCategory;
import cn.privatra.app.mall.model.ItemCategorySub;
import cn.privatra.app.mall.view.TagMallCategorySubItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类adapter
 */
public class AdapterMallHomeCategory extends BaseAdapter {

    /**
     * Each listener is created once and shared by every row; it works out its target from the
     * clicked view's tag.
     */
    private OnCategorySubItemListener mCategorySubItemListener;
    private OnCategoryItemListener mCategoryItemListener;
    private Context mContext;
    private List<ItemCategory> mItems;

    public AdapterMallHomeCategory(Context context) {
        this.mContext = context;
        // Starts empty, so getCount returns 0 until notifyDataSetChange is called.
        this.mItems = new ArrayList<>();
        this.mCategoryItemListener = new OnCategoryItemListener();
        this.mCategorySubItemListener = new OnCategorySubItemListener();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCategory getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemCategory item = getItem(position);
        // Only a freshly inflated row builds a ViewHolder; a recycled row already carries one in
        // its tag.
        if (convertView == null) {
            ViewHolder vh = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_mall_home_category, null);
            vh.lyItemTitle = (LinearLayout) convertView.findViewById(R.id.ly_mall_home_category_item_title);
            vh.flowLayout = (FlowLayout) convertView.findViewById(R.id.fy_mall_home_category_item_tag);
            vh.tvTitle = (TextView) convertView.findViewById(R.id.tv_mall_home_category_item_title_name);
            convertView.setTag(vh);
        }
        ViewHolder vh = (ViewHolder) convertView.getTag();
        vh.tvTitle.setText(item.categoryName);
        // Drops the tags left from the row's previous category before adding this one's; without
        // it a recycled row would pile up tags.
        vh.flowLayout.removeAllViews();
        List<ItemCategorySub> categorySubs = item.categorySubs;
        for (int i=0; i<categorySubs.size(); i++) {
            //多个标签view
            TagMallCategorySubItem categorySubItemTagView = new TagMallCategorySubItem(mContext);
            vh.flowLayout.addView(categorySubItemTagView);
            categorySubItemTagView.initTag(categorySubs.get(i).categorySubName);
            // Encodes row position and sub-category index as "position&index", e.g. "2&3";
            // OnCategorySubItemListener splits it back apart.
            categorySubItemTagView.setTag(position + "&" + i);
            categorySubItemTagView.setOnClickListener(mCategorySubItemListener);
        }
        // Reset on every bind so a recycled title reports the row it now shows.
        vh.lyItemTitle.setTag(position);
        vh.lyItemTitle.setOnClickListener(mCategoryItemListener);
        return convertView;
    }

    /**
     * Replaces the adapter's own list with the given items and refreshes the view; passing null
     * makes addAll throw.
     */
    public void notifyDataSetChange(List<ItemCategory> list) {
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    class ViewHolder {
        LinearLayout lyItemTitle;
        FlowLayout flowLayout;
        TextView tvTitle;
    }

    private class OnCategoryItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getView, unboxed here.
            int position = (int) v.getTag();
            ItemCategory item = mItems.get(position);
            //跳转...
            ActivityMallGoodsList.redirectToActivity(mContext, item, 0);
        }
    }

    private class OnCategorySubItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Splitting "2&3" gives position 2 and idx 3, which is passed where the title listener
            // passes 0.
            String[] positionStr = ((String) v.getTag()).split("&");
            int position = Integer.parseInt(positionStr[0]);
            int idx = Integer.parseInt(positionStr[1]);
            //跳转...
            ActivityMallGoodsList.redirectToActivity(mContext, mItems.get(position), idx);
        }
    }

}
