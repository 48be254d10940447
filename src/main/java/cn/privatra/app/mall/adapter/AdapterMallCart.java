/*
 * Backs a shopping-cart list in which each row shows one ItemCart's image, name, attribute text,
 * count controls and line price. Rows whose status is not Normal, or whose allowMaxNum is 0, are
 * greyed out and show a sold-out or unavailable marker instead of the count controls. The row
 * buttons change the ItemCart in place, record the row index and its previous count in shared
 * fields, and report through OnCartItemChangeListener.onCountChange; reverseLastCount reads those
 * same fields to put the count back. Tapping a count opens a dialog, built once and reused, whose
 * field is clamped to 1..allowMaxNum; confirming writes that value to the item. Every
 * notifyDataSetChanged call recomputes the totals over checked items and pushes them to
 * onTotalDataChange.
 */
package cn.privatra.app.mall.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.model.ItemCart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is itself the click listener for the dialog's reduce, add, cancel and confirm views,
 * while row views use the inner listener classes below.
 */
public class AdapterMallCart extends BaseAdapter implements View.OnClickListener {
    /**
     * Caches a row's subviews after one findViewById pass and is stored as the row's tag, so
     * recycled rows skip the lookups.
     */
    public static class Holder {
        ImageView ivCheck, ivItem, ivSoldOut, ivReduce, ivAdd;
        TextView tvStock, tvName, tvDescription, tvSoldOut, tvCount, tvPrice;

        View layCount, layDivide, layDivideLast;
    }

    /**
     * Index of the row last acted on by a reduce, add or count tap; the dialog, its text watcher
     * and reverseLastCount all work on the item at this index.
     */
    private int mEditingPosition;
    /**
     * goodsCount of that item just before the last reduce, add or count tap, which
     * reverseLastCount restores.
     */
    private int mEditingPreCount;

    private Context mContext;
    private OnCartItemChangeListener mOnCartItemChangeListener;
    private OnReduceButtonClickListener mOnReduceButtonClickListener;
    private OnCountClickListener mOnCountClickListener;
    private OnAddButtonClickListener mOnAddButtonClickListener;
    private OnCheckButtonClickListener mOnCheckButtonClickListener;
    private OnEditCountTextChangeListener mOnEditCountTextChangeListener;
    private OnImageClickListener mOnImageClickListener;
    private List<ItemCart> mItems;

    /**
     * Created on the first showEditCountDialog call and reused afterwards; ivReduce and ivAdd here
     * are the dialog's buttons, not a row's.
     */
    private Dialog dialogEdit;
    private ImageView ivReduce, ivAdd;
    private EditText etCount;

    /**
     * One instance of each listener serves every row, because each listener reads the row index
     * from the clicked view's position tag. The list starts empty until notifyDataSetChanged(List)
     * supplies items.
     */
    public AdapterMallCart(Context context, OnCartItemChangeListener onCartItemChangeListener) {
        this.mContext = context;
        this.mOnCartItemChangeListener = onCartItemChangeListener;
        this.mOnReduceButtonClickListener = new OnReduceButtonClickListener();
        this.mOnCountClickListener = new OnCountClickListener();
        this.mOnAddButtonClickListener = new OnAddButtonClickListener();
        this.mOnCheckButtonClickListener = new OnCheckButtonClickListener();
        this.mOnImageClickListener = new OnImageClickListener();
        this.mOnEditCountTextChangeListener = new OnEditCountTextChangeListener();
        this.mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCart getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        // Inflates only when there is no recycled view to reuse; a recycled view already carries
        // its Holder as its tag.
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_mall_cart, null);
            holder = new Holder();
            holder.ivCheck = (ImageView) view.findViewById(R.id.iv_mall_cart_item_check);
            holder.ivItem = (ImageView) view.findViewById(R.id.iv_mall_cart_item);
            holder.ivSoldOut = (ImageView) view.findViewById(R.id.iv_mall_cart_item_sold_out);
            holder.tvStock = (TextView) view.findViewById(R.id.tv_mall_cart_item_stock);
            holder.tvName = (TextView) view.findViewById(R.id.tv_mall_cart_item_name);
            holder.tvDescription = (TextView) view.findViewById(R.id.tv_mall_cart_item_description);
            holder.tvSoldOut = (TextView) view.findViewById(R.id.tv_mall_cart_item_sold_out);
            holder.layCount = view.findViewById(R.id.lay_mall_cart_item_count);
            holder.ivReduce = (ImageView) view.findViewById(R.id.iv_mall_cart_item_reduce);
            holder.tvCount = (TextView) view.findViewById(R.id.tv_mall_cart_item_count);
            holder.ivAdd = (ImageView) view.findViewById(R.id.iv_mall_cart_item_add);
            holder.tvPrice = (TextView) view.findViewById(R.id.tv_mall_cart_item_price);
            holder.layDivide = view.findViewById(R.id.lay_mall_cart_item_divide);
            holder.layDivideLast = view.findViewById(R.id.lay_mall_cart_item_divide_last);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        ItemCart item = getItem(position);

