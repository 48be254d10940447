/*
 * Shows SMS templates as single-text rows and lets the caller change the list in place. Templates
 * can be replaced, appended, added or edited from a JSON reply, and removed by position, with a
 * redraw after each change.
 */
package cn.privatra.app.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.crm.model.ItemSmsTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterSmsTemplateList extends BaseAdapter {
    private Context mContext;
    private List<ItemSmsTemplate> mItems;

    public AdapterSmsTemplateList( Context context ) {
        mContext = context;
        mItems = new ArrayList<ItemSmsTemplate>();
    }

    @Override
    public int getCount() {

        return mItems.size();
    }

    @Override
    public ItemSmsTemplate getItem( int position ) {

        return mItems.get( position );
    }

    @Override
    public long getItemId( int position ) {

        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        if ( null == convertView ) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = View.inflate( mContext, R.layout.item_sms_template, null );
            viewHolder.tvContent = ( TextView ) convertView.findViewById( R.id.tv_sms_content );
            convertView.setTag( viewHolder );
        }
        ViewHolder viewHolder = ( ViewHolder ) convertView.getTag();
        viewHolder.tvContent.setText( getItem( position ).smsContent );
        return convertView;
    }

    /**
     * Replaces the whole list with the given templates.
     */
    public void notifySetDataChange( List<ItemSmsTemplate> itemSmsTemplates ) {
        mItems.clear();
        mItems.addAll( itemSmsTemplates );
        notifyDataSetChanged();
    }

    /**
     * A null page adds nothing, but a redraw still happens.
     */
    public void notifyMoreData( List<ItemSmsTemplate> itemSmsTemplates ) {
        if ( null != itemSmsTemplates ) {
            mItems.addAll( itemSmsTemplates );
        }
        notifyDataSetChanged();
    }

    /**
     * Applies a saved template from its JSON reply. A templateId of -1 appends the parsed template
     * as a new row. Any other id copies only the parsed smsContent into the row at position, which
     * must be a valid index. If parsing throws JSONException, the list is left unchanged but still
     * redrawn.
     */
    public void notifyNewAddData( JSONObject jsonObject, int templateId, int position ) {
        try {
            if ( templateId == -1 ) {
                mItems.add( ItemSmsTemplate.parseSmsData( jsonObject ) );
            } else {
                ItemSmsTemplate itemSmsTemplate = ItemSmsTemplate.parseSmsData( jsonObject );
                mItems.get( position ).smsContent = itemSmsTemplate.smsContent;
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the row at the given index, shifting later rows up by one.
     */
    public void notifyRemoveData( int position ) {
        mItems.remove( position );
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvContent;
    }
}
