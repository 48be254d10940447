/*
 * Renders a court booking grid for a ListView, one row per entry in mItems, each row being a
 * horizontal LinearLayout of court cells. notifyDataSetChange sets whole-court or half-court mode
 * and the column count, and swaps in the matching row list. getView then recycles a row and grows
 * or trims its cells, and setItemSiteView fills each cell. A whole-court cell is one TextView; a
 * half-court cell is two TextViews, one for the left half and one for the right. Each TextView is
 * tagged with its model item, and the row and column coordinates are written back into that item.
 * A click passes the tagged item to the listener, and notifyOneCourtItemData later uses those
 * coordinates to copy the selected flag back into mItems.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.gym.model.ItemGymCourtOrder;
import cn.privatra.app.gym.model.ItemGymCourtOrderInRow;
import cn.privatra.app.gym.model.ItemGymCourtOrderOneCourt;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:球场预约
 */

public class AdapterGymCourtOrderCourt extends BaseAdapter {
    /**
     * Used to inflate rows, build cells and read dimension resources.
     */
    private Context mContext;
    /**
     * One entry per row. In half-court mode, each entry's courtOrderInRow list holds two items per
     * column: the left half at the even index and the right half at the odd index after it.
     */
    private List<ItemGymCourtOrderInRow> mItems;
    /**
     * Receives the model item tagged on whichever cell TextView is clicked.
     */
    private OnCourtSelectedListener mOnCourtSelectedListener;

    /**
     * Taken from the size of courtNameListInRow; every row is rendered with exactly this many
     * cells.
     */
    private int mCourtNameRowCount;//列数
    /**
     * Chooses the even/odd item pairing, the half-court backgrounds and sizes, and whether a
     * second TextView exists in each cell.
     */
    private boolean isHalfCourt;//当前是否是半场模式

    public interface OnCourtSelectedListener {
        void onSelectedCourt(ItemGymCourtOrderOneCourt item);
    }

    /**
     * Cached in the row view's tag so a recycled row can skip findViewById.
     */
    class ViewHolder {
        LinearLayout layCourtInRow;//每一行
    }

    /**
     * The list stays empty until notifyDataSetChange supplies rows.
     */
    public AdapterGymCourtOrderCourt(Context mContext) {
        this.mContext = mContext;
        mItems = new ArrayList<ItemGymCourtOrderInRow>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGymCourtOrderInRow getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_gym_court_order_court, null);
            holder.layCourtInRow = (LinearLayout) convertView.findViewById(R.id.lay_court_in_row);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        //设置场馆列数
        int mCurrentSiteCounts = holder.layCourtInRow.getChildCount();
        // The recycled row's current cell count, compared with mCourtNameRowCount, picks the
        // rebuild strategy. For example, a recycled row with 5 cells and a new count of 3 takes
        // More: cells 0 to 2 are refilled and cells 3 and 4 are removed.
        if (mCurrentSiteCounts == 0) {
            //最初调用
            setItemSiteView(position, holder.layCourtInRow, getItem(position), SiteCompareStatus.None);
        } else {
            //复用已有的行
            if (mCurrentSiteCounts >= mCourtNameRowCount) {
                //列数够用或多了，移除多余的
                setItemSiteView(position, holder.layCourtInRow, getItem(position), SiteCompareStatus.More);
            } else {
                //列数少了，补充缺少的
                setItemSiteView(position, holder.layCourtInRow, getItem(position), SiteCompareStatus.Less);
            }
        }

