/*
 * Fills a ListView with coaches, each row showing an avatar, a nickname, a gender icon and skills.
 * Tapping a row's order area opens the coach order screen for that coach. The adapter is the click
 * listener for every order area. It stores each row's position as a tag under a resource-id key in
 * getView and reads it back in onClick to fetch the ItemCoach. The list is replaced by
 * notifyDataSetChanged(List) and extended by notifyDataSetChangedMore.
 */
package cn.privatra.app.club.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemCoach;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.order.activity.ActivityOrderCoach;

import java.util.ArrayList;
import java.util.List;

/**
 * 教练列表适配器
 */
public class AdapterCoachList extends BaseAdapter implements View.OnClickListener {

    /**
     * Public, so other code can read or change the list directly; changes made that way show only
     * after a refresh call.
     */
    public List<ItemCoach> mItems;
    private Activity mActivity;

    public AdapterCoachList(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCoach getItem(int position) {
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
            // The row is inflated with no parent, so its views are looked up once and kept in the
            // holder stored as the row's tag.
            convertView = View.inflate(mActivity, R.layout.item_coach_list, null);
            vh = new ViewHolder();
            vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_coach_item_avatar);
            vh.tvName = (TextView) convertView.findViewById(R.id.tv_coach_item_name);
            vh.ivGender = (ImageView) convertView.findViewById(R.id.iv_coach_item_gender);
            vh.tvSkills = (TextView) convertView.findViewById(R.id.tv_coach_item_skill);
            vh.layOrder = convertView.findViewById(R.id.lay_coach_item_order);
            vh.bottomLine = convertView.findViewById(R.id.lay_coach_item_divide);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        ItemCoach item = getItem(position);
        // The avatar URL is passed through formatImageUrl before loading, with default_coach as
        // the placeholder.
        ImageUtils.loadImage(mActivity, ImageUtils.formatImageUrl(item.avatar, 300300), vh.ivAvatar, R.drawable.default_coach);

        vh.tvName.setText(item.nickname);
        // Gender 1 shows the male icon and 2 the female icon; any other value hides the icon.
        // Visibility is set in every branch because recycled rows may have hidden it.
        if (item.gender == 1) {
            vh.ivGender.setVisibility(View.VISIBLE);
            vh.ivGender.setImageResource(R.drawable.ic_male);
        } else if (item.gender == 2) {
            vh.ivGender.setVisibility(View.VISIBLE);
            vh.ivGender.setImageResource(R.drawable.ic_female);
        } else {
            vh.ivGender.setVisibility(View.GONE);
        }

        vh.tvSkills.setText(item.goodAt);

        // The position is stored under a resource-id key rather than the plain tag, because the
        // plain row tag already holds the ViewHolder.
        vh.layOrder.setTag(R.id.id_view_position_tag, position);
        vh.layOrder.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads back the position tag set in getView; the item is looked up at tap time, so it
        // reflects the list as it is then.
        int position = (int) v.getTag(R.id.id_view_position_tag);
        ItemCoach item = getItem(position);
        ActivityOrderCoach.redirectToActivity(mActivity, item);
    }

    public void notifyDataSetChanged(List<ItemCoach> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a page without clearing; a null list makes addAll throw.
     */
    public void notifyDataSetChangedMore(List<ItemCoach> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        ImageView ivGender;
        TextView tvSkills;
        View layOrder;
        View bottomLine;
    }
}