        ImageUtils.loadImage(mContext, item.goodsImage, holder.ivItem, R.drawable.default_img);
        holder.tvName.setText(item.goodsName);
        holder.tvDescription.setText(item.attributeName); //描述
        // Called on every bind because a recycled row keeps the check icon, enabled states and
        // colours of whatever item it showed before.
        refreshNumberStatus(item, holder);

        // Only the last row uses the alternate divider; for example, with 3 items, position 2
        // shows layDivideLast and positions 0 and 1 show layDivide.
        if (position == getCount() - 1) {
            holder.layDivide.setVisibility(View.GONE);
            holder.layDivideLast.setVisibility(View.VISIBLE);
        } else {
            holder.layDivide.setVisibility(View.VISIBLE);
            holder.layDivideLast.setVisibility(View.GONE);
        }

        // set position
        holder.ivCheck.setTag(R.id.id_view_position_tag, position);
        // Tags are rewritten on every bind because a recycled row may now stand for a different
        // index, and the listeners read the tag at click time.
        holder.ivItem.setTag(R.id.id_view_position_tag, position);
        holder.ivReduce.setTag(R.id.id_view_position_tag, position);
        holder.tvCount.setTag(R.id.id_view_position_tag, position);
        holder.ivAdd.setTag(R.id.id_view_position_tag, position);

        // set listener
        holder.ivCheck.setOnClickListener(mOnCheckButtonClickListener);
        holder.ivItem.setOnClickListener(mOnImageClickListener);
        holder.ivReduce.setOnClickListener(mOnReduceButtonClickListener);
        holder.tvCount.setOnClickListener(mOnCountClickListener);
        holder.ivAdd.setOnClickListener(mOnAddButtonClickListener);

