/*
 * Binds refund requests to list rows. Each row shows the status, refunded amount, submission time,
 * reason, up to five image thumbnails, and the store and platform review times and statuses.
 * getView inflates a row once, caches its views in a Holder kept in the view tag and sizes the
 * thumbnails there. On each bind it then fills every field from the ItemOrderRefund at that
 * position. The list starts empty and is replaced wholesale through notifyDataSetChanged(List).
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.mall.model.ItemOrderRefund;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallOrderRefundList extends BaseAdapter {

    private Context mContext;
    private List<ItemOrderRefund> mItems;

    public AdapterMallOrderRefundList(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemOrderRefund getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_order_refund, null);
            holder = new Holder();
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_status);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_amount);
            holder.tvCommitTime = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_commit_time);
            holder.tvReason = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_reason);
            holder.layImages = convertView.findViewById(R.id.lay_mall_order_refund_item_images);
            // The layout has exactly five image slots; a refund with more images shows only the
            // first five.
            holder.ivs = new ImageView[5];
            holder.ivs[0] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image0);
            holder.ivs[1] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image1);
            holder.ivs[2] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image2);
            holder.ivs[3] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image3);
            holder.ivs[4] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image4);
            holder.tvStoreConfirmTime = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_store_confirm_time);
            holder.tvStoreConfirmStatus = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_store_confirm_status);
            holder.tvPlatformConfirmTime = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_platform_confirm_time);
            holder.tvPlatformConfirmStatus = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_platform_confirm_status);
            // Thumbnail height is set once at inflate time and survives recycling: the screen
            // width minus the value dip2px returns for 85 is split five ways. For example, a width
            // of 1080 and a converted 255 give (1080 - 255) / 5 = 165 per image. Only the height
            // is changed here.
            for (ImageView iv : holder.ivs) {
                iv.getLayoutParams().height = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 85)) / 5;
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemOrderRefund item = getItem(position);
        holder.tvStatus.setText(item.statusName);
        DecimalFormat format = new DecimalFormat("#.##");
        holder.tvAmount.setText(String.format("¥%s", format.format(item.amount)));
        holder.tvCommitTime.setText(DateUtils.formatDate(item.insertTime, "yyyy-MM-dd HH-mm"));
        // An empty or null reason falls back to a fixed string resource, so a recycled row never
        // keeps the previous refund's reason.
        if (!TextUtils.isEmpty(item.reason)) {
            holder.tvReason.setText(item.reason);
        } else {
            holder.tvReason.setText(R.string.txt_mall_order_refund_reason_empty);
        }
        // With no images the whole strip is hidden. Otherwise unused slots become INVISIBLE rather
        // than GONE, so they still take up their space, and their drawables are cleared so a
        // recycled row never shows an earlier refund's pictures. With 2 images, slots 0 and 1 load
        // and slots 2 to 4 are blank.
        if (item.images.size() == 0) {
            holder.layImages.setVisibility(View.GONE);
        } else {
            holder.layImages.setVisibility(View.VISIBLE);
            for (int index = 0; index < holder.ivs.length; index++) {
                if (index < item.images.size()) {
                    holder.ivs[index].setVisibility(View.VISIBLE);
                    ImageUtils.loadImage(mContext, item.images.get(index), holder.ivs[index], R.drawable.default_img);
                } else {
                    holder.ivs[index].setVisibility(View.INVISIBLE);
                    holder.ivs[index].setImageDrawable(null);
                }
            }
        }

        // A time of 0 is shown as "-" instead of being formatted; any other value uses the same
        // pattern as the submission time.
        if(item.merchantStatusTime == 0){
            holder.tvStoreConfirmTime.setText("-");
        }else{
            holder.tvStoreConfirmTime.setText(DateUtils.formatDate(item.merchantStatusTime, "yyyy-MM-dd HH-mm"));
        }
        holder.tvStoreConfirmStatus.setText(item.merchantStatusName);
        // Same 0 check for the platform review time.
        if(item.platformStatusTime == 0){
            holder.tvPlatformConfirmTime.setText("-");
        }else{
            holder.tvPlatformConfirmTime.setText(DateUtils.formatDate(item.platformStatusTime, "yyyy-MM-dd HH-mm"));
        }
        holder.tvPlatformConfirmStatus.setText(item.platformStatusName);
        return convertView;
    }

    /**
     * Replaces all refunds and redraws; there is no append variant, so each call must pass the
     * full list.
     */
    public void notifyDataSetChanged(List<ItemOrderRefund> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    public class Holder {
        TextView tvStatus;
        TextView tvAmount;
        TextView tvCommitTime;
        TextView tvReason;
        View layImages;
        ImageView[] ivs;
        TextView tvStoreConfirmTime;
        TextView tvStoreConfirmStatus;
        TextView tvPlatformConfirmTime;
        TextView tvPlatformConfirmStatus;
    }

}