        return convertView;
    }

    /**
     * None builds every cell from scratch, More reuses the first cells and drops the extras, and
     * Less reuses the existing cells and appends the missing ones.
     */
    public enum SiteCompareStatus {
        None, More, Less
    }

    /**
     * 添加每个LinearLayout中的各个场地TextView
     */
    private void setItemSiteView(int lineNo, LinearLayout layout, ItemGymCourtOrderInRow item, SiteCompareStatus compareStatus) {
        // Loops over the columns, gets or creates each column's container and TextView according
        // to compareStatus, then writes the price, the enabled state, the background, the tag and
        // the size.
        TextView courtTv;
        ItemGymCourtOrderOneCourt itemGymCourtOrderOneCourt;
        LinearLayout courtLl;

        int wholeCourtWidth;
        int wholeCourtHeight;
        int marginLeft;
        String price;
        LinearLayout.LayoutParams lParams;

        int i = 0;
        // The child count is captured before the loop, so cells appended in the Less branch do not
        // shift the i >= count test.
        int count = layout.getChildCount();//实际包含的item个数
        for (i = 0; i < mCourtNameRowCount; i++) {
            // With 3 columns in half mode, the loop reads list indices 0, 2 and 4 as left halves;
            // 1, 3 and 5 are read later as right halves.
            if (isHalfCourt) {
                //是半场时，取偶数位的数据
                itemGymCourtOrderOneCourt = item.courtOrderInRow.get(i * 2);
            } else {
                itemGymCourtOrderOneCourt = item.courtOrderInRow.get(i);
            }

            //取得或创建该列的视图
            if (compareStatus == SiteCompareStatus.Less) {
                if (i >= count) {//缺少的列新建
                    courtLl = getItemOneCourtContainerView();
                    courtTv = getItemCourtTextView();
                    courtLl.addView(courtTv);
                    layout.addView(courtLl);
                } else {
                    courtLl = (LinearLayout) layout.getChildAt(i);
                    courtTv = (TextView) courtLl.getChildAt(0);
                }
            } else if (compareStatus == SiteCompareStatus.More) {
                courtLl = (LinearLayout) layout.getChildAt(i);
                courtTv = (TextView) courtLl.getChildAt(0);

                // Removal waits for the last column so that getChildAt(i) for earlier columns
                // still sees the original children. It deletes from the end backwards, for example
                // indices 4 then 3 when count is 5 and the column count is 3.
                if (i == mCourtNameRowCount - 1) {
                    //移除之前的item，留下数据行数的item
                    for (int j = count - 1; j >= mCourtNameRowCount; j--) {
                        layout.removeViewAt(j);
                    }
                }
            } else {
                // The None case only occurs on an empty row, so every cell is appended.
                courtLl = getItemOneCourtContainerView();
                courtTv = getItemCourtTextView();
                courtLl.addView(courtTv);
                layout.addView(courtLl);
            }

            // Reset because a recycled container may have been hidden earlier by a closed right
            // half.
            courtLl.setVisibility(View.VISIBLE);
            {
                //设置场地，子板块等相关信息
                if (isHalfCourt) {
                    // The member or normal price is chosen per item, in the half or whole variant
                    // matching the mode.
                    price = itemGymCourtOrderOneCourt.isMember ? itemGymCourtOrderOneCourt.memberPriceHalf : itemGymCourtOrderOneCourt.normalPriceHalf;
                } else {
                    price = itemGymCourtOrderOneCourt.isMember ? itemGymCourtOrderOneCourt.memberPrice : itemGymCourtOrderOneCourt.normalPrice;
                }

                //异常数据处理
                if (!TextUtils.isEmpty(price) && "-1".equals(price)) {
                    itemGymCourtOrderOneCourt.isEnableOrder = false;
                    price = "";
                }
                //异常数据处理
                if (TextUtils.isEmpty(price)) {
                    itemGymCourtOrderOneCourt.isEnableOrder = false;
                    price = "";
                }

                // An empty price shows a single space; otherwise the price is shown with a "¥"
                // prefix.
                courtTv.setText(TextUtils.isEmpty(price) ? " " : String.format("¥%s", price));

                // These coordinates let notifyOneCourtItemData find the item again. The column is
                // the list index (i * 2 in half mode), not the on-screen column.
                itemGymCourtOrderOneCourt.courtInRow = lineNo;//在场地的行数
                if (isHalfCourt) {
                    itemGymCourtOrderOneCourt.courtType = 1;//左半场
                    itemGymCourtOrderOneCourt.courtInColumn = i * 2;
                    courtTv.setTag(itemGymCourtOrderOneCourt);

                    // A left half whose half court is not open is shown as unavailable even if its
                    // price is valid.
                    if (!itemGymCourtOrderOneCourt.isHalfCourtOpen) {//半场未开放则不可预订
                        itemGymCourtOrderOneCourt.isEnableOrder = false;
                    }
                } else {
                    itemGymCourtOrderOneCourt.courtType = 0;//整场
                    itemGymCourtOrderOneCourt.courtInColumn = i;
                    courtTv.setTag(itemGymCourtOrderOneCourt);
                }
                // Bookable cells get a selector background and a selected state that mirrors
                // isSelected. Unbookable cells get the sold-style shape, are disabled, and have
                // their price text cleared.
                if (itemGymCourtOrderOneCourt.isEnableOrder) {
                    courtTv.setEnabled(true);
                    courtTv.setBackgroundResource((isHalfCourt ?
                            R.drawable.selector_gym_court_order_court_item_left_half_bg :
                            R.drawable.selector_gym_court_order_court_item_bg));
                    courtTv.setSelected(itemGymCourtOrderOneCourt.isSelected);
                } else {

                    courtTv.setBackgroundResource(
                            (isHalfCourt ?
                                    R.drawable.shape_gym_court_order_court_status_has_sale_left_half_bg :
                                    R.drawable.shape_gym_court_order_court_status_has_sale_bg));
                    courtTv.setEnabled(false);
                    courtTv.setText("");

                }
                //设置宽高等
                wholeCourtHeight = mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_whole_site_height);
                wholeCourtWidth = mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_whole_site_width);
                marginLeft = mContext.getResources().getDimensionPixelSize(R.dimen.site_order_item_margin);

                // A fresh LayoutParams is built for every cell; its width is overwritten below
                // once the mode is known.
                lParams = new LinearLayout.LayoutParams(wholeCourtWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                if (isHalfCourt) {
                    wholeCourtHeight = mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_half_site_height);
                    // Each half TextView takes half of the half-site width, so a half-site width
                    // of 200 px gives 100 px per half. Row 0 gets no top margin.
                    wholeCourtWidth = mContext.getResources().getDimensionPixelSize(R.dimen.site_order_site_item_half_site_width) / 2;
                    lParams.setMargins(0, (lineNo == 0 ? 0 : marginLeft), 0, 0);
                } else {
                    lParams.setMargins(0, (lineNo == 0 ? 0 : marginLeft), marginLeft, 0);
                }
                lParams.width = wholeCourtWidth;
                lParams.height = wholeCourtHeight;
                // The row container's height is then set to this cell height plus the same top
                // margin. For example, with a cell height of 60 and a margin of 4, row 0 is 60 px
                // tall and later rows are 64 px.
                courtTv.setLayoutParams(lParams);

                //容器高度设置，不设置组件自适应大小
                layout.getLayoutParams().height = (lineNo == 0 ? 0 : marginLeft) + wholeCourtHeight;

                if (isHalfCourt) {
                    TextView courtRightTv;
                    //设置子板块  两个,和父view一样。
                    if (courtLl.getChildCount() == 1) {
                        courtRightTv = getItemCourtTextView();
                        courtLl.addView(courtRightTv);
                    } else {
                        courtRightTv = (TextView) courtLl.getChildAt(1);
                    }
                    // The right half displays the price computed for the left half of the same
                    // column.
                    courtRightTv.setText(TextUtils.isEmpty(price) ? " " : String.format("¥%s", price));

                    // The right half is the odd-index item directly after the left half.
                    ItemGymCourtOrderOneCourt item2 = item.courtOrderInRow.get(i * 2 + 1);
                    item2.courtType = 2;//右半场
                    item2.courtInRow = lineNo;
                    item2.courtInColumn = i * 2 + 1;
                    // An empty price also covers the "-1" case, because that value was already
                    // blanked above.
                    if (TextUtils.isEmpty(price)) {
                        item2.isEnableOrder = false;
                    }
                    // A closed right half hides the whole column container, including its left
                    // half.
                    if (!item2.isHalfCourtOpen) {//半场未开放则不可预订，并隐藏该列
                        item2.isEnableOrder = false;
                        courtLl.setVisibility(View.GONE);
                    }
                    if (item2.isEnableOrder) {
                        courtRightTv.setEnabled(true);
                        courtRightTv.setBackgroundResource(R.drawable.selector_gym_court_order_court_item_right_half_bg);
                        courtRightTv.setSelected(item2.isSelected);
                    } else {
                        courtRightTv.setBackgroundResource(R.drawable.shape_gym_court_order_court_status_has_sale_right_half_bg);
                        courtRightTv.setEnabled(false);
                        courtRightTv.setText("");
                    }
                    courtRightTv.setTag(item2);
                    // The cast works because addView without explicit params gives a LinearLayout
                    // child LinearLayout.LayoutParams.
                    courtRightTv.getLayoutParams().width = wholeCourtWidth;
                    courtRightTv.getLayoutParams().height = wholeCourtHeight;
                    ((LinearLayout.LayoutParams) courtRightTv.getLayoutParams()).setMargins(0, (lineNo == 0 ? 0 : marginLeft), marginLeft, 0);
                } else {//如果不是半场操作  清除子板块
                    // Drops a right-half TextView left over from a container that was last used in
                    // half mode.
                    if (courtLl.getChildCount() == 2) {
                        courtLl.removeViewAt(1);
                    }
                }
            }
        }
    }

    /**
     * Builds one cell TextView. Its click handler reads the model item that setItemSiteView stored
     * in the tag and hands it to mOnCourtSelectedListener.
     */
    private TextView getItemCourtTextView() {
        TextView tv = new TextView(mContext);
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(mContext.getResources().getColorStateList(R.color.selector_gym_site_order_site_price_txt));
        tv.setBackgroundResource(R.drawable.selector_gym_court_order_court_item_bg);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemGymCourtOrderOneCourt tag = (ItemGymCourtOrderOneCourt) v.getTag();
                mOnCourtSelectedListener.onSelectedCourt(tag);
            }
        });
        return tv;
    }

    /**
     * A horizontal container that holds one TextView in whole mode and two in half mode.
     */
    private LinearLayout getItemOneCourtContainerView() {
        LinearLayout courtLl = new LinearLayout(mContext);
        courtLl.setOrientation(LinearLayout.HORIZONTAL);
        courtLl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return courtLl;
    }

    /**
     * 设置点击回调事件
     */
    public void setCourtSelectListener(OnCourtSelectedListener mOnCourtSelectedListener) {
        this.mOnCourtSelectedListener = mOnCourtSelectedListener;
    }

    /**
     * The mode is stored even when order is null. The rows are replaced only when the list for
     * that mode is non-null and non-empty; otherwise the previous rows stay in place while the new
     * mode and column count apply.
     */
    public void notifyDataSetChange(boolean isHalfCourt, ItemGymCourtOrder order) {
        this.isHalfCourt = isHalfCourt;
        if (order != null) {//先设置场地排列方式（一行多少个）
            mCourtNameRowCount = order.courtNameListInRow.size();
            if (isHalfCourt) {//是半场数据设置
                if (order.halfCourtOrderInfoListInRow != null && order.halfCourtOrderInfoListInRow.size() > 0) {
                    mItems.clear();
                    mItems.addAll(order.halfCourtOrderInfoListInRow);
                }
            } else {//整场数据切换
                if (order.wholeCourtOrderInfoListInRow != null && order.wholeCourtOrderInfoListInRow.size() > 0) {
                    mItems.clear();
                    mItems.addAll(order.wholeCourtOrderInfoListInRow);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 更新某个具体球场选择与否
     */
    public void notifyOneCourtItemData(ItemGymCourtOrderOneCourt tag) {
        // Finds the stored item through the courtInRow and courtInColumn values set during
        // binding, copies only isSelected, and redraws.
        mItems.get(tag.courtInRow).courtOrderInRow.get(tag.courtInColumn).isSelected = tag.isSelected;
        notifyDataSetChanged();
    }
}