        return view;
    }

    /**
     * Needs mEditingPosition set before the call, since the field is filled from that item's
     * count; OnCountClickListener sets it just before calling.
     */
    private void showEditCountDialog() {
        if (dialogEdit == null) {
            // dialog
            dialogEdit = new Dialog(mContext, R.style.CustomDialog);
            View view = View.inflate(mContext, R.layout.dialog_mall_cart_edit_count, null);
            View layDialog = view.findViewById(R.id.lay_dialog);
            LinearLayout.LayoutParams layDialogLp = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
            // Dialog width is 80% of the screen width, e.g. a 1080 px screen gives 864 px.
            layDialogLp.width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.8);
            layDialog.setLayoutParams(layDialogLp);

            // count view
            ivReduce = (ImageView) view.findViewById(R.id.iv_mall_cart_dialog_reduce);
            etCount = (EditText) view.findViewById(R.id.et_mall_cart_dialog_count);
            ivAdd = (ImageView) view.findViewById(R.id.iv_mall_cart_dialog_add);
            ivReduce.setOnClickListener(this);
            etCount.addTextChangedListener(mOnEditCountTextChangeListener);
            ivAdd.setOnClickListener(this);

            // buttons
            view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(this);
            view.findViewById(R.id.tv_dialog_confirm).setOnClickListener(this);

            dialogEdit.setContentView(view);

            // Each time the dialog appears, this asks for the soft keyboard on the count field and
            // puts the cursor after the existing digits.
            dialogEdit.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etCount, 1);
                    etCount.setSelection(etCount.length());
                }
            });
        }

        // Runs on every show, not only on first build, so the field reflects the current item's
        // count, clamped to its range.
        refreshDialogStatus(getItem(mEditingPosition).goodsCount);

        dialogEdit.show();
    }

    @SuppressLint("DefaultLocale")
    private void refreshNumberStatus(ItemCart item, Holder holder) {
        holder.ivCheck.setImageResource(item.isChecked ? R.drawable.ic_mall_cart_item_checked
                : R.drawable.ic_mall_cart_item_not_checked);
        holder.ivReduce.setEnabled(item.goodsCount > 1);
        holder.ivAdd.setEnabled(item.goodsCount < item.allowMaxNum);
        holder.tvCount.setText(String.valueOf(item.goodsCount));
        // Line price is unit price times count, with at most two decimals and trailing zeros
        // dropped: 12.5 × 2 shows "¥25", and 3.333 × 1 shows "¥3.33".
        holder.tvPrice.setText(String.format("¥%s", new DecimalFormat("#.##").format(item.goodsPrice * item.goodsCount)));
        // Count controls appear only for Normal items with a nonzero max; otherwise the row is
        // greyed and the marker chooses between the unavailable and sold-out image and text.
        if (item.status == ItemCart.Status.Normal && item.allowMaxNum != 0) {
            holder.ivSoldOut.setVisibility(View.GONE);
            holder.tvSoldOut.setVisibility(View.GONE);
            holder.layCount.setVisibility(View.VISIBLE);
            holder.tvName.setTextColor(Color.parseColor("#333333"));
            holder.tvDescription.setTextColor(Color.parseColor("#808080"));
            holder.tvPrice.setTextColor(Color.parseColor("#333333"));
        } else {
            holder.ivSoldOut.setVisibility(View.VISIBLE);
            holder.tvSoldOut.setVisibility(View.VISIBLE);
            holder.layCount.setVisibility(View.GONE);
            holder.tvName.setTextColor(Color.parseColor("#b3b3b3"));
            holder.tvDescription.setTextColor(Color.parseColor("#b3b3b3"));
            holder.tvPrice.setTextColor(Color.parseColor("#b3b3b3"));
            if (item.status == ItemCart.Status.Unavailable) {
                holder.ivSoldOut.setImageResource(R.drawable.ic_mall_cart_item_unavailable);
                holder.tvSoldOut.setText(R.string.txt_mall_cart_item_unavailable);
            } else {
                holder.ivSoldOut.setImageResource(R.drawable.ic_mall_cart_item_sold_out);
                holder.tvSoldOut.setText(R.string.txt_mall_cart_item_sold_out);
            }
        }
        // The stock hint appears only for a Normal item whose count has reached a positive max;
        // e.g. max 5 with count 5 shows the hint with 5.
        if (item.allowMaxNum > 0 && item.goodsCount >= item.allowMaxNum &&
                item.status == ItemCart.Status.Normal) {
            holder.tvStock.setText(mContext.getString(R.string.txt_mall_cart_item_stock, item.allowMaxNum));
            holder.tvStock.setVisibility(View.VISIBLE);
        } else {
            holder.tvStock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // An empty field counts as 0, so pressing reduce on an empty field gives -1, which
        // refreshDialogStatus then clamps up to 1.
        ItemCart item = mItems.get(mEditingPosition);
        int count = TextUtils.isEmpty(etCount.getText().toString())
                ? 0 : Integer.parseInt(etCount.getText().toString());

        switch (view.getId()) {
            case R.id.iv_mall_cart_dialog_reduce:
                // Reduce and add change the field by one and re-clamp it; for example, reduce at 1
                // gives 0, which is written back as 1.
                count--;
                refreshDialogStatus(count);
                break;

            case R.id.iv_mall_cart_dialog_add:
                count++;
                refreshDialogStatus(count);
                break;

            // The count is clamped in the field first, and item.goodsCount receives the clamped
            // value read back from the field.
            case R.id.tv_dialog_confirm:
                refreshDialogStatus(count);
                dialogEdit.dismiss();
                item.goodsCount = Integer.parseInt(etCount.getText().toString());
                // The notifyDataSetChanged override recomputes totals, so onTotalDataChange fires
                // before onCountChange for the same edit.
                notifyDataSetChanged();
                mOnCartItemChangeListener.onCountChange(mEditingPosition);
                break;

            case R.id.tv_dialog_cancel:
                // Cancel leaves item.goodsCount unchanged, whatever the field holds.
                dialogEdit.dismiss();
                break;
        }
    }

    /**
     * Clamps to 1 first, then to allowMaxNum, and writes the result to the field; e.g. with max
     * 10, 12 becomes 10 and 0 becomes 1. Writing the field also runs the text watcher unless the
     * caller has removed it.
     */
    private void refreshDialogStatus(int count) {
        ItemCart item = mItems.get(mEditingPosition);

        if (count < 1) {
            count = 1;
        } else if (count > item.allowMaxNum) {
            count = item.allowMaxNum;
        }

        ivReduce.setEnabled(count > 1);
        ivAdd.setEnabled(count < item.allowMaxNum);
        etCount.setText(String.valueOf(count));
    }

    /**
     * Records the position and prior count even when nothing changes, then decrements and reports
     * only while the count is above 1.
     */
    private class OnReduceButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);

            mEditingPosition = position;
            mEditingPreCount = item.goodsCount;

            if (item.goodsCount > 1) {
                item.goodsCount--;
                notifyDataSetChanged();
                mOnCartItemChangeListener.onCountChange(position);
            }
        }
    }

    /**
     * Records the position and prior count, then increments and reports only while the count is
     * below allowMaxNum.
     */
    private class OnAddButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);

            mEditingPosition = position;
            mEditingPreCount = item.goodsCount;

            if (item.goodsCount < item.allowMaxNum) {
                item.goodsCount++;
                notifyDataSetChanged();
                mOnCartItemChangeListener.onCountChange(position);
            }
        }
    }

    /**
     * Sets the shared editing state that showEditCountDialog and the dialog's handlers then read.
     */
    private class OnCountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);

            mEditingPosition = position;
            mEditingPreCount = item.goodsCount;

            showEditCountDialog();
        }
    }

    /**
     * Toggling the check refreshes the list and totals but does not call onCountChange.
     */
    private class OnCheckButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);
            item.isChecked = !item.isChecked;
            notifyDataSetChanged();
        }
    }

    private class OnImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);
            // The detail page is opened with the item's own store id and goods id.
            ActivityMallGoodsDetail.redirectToActivity(mContext, item.storeId, item.goodsId);
        }
    }

    /**
     * Only afterTextChanged acts; it keeps typed input inside 1..allowMaxNum.
     */
    private class OnEditCountTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field is left alone so the user can clear it and type a new number.
            if (TextUtils.isEmpty(etCount.getText().toString())) {
                return;
            }

            int goodsCount = Integer.parseInt(etCount.getText().toString());
            int allowMaxNum = getItem(mEditingPosition).allowMaxNum;
            boolean modifyCountFlag = false;
            // An out-of-range value shows a toast and is replaced by the clamped value, e.g. 8
            // typed with max 5 becomes 5.
            if (goodsCount > allowMaxNum) {
                modifyCountFlag = true;
                ToastUtils.show(R.string.toast_mall_cart_item_count_over_limit);
            } else if (goodsCount < 1) {
                modifyCountFlag = true;
                ToastUtils.show(R.string.toast_mall_cart_item_count_invalid);
            }

            if (modifyCountFlag) {
                // The watcher is removed while the field is rewritten so the setText inside
                // refreshDialogStatus does not re-enter this method; the cursor is then moved to
                // the end.
                etCount.removeTextChangedListener(mOnEditCountTextChangeListener);
                refreshDialogStatus(goodsCount);
                etCount.setSelection(etCount.getText().length());
                etCount.addTextChangedListener(mOnEditCountTextChangeListener);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        calculateTotal();
    }

    /**
     * Puts back the count saved by the last reduce, add or count tap on the item at
     * mEditingPosition, then refreshes the list and totals.
     */
    public void reverseLastCount() {
        getItem(mEditingPosition).goodsCount = mEditingPreCount;
        notifyDataSetChanged();
    }

    public void setChooseAll(boolean b) {
        for (ItemCart itemCart : mItems) {
            itemCart.isChecked = b;
        }
        notifyDataSetChanged();
    }

    /**
     * Later items shift down one index; the refresh rebinds rows so their position tags match
     * again.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Sums count and price over checked items only. selectAll stays true unless some item is
     * unchecked, so an empty list reports true. E.g. 2 × 5.0 checked plus 1 × 3.0 unchecked gives
     * chooseNum 2, total 10.0 and selectAll false.
     */
    private void calculateTotal() {
        boolean isChecked = true;
        int chooseNum = 0;
        double totalPrice = 0;

        for (ItemCart data : mItems) {
            if (data.isChecked) {
                chooseNum += data.goodsCount;
                totalPrice += data.goodsCount * data.goodsPrice;
            } else {
                isChecked = false;
            }
        }

        // The first argument comes from ItemCart.getCartGoodsCount over all items, checked or not.
        mOnCartItemChangeListener.onTotalDataChange(ItemCart.getCartGoodsCount(mItems),
                chooseNum, totalPrice, isChecked);
    }

    /**
     * Stores the caller's list object itself rather than a copy, so later changes the caller makes
     * to it show on the next refresh.
     */
    public void notifyDataSetChanged(List<ItemCart> mItems) {
        this.mItems = mItems;
        notifyDataSetChanged();
    }

    /**
     * onCountChange reports a count changed by a row button or the dialog, and onTotalDataChange
     * receives the totals from every refresh.
     */
    public interface OnCartItemChangeListener {
        void onCountChange(int position);

        void onTotalDataChange(int goodsCount, int selectedNum, double totalPrice, boolean selectAll);
    }
}
