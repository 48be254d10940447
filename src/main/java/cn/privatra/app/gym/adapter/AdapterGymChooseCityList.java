/*
 * Shows a list of cities under alphabetical section headers and finds the first row for a section
 * letter. Callers load data through notifyDataSetChanged(List), which replaces the whole list.
 * getView and getPositionForSection then read that one list. Row views are reused through a Holder
 * stored as the view's tag.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.gym.model.ItemGymCity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterGymChooseCityList extends BaseAdapter {
    private Context mContext;
    private List<ItemGymCity> mItems;

    public AdapterGymChooseCityList(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGymCity getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its Holder in the tag, so the findViewById lookups run
        // only when a row is first inflated.
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_gym_choose_city, null);
            holder = new Holder();
            holder.tvIndex = (TextView) convertView.findViewById(R.id.tv_gym_choose_city_item_index);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_gym_choose_city_item_name);
            holder.layDivide = convertView.findViewById(R.id.lay_gym_choose_city_item_divide);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemGymCity city = getItem(position);
        holder.tvName.setText(city.name);

        // The header letter appears only on the first row of each run of equal sort keys. If the
        // list is not grouped by sortKey, the same letter shows again at each new run.
        if (position != 0 && city.sortKey.equals(getItem(position - 1).sortKey)) {
            holder.tvIndex.setVisibility(View.GONE);
        } else {
            holder.tvIndex.setVisibility(View.VISIBLE);
            holder.tvIndex.setText(city.sortKey);
        }

        // The divider is hidden only under the final row.
        if (position == getCount() - 1) {
            holder.layDivide.setVisibility(View.GONE);
        } else {
            holder.layDivide.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void notifyDataSetChanged(List<ItemGymCity> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * Compares the upper-cased first character of each sortKey with section, read as a char code,
     * and returns the first match or -1. For example, section 66 ('B') matches a key "b..." at
     * index 3 and returns 3. An empty sortKey makes charAt(0) throw.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (mItems.get(i).sortKey.toUpperCase(Locale.getDefault()).charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    class Holder {
        TextView tvIndex;
        TextView tvName;
        View layDivide;
    }
}
