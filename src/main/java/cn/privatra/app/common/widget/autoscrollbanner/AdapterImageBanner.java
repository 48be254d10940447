/*
 * Base adapter for an image banner built on RecyclerView. Subclasses supply the layout params, the
 * image URL, the fallback image resource and the click handling for each item type V. Each item is
 * a RelativeLayout holding a single center-cropped ImageView. On bind, the item's position is
 * stored in the ImageView's tag, and one shared click listener reads that tag to hand the matching
 * item to onItemClick.
 */
package cn.privatra.app.common.widget.autoscrollbanner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc:图片无限轮播
 */

public abstract class AdapterImageBanner<V> extends RecyclerView.Adapter<AdapterImageBanner<V>.Holder>{
    protected Context mContext;
    protected List<V> mItems;

    public AdapterImageBanner(Context context,List<V> items) {
        mContext = context;
        // Copies the caller's list so later changes to it do not change what the adapter shows; a
        // null list fails here.
        mItems = new ArrayList<>();
        mItems.addAll(items);
        // A single listener instance serves every item, since the clicked position is read back
        // from the view's tag.
        mOnItemClickListener = new OnItemClickListener();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout layout = new RelativeLayout(mContext);
        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(iv,createLayoutParams());
        return new Holder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        V v = mItems.get(position);
        String url = getItemImageUrl(v);
        int res = getItemDefaultImageRes(v);
        ImageUtils.loadImage(mContext,url,holder.iv,res);
        // The position is stored under a dedicated id key so the shared listener can map the
        // clicked view back to its item.
        holder.iv.setTag(R.id.id_view_position_tag,position);
        holder.iv.setOnClickListener(mOnItemClickListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    protected abstract RelativeLayout.LayoutParams createLayoutParams();
    protected abstract  String getItemImageUrl(V v);
    protected abstract  int getItemDefaultImageRes(V v);
    protected abstract void onItemClick(V v);

    protected class Holder extends RecyclerView.ViewHolder {
        public ImageView iv;
        public Holder(@NonNull View itemView) {
            super(itemView);
            // Relies on the ImageView being the layout's first child, exactly as
            // onCreateViewHolder builds it.
            iv = (ImageView)((RelativeLayout) itemView).getChildAt(0);
        }
    }

    private OnItemClickListener mOnItemClickListener;
    private class OnItemClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Uses the position saved at the last bind of this view, so it matches the item the
            // view currently shows.
            int position = (int) v.getTag(R.id.id_view_position_tag);
            onItemClick(mItems.get(position));
        }
    }
}
