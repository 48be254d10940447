/*
 * Binds a list of sales records to rows that show the member, card, amount, confirmation state,
 * due date, staff and payment time. The card type fixed at construction decides how the price and
 * count columns are filled for every row. Callers load a first page with notifyDataSetChange and
 * append later pages with notifyMoreDataSetChange. Each row keeps its view lookups in a ViewHolder
 * tag so that recycled rows skip the findViewById calls.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.model.ItemSalesRecord;

import java.util.ArrayList;
import java.util.List;

public class AdapterManagerSalesRecord extends BaseAdapter {
    private Context mContext;
    private List<ItemSalesRecord> mItems;
    /**
     * Chosen once per adapter, so every row in the list is drawn with the same price/count layout.
     */
    private ItemSalesRecord.CardType mCardType;

    public AdapterManagerSalesRecord( Context context, ItemSalesRecord.CardType cardType ) {
        mContext = context;
        mCardType = cardType;
        mItems = new ArrayList<ItemSalesRecord>();
    }

    @Override
    public int getCount() {

        return mItems.size();
    }

    @Override
    public ItemSalesRecord getItem( int position ) {

        return mItems.get( position );
    }

    @Override
    public long getItemId( int position ) {

        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // Only a fresh row is inflated and given a holder; a recycled convertView already carries
        // its holder as a tag.
        if ( null == convertView ) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = View.inflate( mContext, R.layout.item_sales_record, null );
            viewHolder.tvMemberName = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_member_name );
            viewHolder.tvCardName = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_card_name );
            viewHolder.tvNotConfirmed = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_not_confirmed );
            viewHolder.tvAmount = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_amount );
            viewHolder.tvPrice = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_price );
            viewHolder.tvCount = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_count );
            viewHolder.tvDueTime = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_due_time );
            viewHolder.tvStaffAndPayTime = ( TextView ) convertView.findViewById( R.id.tv_sales_record_item_staff_and_pay_time );
            convertView.setTag( viewHolder );
        }
        // Read back from the tag in both cases, so the code below runs the same for new and
        // recycled rows.
        ViewHolder viewHolder = ( ViewHolder ) convertView.getTag();
        ItemSalesRecord itemSalesRecord = getItem( position );
        viewHolder.tvMemberName.setText( itemSalesRecord.userName );
        viewHolder.tvCardName.setText( itemSalesRecord.cardName );
        // The "not confirmed" label is visible only while isBankSure is false.
        viewHolder.tvNotConfirmed.setVisibility( itemSalesRecord.isBankSure ? View.GONE : View.VISIBLE );
        // A dueTime of 0 means there is no due date and leaves the field blank; otherwise it shows
        // as a dotted date such as 2020.01.31.
        viewHolder.tvDueTime.setText( itemSalesRecord.dueTime == 0 ? "" :
                String.format( mContext.getString( R.string.txt_sales_record_item_due_time ), DateUtils.formatDate( itemSalesRecord.dueTime, "yyyy.MM.dd" ) ) );
        viewHolder.tvAmount.setText( mContext.getString( R.string.txt_sales_record_item_amount, itemSalesRecord.amount ) );
        // Each card type sets both tvPrice and tvCount. A recycled row would otherwise keep the
        // text from its previous record, which is why the branches with nothing to show write
        // empty strings.
        switch ( mCardType ) {
            case CoachCard:
                viewHolder.tvPrice.setText( mContext.getString( R.string.txt_sales_record_item_price, itemSalesRecord.price ) );
                viewHolder.tvCount.setText( mContext.getString( R.string.txt_sales_record_item_coach_card_count, itemSalesRecord.count ) );
                break;
            case TimeCard:
                viewHolder.tvPrice.setText( "" );
                viewHolder.tvCount.setText( mContext.getString( R.string.txt_sales_record_item_time_card_days, itemSalesRecord.days ) );
                break;
            case TimesCard:
                viewHolder.tvPrice.setText( "" );
                viewHolder.tvCount.setText( mContext.getString( R.string.txt_sales_record_item_time_card_days, itemSalesRecord.count ) );
                break;
            case PrepaidCard:
                viewHolder.tvPrice.setText( "" );
                viewHolder.tvCount.setText( "" );
                break;
        }
        // Builds one line of staff names and then the pay time. Each staff part is added only when
        // its name is non-empty, with two spaces between parts. For coach "A" and receptionist "B"
        // the line is the coach text, two spaces, the receptionist text, three spaces, and then
        // the pay time.
        StringBuilder sb = new StringBuilder();
        if ( !TextUtils.isEmpty( itemSalesRecord.coachName ) ) sb.append( mContext.getString( R.string.txt_sales_record_item_times_coach, itemSalesRecord.coachName ) );
        if ( !TextUtils.isEmpty( itemSalesRecord.memberShipName ) ) sb.append( sb.length() == 0 ? "" :
                "  " ).append( mContext.getString( R.string.txt_sales_record_item_times_membership, itemSalesRecord.memberShipName ) );
        if ( !TextUtils.isEmpty( itemSalesRecord.receptionistName ) ) sb.append( sb.length() == 0 ? "" :
                "  " ).append( mContext.getString( R.string.txt_sales_record_item_times_receptionist, itemSalesRecord.receptionistName ) );
        // The three-space gap is added only if some staff name came before. A chargeTime of 0
        // shows the no-pay-time text instead of a "yyyy.MM.dd HH:mm" timestamp.
        sb.append( sb.length() == 0 ? "" : "   " )
                .append( itemSalesRecord.chargeTime == 0 ?
                        mContext.getString( R.string.txt_sales_record_item_no_pay_time ) :
                        String.format( mContext.getString( R.string.txt_sales_record_item_pay_time ), DateUtils.formatDate
                                ( itemSalesRecord.chargeTime, "yyyy.MM.dd HH:mm" ) ) );
        viewHolder.tvStaffAndPayTime.setText( sb.toString() );
        return convertView;
    }

    /**
     * Replaces all rows with the given list, as for a refresh or first page, and then redraws.
     */
    public void notifyDataSetChange( List<ItemSalesRecord> itemSalesRecords ) {
        mItems.clear();
        mItems.addAll( itemSalesRecords );
        notifyDataSetChanged();
    }

    /**
     * Appends the given records after the current ones, as for the next page, without clearing.
     */
    public void notifyMoreDataSetChange( List<ItemSalesRecord> itemSalesRecords ) {
        mItems.addAll( itemSalesRecords );
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvMemberName;
        TextView tvCardName;
        TextView tvNotConfirmed;
        TextView tvDueTime;
        TextView tvAmount;
        TextView tvPrice;
        TextView tvCount;
        TextView tvStaffAndPayTime;
    }

}
