/*
 * Lays out mall home items as full-width rows sized from the screen width. Items of type 1 use the
 * goods layout, which gets description, price and a loaded, resized image. Any other type uses the
 * category layout and gets only its title. Clicks on a row's container go to the adapter's
 * onClick, which finds the item by the tagged position and passes it to
 * ItemMallHomeSub.handleClickItem.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.mall.model.ItemMallHomeSub;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallHomeMainList extends BaseAdapter implements View.OnClickListener {

    private static final int TYPE_GOODS = 0;
    private static final int TYPE_CATEGORY = 1;

    private Context mContext;
    private List<ItemMallHomeSub> mItems;

    public AdapterMallHomeMainList(Context context, List<ItemMallHomeSub> items) {
        this.mContext = context;
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        this.mItems = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMallHomeSub getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Separate view types keep recycled goods rows and category rows from being swapped
        // between layouts.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ItemMallHomeSub item = getItem(position);
        // Only type 1 counts as goods; every other value falls to the category layout.
        return item.type == 1 ? TYPE_GOODS : TYPE_CATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_GOODS) {
                convertView = View.inflate(mContext, R.layout.item_mall_home_main_list_goods, null);
            } else {
                convertView = View.inflate(mContext, R.layout.item_mall_home_main_list_category, null);
            }
            holder = new Holder();
            holder.layItem = convertView.findViewById(R.id.lay_mall_home_main_list_item);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_mall_home_main_list_item);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_mall_home_main_list_item_title);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_mall_home_main_list_item_content);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_mall_home_main_list_item_price);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemMallHomeSub item = getItem(position);
        holder.tvTitle.setText(item.name);
        // Content and price are set only for goods rows. Category rows leave those views as
        // inflated.
        if (getItemViewType(position) == TYPE_GOODS) {
            holder.tvContent.setText(item.description);
            holder.tvPrice.setText(String.format("¥%s", new DecimalFormat("#.##").format(item.price)));
        }
        RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams) holder.layItem.getLayoutParams();
        // Each row spans the screen width minus 6 and is 0.38 of that tall: 1080 gives 1074 wide
        // and (int)(1074 * 0.38) = 408 tall.
        itemLayoutParams.width = ScreenUtils.getScreenWidth(mContext) - 6;
        itemLayoutParams.height = (int) (itemLayoutParams.width * 0.38);
        holder.layItem.setLayoutParams(itemLayoutParams);
        // Only goods rows load and size an image: a square a third of the row width, so 1074 gives
        // (int)(1074 * 0.33) = 354.
        if (getItemViewType(position) == TYPE_GOODS) {
            ImageUtils.loadImage(mContext, item.image, holder.iv, R.drawable.default_img);
            RelativeLayout.LayoutParams ivLayoutParams = (RelativeLayout.LayoutParams) holder.iv.getLayoutParams();
            ivLayoutParams.width = (int) ((ScreenUtils.getScreenWidth(mContext) - 6) * 0.33);
            ivLayoutParams.height = (int) ((ScreenUtils.getScreenWidth(mContext) - 6) * 0.33);
            holder.iv.setLayoutParams(ivLayoutParams);
        }
        // Retagged on every bind so a recycled row reports its current position to onClick.
        holder.layItem.setTag(position);
        holder.layItem.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in getView, unboxed to find the clicked item.
        int position = (int) v.getTag();
        ItemMallHomeSub item = getItem(position);
        ItemMallHomeSub.handleClickItem(mContext, item);
    }

    private class Holder {
        View layItem;
        ImageView iv;
        TextView tvTitle;
        TextView tvContent;
        TextView tvPrice;
    }

}
