/*
 * Lists phone contacts for import as potential members, grouped under index headers, with a
 * selected or unselected mark on each contact. notifyDataSetChange replaces the contacts, and
 * getView shows a header above the first contact of each run of equal sortKey values.
 * updateSelectedContactsStatus re-marks every row against a separately held selection, matching by
 * contactKey, before redrawing.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.crm.model.ItemContact;

import java.util.ArrayList;
import java.util.List;

/**
 * CRM 导入潜在会员适配器
 */
public class AdapterImportPotentialMember extends BaseAdapter {
    private Context mContext;
    /**
     * Public, so callers can read or change the contacts directly; such changes appear only once a
     * redraw is requested.
     */
    public List<ItemContact> mItems;

    public AdapterImportPotentialMember(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemContact getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemContact item = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_import_potential_member, null);

            viewHolder.lyIndex = (LinearLayout) convertView.findViewById(R.id.ly_index);
            viewHolder.tvIndexWord = (TextView) convertView.findViewById(R.id.tv_index_word);

            viewHolder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_select_one_person);

            viewHolder.tvPersonName = (TextView) convertView.findViewById(R.id.tv_person_name);
            viewHolder.tvPersonPhoneNumber = (TextView) convertView.findViewById(R.id.tv_person_phone_number);

            convertView.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) convertView.getTag();

        // The header shows when a row's sortKey differs from the row above, so contacts must
        // arrive grouped by sortKey with non-null keys; keys A, A, B give headers on rows 0 and 2
        // only. Visibility is set both ways on each bind because a recycled row may carry the
        // other state.
        if(position == 0 || !item.sortKey.equals(getItem(position - 1).sortKey)){
            viewHolder.lyIndex.setVisibility(View.VISIBLE);
            viewHolder.tvIndexWord.setText(item.sortKey);
        }else{
            viewHolder.lyIndex.setVisibility(View.GONE);
        }

        viewHolder.ivSelected.setImageResource(item.isSelected ? R.drawable.ic_send_sms_to_person_selected : R.drawable.ic_send_sms_to_person_not_selected);
        viewHolder.tvPersonName.setText(item.name);
        viewHolder.tvPersonPhoneNumber.setText(item.number);


        return convertView;
    }

    class ViewHolder {
        LinearLayout lyIndex;
        TextView tvIndexWord;

        ImageView ivSelected;
        TextView tvPersonName;
        TextView tvPersonPhoneNumber;
    }

    public void notifyDataSetChange(List<ItemContact> items){
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Resets each contact to unselected, then marks it selected when any entry in selectedContacts
     * has the same contactKey; the inner loop always runs to the end, so cost grows with both list
     * sizes and duplicate selections change nothing.
     */
    public void updateSelectedContactsStatus(List<ItemContact> selectedContacts) {
        for(ItemContact itemNotSelected:mItems){
            String uuid = itemNotSelected.contactKey;
            itemNotSelected.isSelected = false;

            for(ItemContact itemSelected:selectedContacts){
                if(itemSelected.contactKey.equals(uuid)){
                    //这个联系人在取出的已选列表中
                    itemNotSelected.isSelected = true;
                }
            }
        }
        notifyDataSetChanged();
    }

}
