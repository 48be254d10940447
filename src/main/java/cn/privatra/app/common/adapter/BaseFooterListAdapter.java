/*
 * Generic list adapter that keeps its rows in mItems and leaves view creation and binding to
 * subclasses. getView reuses a recycled view when one is given, reads the BaseViewHolder from its
 * tag and passes it to setItemData. The two notify methods either replace or extend the list and
 * then refresh it.
 */
package cn.privatra.app.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.privatra.app.common.model.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFooterListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mItems = new ArrayList<>();

    public BaseFooterListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across list changes.
        return position;
    }

    /**
     * The returned view must carry a BaseViewHolder as its tag, because getView casts the tag to
     * that type.
     */
    protected abstract View initConvertView(int position);

    protected abstract void setItemData(int position, BaseViewHolder holder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = initConvertView(position);
        }
        BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
        setItemData(position, holder);

        return convertView;
    }

    /**
     * Replaces all current items with the elements of data; an empty list clears the adapter.
     */
    public void notifyDataSetChanged(List<T> data) {
        mItems.clear();
        mItems.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing items without clearing them, for loading further pages of data.
     */
    public void notifyMoreDataSetChanged(List<T> data) {
        mItems.addAll(data);
        notifyDataSetChanged();
    }
}
