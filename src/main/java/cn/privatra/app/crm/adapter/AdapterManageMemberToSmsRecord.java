/*
 * Shows sent group SMS records, one row each, with the message content and a line combining the
 * send time and the recipient count. The owner replaces the rows with notifyDataSetChange or
 * appends further pages with notifyMoreDataSetChange.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.model.ItemSendGroupSmsToMemberRecord;

import java.util.ArrayList;
import java.util.List;

public class AdapterManageMemberToSmsRecord extends BaseAdapter {

    private Context mContext;
    private List<ItemSendGroupSmsToMemberRecord> mItems;

    public AdapterManageMemberToSmsRecord(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemSendGroupSmsToMemberRecord>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ItemSendGroupSmsToMemberRecord getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_send_group_sms_to_member_record, null);
            holder.tvSmsRecordContent = (TextView)convertView.findViewById(R.id.tv_sms_record_content);
            holder.tvSmsSendInfo = (TextView)convertView.findViewById(R.id.tv_sms_send_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.tvSmsRecordContent.setText(getItem(position).smsRecordContent);
        // The send-time pattern is the app's date-format resource with " HH:mm" appended, so hours
        // and minutes follow the date. The formatted time and smsSendToPersonCount then fill the
        // record-info string resource in that order.
        String sendTime = DateUtils.formatDate(getItem(position).smsRecordSendDate, mContext.getString(R.string.time_format_date) + " HH:mm");
        holder.tvSmsSendInfo.setText(String.format(mContext.getString(R.string.txt_send_group_sms_record_item_has_send_sms_count), sendTime, getItem(position).smsSendToPersonCount));
        return convertView;
    }

    /**
     * Clears and refills the rows from items, which must be non-null because it goes straight to
     * addAll.
     */
    public void notifyDataSetChange(List<ItemSendGroupSmsToMemberRecord> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * A null or empty page leaves the rows as they are but still triggers a redraw.
     */
    public void notifyMoreDataSetChange(List<ItemSendGroupSmsToMemberRecord> items) {
        if (items != null && items.size() > 0) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvSmsRecordContent;
        TextView tvSmsSendInfo;
    }

}
