/*
 * Lists payments taken by a receptionist, showing each member's avatar, name, amount, payment
 * time, method and remark. getView binds one record per row through a ViewHolder kept as the row's
 * tag. notifyData replaces the records and notifyMoreData appends another page. The adapter owns
 * its own list, which starts empty.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.crm.model.ItemReceptionistPayRecord;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterReceptionistToReceiveMoneyRecord extends BaseAdapter {
    private Context mContext;
    private List<ItemReceptionistPayRecord> mItems;

    public AdapterReceptionistToReceiveMoneyRecord( Context mContext ) {
        this.mContext = mContext;
        mItems = new ArrayList<ItemReceptionistPayRecord>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemReceptionistPayRecord getItem( int position ) {
        return mItems.get( position );
    }

    @Override
    public long getItemId( int position ) {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {


        // Inflation and view lookup happen only for a new row; the holder keeps the six views for
        // later reuse.
        if ( convertView == null ) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = View.inflate( mContext, R.layout.item_receprionists_to_receive_money_record, null );
            viewHolder.rvUserAvatar = ( RoundedImageView ) convertView.findViewById( R.id.rv_user_avatar );
            viewHolder.tvUserName = ( TextView ) convertView.findViewById( R.id.tv_member_name );
            viewHolder.tvPayMoney = ( TextView ) convertView.findViewById( R.id.tv_total_money );
            viewHolder.tvPayTime = ( TextView ) convertView.findViewById( R.id.tv_pay_time );
            viewHolder.tvPayMethod = ( TextView ) convertView.findViewById( R.id.tv_pay_method );
            viewHolder.tvPayRemark = ( TextView ) convertView.findViewById( R.id.tv_pay_remark );
            convertView.setTag( viewHolder );
        }
        ViewHolder viewHolder = ( ViewHolder ) convertView.getTag();
        ItemReceptionistPayRecord itemReceptionistPayRecord = getItem( position );
        // The avatar loads from memberAvatar, with the default avatar drawable as the fallback.
        ImageUtils.loadImage( mContext, itemReceptionistPayRecord.memberAvatar, viewHolder.rvUserAvatar, R.drawable.default_avatar );
        viewHolder.tvUserName.setText( itemReceptionistPayRecord.memberName );
        // "#.##" keeps at most two decimals and drops trailing zeros, so 12.0 shows as 12 and
        // 3.456 shows as 3.46.
        viewHolder.tvPayMoney.setText( new DecimalFormat( "#.##" ).format( itemReceptionistPayRecord.receiveMoney ) );
        // The payment time is formatted as yyyy-MM-dd HH:mm and placed into the date template. The
        // method and the remark below are also shown through their own templates.
        viewHolder.tvPayTime.setText( String.format( mContext.getString( R.string.txt_receptionist_charge_money_record_item_date ), DateUtils.formatDate( itemReceptionistPayRecord.memberPayTime, "yyyy-MM-dd HH:mm" ) ) );
        viewHolder.tvPayMethod.setText( String.format( mContext.getString( R.string.txt_receptionist_charge_money_record_item_way ), itemReceptionistPayRecord.payMethod ) );
        viewHolder.tvPayRemark.setText( String.format( mContext.getString( R.string.txt_receptionist_charge_money_record_item_remark ), itemReceptionistPayRecord.receiveMoneyRemark ) );
        return convertView;
    }

    /**
     * Clears the current records, loads the given ones and redraws.
     */
    public void notifyData( List<ItemReceptionistPayRecord> itemReceptionistToReceiveMoneys ) {
        mItems.clear();
        mItems.addAll( itemReceptionistToReceiveMoneys );
        notifyDataSetChanged();
    }

    /**
     * A null or empty page is ignored without a redraw; otherwise the records are appended after
     * the existing ones.
     */
    public void notifyMoreData( List<ItemReceptionistPayRecord> itemReceptionistToReceiveMoneys ) {
        if ( null != itemReceptionistToReceiveMoneys && itemReceptionistToReceiveMoneys.size() > 0 ) {
            mItems.addAll( itemReceptionistToReceiveMoneys );
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        RoundedImageView rvUserAvatar;
        TextView tvUserName;
        TextView tvPayMoney;
        TextView tvPayTime;
        TextView tvPayMethod;
        TextView tvPayRemark;
    }
}
