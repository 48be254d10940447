/*
 * Binds a list of shop orders to the rows of an AdapterView. Each row shows the store name, status
 * text, total price, one sub-row per goods line and a set of action buttons chosen by the order's
 * status. getView reuses recycled rows through a Holder stored in the view tag, fills them from
 * the ItemOrder at that position and stamps each button with the row position. Five shared click
 * listeners read that position back and look the order up in the adapter's list. They then either
 * hand it to the OnOrderItemButtonClickListener given at construction or open a payment or web
 * screen directly. The list starts empty and changes only through the two notifyDataSetChanged
 * overloads, which replace or append orders before asking the base adapter to redraw.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.mall.activity.ActivityMallPay;
import cn.privatra.app.mall.model.ItemCart;
import cn.privatra.app.mall.model.ItemOrder;
import cn.privatra.app.mall.model.ItemPay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallOrderList extends BaseAdapter {

    /**
     * Callback for the three actions the adapter does not handle itself; the pay and shipping
     * buttons start activities from inside this adapter, so the host only hears about cancel,
     * delete and confirm.
     */
    public interface OnOrderItemButtonClickListener {

        void cancelItem(ItemOrder order);

        void deleteItem(ItemOrder order);

        void finishItem(ItemOrder order);
    }

    private Context mContext;
    /**
     * Receives cancel, delete and confirm clicks; it is dereferenced on each such click with no
     * null check, so a null listener passed to the constructor fails only when one of those
     * buttons is pressed.
     */
    private OnOrderItemButtonClickListener mCallBack;

    /**
     * Owned by the adapter and changed only by the notify methods, so a row position indexes
     * straight into it.
     */
    private List<ItemOrder> mItems;

    /**
     * One listener instance per button kind is shared by every row; each listener knows its row
     * only from the position tag set in getView.
     */
    private View.OnClickListener mOnCancelButtonClickListener;
    private View.OnClickListener mOnDeleteButtonClickListener;
    private View.OnClickListener mOnPayButtonClickListener;
    private View.OnClickListener mOnShippingButtonClickListener;
    private View.OnClickListener mOnConfirmButtonClickListener;

    /**
     * Listeners are created once here rather than per row, so binding a row allocates no click
     * handlers.
     */
    public AdapterMallOrderList(Context context, OnOrderItemButtonClickListener listener) {
        mContext = context;
        mCallBack = listener;
        mOnCancelButtonClickListener = new OnCancelButtonClickListener();
        mOnDeleteButtonClickListener = new OnDeleteButtonClickListener();
        mOnPayButtonClickListener = new OnPayButtonClickListener();
        mOnShippingButtonClickListener = new OnShippingButtonClickListener();
        mOnConfirmButtonClickListener = new OnConfirmButtonClickListener();
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemOrder getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The id is just the position, so ids are not stable when the list is replaced.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // A null convertView means there is no recycled row: inflate a fresh one and cache its
        // child lookups in a Holder so later binds skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_order, null);
            holder = new Holder();
            holder.tvStoreName = (TextView) convertView
                    .findViewById(R.id.tv_mall_order_item_store);
            holder.tvStatus = (TextView) convertView
                    .findViewById(R.id.tv_mall_order_item_status);
            holder.layCart = (LinearLayout) convertView
                    .findViewById(R.id.lay_mall_order_item_cart);
            holder.tvPrice = (TextView) convertView
                    .findViewById(R.id.tv_mall_order_item_total_price);
            holder.btnCancel = convertView
                    .findViewById(R.id.tv_mall_order_item_button_cancel);
            holder.btnDelete = convertView
                    .findViewById(R.id.tv_mall_order_item_button_delete);
            holder.btnPay = convertView
                    .findViewById(R.id.tv_mall_order_item_button_pay);
            holder.btnShipping = convertView
                    .findViewById(R.id.tv_mall_order_item_button_shipping);
            holder.btnConfirm = convertView
                    .findViewById(R.id.tv_mall_order_item_button_confirm);

            // The row's tag holds the Holder for the else branch; positions go on the buttons' own
            // tags, so the two uses never overwrite each other.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemOrder item = getItem(position);
        holder.tvStoreName.setText(item.storeName);
        holder.tvStatus.setText(item.statusName);
        // "#.##" drops trailing zeros and keeps at most two decimals: 10.0 prints as ¥10, 12.5 as
        // ¥12.5 and 3.456 as ¥3.46.
        DecimalFormat format = new DecimalFormat("#.##");
        holder.tvPrice.setText(String.format("¥%s", format.format(item.totalAmount)));

        // Goods sub-rows are rebound on every call, since a recycled row may still hold the
        // previous order's goods.
        refreshCartItem(holder.layCart, item.goodsItems);

        // Each listed status sets all five buttons explicitly, because a recycled row keeps
        // whatever visibilities its previous order left. Canceled and finished orders show only
        // delete, paying shows cancel and pay, shipping shows shipping and confirm, and
        // pre-shipping shows none.
        switch (item.status) {
            case ItemOrder.STATUS_CANCELED:
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_PAYING:
                holder.btnCancel.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnPay.setVisibility(View.VISIBLE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_PRE_SHIPPING:
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_SHIPPING:
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.VISIBLE);
                holder.btnConfirm.setVisibility(View.VISIBLE);
                break;
            case ItemOrder.STATUS_FINISHED:
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
        }

        // Positions are stamped again on every bind because a recycled row now stands for a
        // different position; a stale tag would act on the wrong order. The listeners cast these
        // tags back to Integer.
        holder.btnCancel.setTag(position);
        holder.btnDelete.setTag(position);
        holder.btnPay.setTag(position);
        holder.btnShipping.setTag(position);
        holder.btnConfirm.setTag(position);
        holder.btnCancel.setOnClickListener(mOnCancelButtonClickListener);
        holder.btnDelete.setOnClickListener(mOnDeleteButtonClickListener);
        holder.btnPay.setOnClickListener(mOnPayButtonClickListener);
        holder.btnShipping.setOnClickListener(mOnShippingButtonClickListener);
        holder.btnConfirm.setOnClickListener(mOnConfirmButtonClickListener);

        return convertView;
    }

    /**
     * Makes layCart hold exactly one child per goods entry, reusing existing children instead of
     * clearing them. With 4 children and 2 items, children 2 and 3 are removed and 0 and 1 are
     * rebound; with 1 child and 3 items, child 0 is rebound and two new children are inflated and
     * appended.
     */
    private void refreshCartItem(LinearLayout layCart, List<ItemCart> items) {
        // Trimming first lets the loop treat every index below the child count as a reusable
        // child.
        if (layCart.getChildCount() > items.size()) {
            layCart.removeViews(items.size(), layCart.getChildCount() - items.size());
        }
        for (int i = 0; i < items.size(); i++) {
            ItemCart cart = items.get(i);

            View convertView;

            // Children are appended in order, so here i equals the current child count and the new
            // view lands at index i.
            if (i >= layCart.getChildCount()) {
                convertView = View.inflate(mContext, R.layout.item_mall_checkout_cart, null);
                layCart.addView(convertView);
            } else {
                convertView = layCart.getChildAt(i);
            }

            // Each sub-row's price is unit price times count, formatted like the order total: a
            // price of 2.5 with a count of 3 shows ¥7.5.
            ImageUtils.loadImage(
                    mContext,
                    cart.goodsImage,
                    (ImageView) convertView.findViewById(R.id.iv_mall_checkout_cart_item),
                    R.drawable.default_img);

            ((TextView) convertView
                    .findViewById(R.id.tv_mall_checkout_cart_item_name))
                    .setText(cart.goodsName);
            ((TextView) convertView
                    .findViewById(R.id.tv_mall_checkout_cart_item_count))
                    .setText(String.format("x %s", cart.goodsCount));
            ((TextView) convertView
                    .findViewById(R.id.tv_mall_checkout_cart_item_attribute))
                    .setText(cart.attributeName);
            ((TextView) convertView
                    .findViewById(R.id.tv_mall_checkout_cart_item_price))
                    .setText(String.format("¥%s",
                            new DecimalFormat("#.##").format(cart.goodsPrice * cart.goodsCount)));
        }
    }

    /**
     * Replaces all orders; clearing before adding means an empty input list leaves the adapter
     * empty, and passing null throws from addAll after the list has already been cleared.
     */
    public void notifyDataSetChanged(List<ItemOrder> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * Appends another page of orders after the existing ones, so rows already shown keep their
     * positions.
     */
    public void notifyDataSetChangedMore(List<ItemOrder> items) {
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * The cancel, delete and confirm listeners share one pattern: read the Integer position from
     * the tapped button, fetch that order and pass it to mCallBack.
     */
    private class OnCancelButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int itemPosition = (Integer) v.getTag();
            ItemOrder item = getItem(itemPosition);
            mCallBack.cancelItem(item);
        }
    }

    private class OnDeleteButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int itemPosition = (Integer) v.getTag();
            ItemOrder item = getItem(itemPosition);
            mCallBack.deleteItem(item);
        }
    }

    private class OnPayButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int itemPosition = (Integer) v.getTag();
            ItemOrder item = getItem(itemPosition);
            // Copies only store id, order id, total amount and order name into a new ItemPay for
            // the payment screen; the order itself is not passed on.
            ItemPay items = new ItemPay();
            items.storeId = item.storeId;
            items.orderId = item.orderId;
            items.orderAmount = item.totalAmount;
            items.orderName = item.orderName;
            ActivityMallPay.redirectToActivity(mContext, items);
        }
    }

    private class OnShippingButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int itemPosition = (Integer) v.getTag();
            ItemOrder item = getItem(itemPosition);
            // Opens the order's shippingViewUrl in the web screen, with an empty string as the
            // third argument.
            ActivityWeb.redirectToActivity(mContext, item.shippingViewUrl, "");
        }
    }

    private class OnConfirmButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int itemPosition = (Integer) v.getTag();
            ItemOrder item = getItem(itemPosition);
            mCallBack.finishItem(item);
        }
    }

    /**
     * Per-row cache of child views; the buttons are typed as plain View because only their
     * visibility, tag and click listener are used.
     */
    public class Holder {
        TextView tvStoreName;
        TextView tvStatus;
        LinearLayout layCart;
        TextView tvPrice;
        View btnCancel;
        View btnDelete;
        View btnPay;
        View btnShipping;
        View btnConfirm;
    }
}
