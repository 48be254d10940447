/*
 * Lists course-deduction records for the receptionist view, one row each with coach, time, member
 * and card. Each text comes from a string resource filled in with String.format. Records start
 * empty: notifyData replaces them and notifyMoreData appends a further page. Rows are recycled
 * through a ViewHolder stored as the view tag.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.crm.model.ItemReceptionistCourseEliminateRecord;

import java.util.ArrayList;
import java.util.List;

public class AdapterReceptionistCourseEliminateRecord extends BaseAdapter {

    private Context mContext;
    private List<ItemReceptionistCourseEliminateRecord> mItems;

    public AdapterReceptionistCourseEliminateRecord( Context context ) {
        mContext = context;
        mItems = new ArrayList<ItemReceptionistCourseEliminateRecord>();
    }

    @Override
    public int getCount() {

        return mItems.size();
    }

    @Override
    public ItemReceptionistCourseEliminateRecord getItem( int position ) {

        return mItems.get( position );
    }

    @Override
    public long getItemId( int position ) {

        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // Only a newly inflated row looks up its four TextViews; the holder is then attached as a
        // tag so recycled rows can reuse it.
        if ( null == convertView ) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = View.inflate( mContext, R.layout.item_receptionist_course_eliminate_record, null );
            viewHolder.tvCoachName = ( TextView ) convertView.findViewById( R.id.tv_receptionist_course_eliminate_record_item_coach_name );
            viewHolder.tvSpendTime = ( TextView ) convertView.findViewById( R.id.tv_receptionist_course_eliminate_record_item_time );
            viewHolder.tvMemberName = ( TextView ) convertView.findViewById( R.id.tv_receptionist_course_eliminate_record_item_member_name );
            viewHolder.tvCardName = ( TextView ) convertView.findViewById( R.id.tv_receptionist_course_eliminate_record_item_card_name );
            convertView.setTag( viewHolder );
        }
        // Taken from the tag on every call, whether the row was just created or recycled.
        ViewHolder viewHolder = ( ViewHolder ) convertView.getTag();
        ItemReceptionistCourseEliminateRecord itemReceptionistCourseEliminateRecord = getItem( position );
        // The coach name is inserted into a resource template with String.format, so the
        // template's placeholder decides where the name appears.
        viewHolder.tvCoachName.setText( String.format( mContext.getString( R.string.txt_receptionist_course_eliminate_record_success ), itemReceptionistCourseEliminateRecord.coachName ) );
        // spendTime is formatted with dashes and a 24-hour clock, such as 2020-01-31 14:05, before
        // it goes into its template.
        viewHolder.tvSpendTime.setText( String.format( mContext.getString( R.string.txt_receptionist_course_eliminate_record_date ),
                DateUtils.formatDate( itemReceptionistCourseEliminateRecord.spendTime, "yyyy-MM-dd HH:mm" ) ) );
        viewHolder.tvMemberName.setText( String.format( mContext.getString( R.string.txt_receptionist_course_eliminate_record_member_name ), itemReceptionistCourseEliminateRecord.memberName ) );
        viewHolder.tvCardName.setText( String.format( mContext.getString( R.string.txt_receptionist_course_eliminate_record_card_name ), itemReceptionistCourseEliminateRecord.cardName ) );
        return convertView;
    }

    /**
     * Replaces every record with the given list and redraws.
     */
    public void notifyData( List<ItemReceptionistCourseEliminateRecord> itemReceptionistCourseEliminateRecords ) {
        mItems.clear();
        mItems.addAll( itemReceptionistCourseEliminateRecords );
        notifyDataSetChanged();
    }

    /**
     * Appends and redraws only when the page has at least one record. A null or empty page changes
     * nothing and triggers no redraw.
     */
    public void notifyMoreData( List<ItemReceptionistCourseEliminateRecord> itemReceptionistCourseEliminateRecords ) {
        if ( null != itemReceptionistCourseEliminateRecords && itemReceptionistCourseEliminateRecords.size() > 0 ) {
            mItems.addAll( itemReceptionistCourseEliminateRecords );
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        TextView tvCoachName;
        TextView tvSpendTime;
        TextView tvMemberName;
        TextView tvCardName;
    }
}
