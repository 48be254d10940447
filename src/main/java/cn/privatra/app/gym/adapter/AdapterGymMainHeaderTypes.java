/*
 * Binds sport-type entries, each an icon and a name, for the gym home header. Every cell's width
 * is fixed so that four cells share the screen width minus 8 dp. The list is copied in the
 * constructor and replaced wholesale by notifyDataSetChanged(List).
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.gym.model.ItemGymType;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 体育馆首页	 项目类型
 */

public class AdapterGymMainHeaderTypes extends BaseAdapter {
    /**
     * The fixed cell width in pixels, computed once at construction.
     */
    private int mItemWidth;
    private Context mContext;
    private List<ItemGymType> mItems;

    /**
     * Copies the incoming list, so later changes to the caller's list do not reach the adapter.
     */
    AdapterGymMainHeaderTypes(Context context, List<ItemGymType> items) {
        this.mContext = context;
        this.mItems = new ArrayList<ItemGymType>(items);

        // If dip2px returns 24 for 8 dp on a 1080 px screen, each item gets (1080 - 24) / 4 = 264
        // px.
        mItemWidth = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 8)) / 4;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGymType getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_gym_main_header_type, null);
            holder = new Holder();
            holder.ivType = (ImageView) convertView.findViewById(R.id.iv_gym_main_header_type);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_gym_main_header_type);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemGymType item = getItem(position);
        // A row inflated with a null root has no layout params until its parent assigns some, so
        // the fixed width applies only when params already exist.
        if (convertView.getLayoutParams() != null) {
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            lp.width = mItemWidth;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            convertView.setLayoutParams(lp);
        }

        // A transparent drawable is shown while the icon loads, or when it has none.
        ImageUtils.loadImage(mContext, item.img, holder.ivType, R.drawable.shape_transparent);
        holder.tvType.setText(item.name);
        return convertView;
    }

    static class Holder {
        ImageView ivType;
        TextView tvType;
    }

    /**
     * Replaces the copied list in place, so the adapter keeps its own list object.
     */
    public void notifyDataSetChanged(List<ItemGymType> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

}
