/*
 * Lays out date cells in a grid of seven equal-width columns, with as many rows as the children
 * need. Each row is as tall as its tallest cell, and shorter cells are centred vertically. setData
 * builds or reuses one child per bean through the adapter, so child index always equals data
 * index. refreshCells then derives selection and reminder-dot visibility from that index: row is
 * index / 7 and column is index % 7. A click maps the tapped child back to its index and bean. The
 * adapter must be set before setData, because without it only the list is stored and no cells are
 * made.
 */
package cn.privatra.app.order.view.celendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.privatra.app.R;

import java.util.List;

/**
 * 一个月的月历: 6行7列(周一到周日), 本月日期前后用上/下个月的日期补齐
 * 格子宽度为 1/7 宽, 高度取格子View自己的高度; 选中的格子 setSelected(true)
 * 选中日期所在的那一周可以显示团课提醒点(格子里 id 为 lay_group_course_calendar_text_remind 的View)
 */
public class CalendarView extends ViewGroup {
    public static final int ROW_COUNT = 6;
    /**
     * Divisor for both the cell width and the mapping from index to row and column, so every grid
     * calculation here depends on it.
     */
    public static final int COLUMN_COUNT = 7;

    private CalendarAdapter mAdapter;
    private List<CalendarBean> mData;
    /**
     * Child index of the selected cell; -1 selects nothing and also hides every reminder, because
     * it makes the reminder row -1.
     */
    private int mSelectedPosition = -1;
    /**
     * Indexed by column (0 is the first column), not by date; a shorter list simply leaves the
     * later columns without a dot.
     */
    private List<Boolean> mCourseRemind;
    private OnItemClickListener mOnItemClickListener;

    /**
     * One listener is shared by all cells; the position comes from child order, which setData
     * keeps equal to data order.
     */
    private final OnClickListener mOnCellClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = indexOfChild(v);
            // Guards against a view that is not a child here, and against data that has been
            // replaced by a shorter list.
            if (position < 0 || mData == null || position >= mData.size()) return;
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, position, mData.get(position));
            }
        }
    };

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(CalendarAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * @param data 42个日期, 按行排列
     */
    public void setData(List<CalendarBean> data) {
        mData = data;
        if (mAdapter == null) return;
        // Child i is offered to the adapter as its convert view; if the adapter returns a
        // different view, the old one is replaced at the same index so the order stays aligned
        // with the data.
        for (int i = 0; i < data.size(); i++) {
            View convertView = i < getChildCount() ? getChildAt(i) : null;
            View cell = mAdapter.getView(convertView, this, data.get(i));
            if (cell != convertView) {
                if (convertView != null) {
                    removeViewAt(i);
                }
                addView(cell, i);
            }
            // Set on every pass, because a newly made cell has no listener yet.
            cell.setOnClickListener(mOnCellClickListener);
        }
        // Drops leftover cells when the new list is shorter; for example, 42 cells followed by 35
        // beans removes the last 7.
        while (getChildCount() > data.size()) {
            removeViewAt(getChildCount() - 1);
        }
        // Reapplies the current selection and reminders to the new cells, since the adapter's
        // getView is not given them.
        refreshCells();
    }

    public List<CalendarBean> getData() {
        return mData;
    }

    /**
     * @param position 选中的格子, -1为不选中
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        refreshCells();
    }

    /**
     * @param courseRemind 选中日期所在那一周(周一到周日)每天是否有团课, null为都不显示
     */
    public void setCourseRemind(List<Boolean> courseRemind) {
        mCourseRemind = courseRemind;
        refreshCells();
    }

    private void refreshCells() {
        // Only the row holding the selection can show dots: position 16 gives row 2, so cells 14
        // to 20 are checked against reminder columns 0 to 6.
        int remindRow = mSelectedPosition >= 0 ? mSelectedPosition / COLUMN_COUNT : -1;
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            cell.setSelected(i == mSelectedPosition);
            View remind = cell.findViewById(R.id.lay_group_course_calendar_text_remind);
            if (remind != null) {
                int column = i % COLUMN_COUNT;
                // Boolean.TRUE.equals treats a null entry as false instead of throwing on
                // unboxing.
                boolean show = i / COLUMN_COUNT == remindRow && mCourseRemind != null
                        && column < mCourseRemind.size() && Boolean.TRUE.equals(mCourseRemind.get(column));
                // INVISIBLE rather than GONE keeps the dot's space, so a cell's size does not
                // change as reminders come and go.
                remind.setVisibility(show ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The offered width is taken whatever the measure mode, so the view always fills what the
        // parent gives it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        // The loop runs ceil(childCount / 7) times, so a partial last row is still measured.
        for (int row = 0; row * COLUMN_COUNT < getChildCount(); row++) {
            height += measureRow(row, contentWidth);
        }
        // resolveSize lets an exact or at-most parent height override the summed row heights plus
        // padding.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * 测量一行的格子, 返回行高
     */
    private int measureRow(int row, int contentWidth) {
        int rowHeight = 0;
        for (int column = 0; column < COLUMN_COUNT; column++) {
            int index = row * COLUMN_COUNT + column;
            if (index >= getChildCount()) break;
            View cell = getChildAt(index);
            // Widths come from differences of rounded-down left edges, so leftover pixels are
            // spread out and the cells exactly fill contentWidth; with 100 px the edges
            // 0,14,28,42,57,71,85,100 give widths 14,14,14,15,14,14,15.
            int cellWidth = getCellLeft(column + 1, contentWidth) - getCellLeft(column, contentWidth);
            LayoutParams lp = cell.getLayoutParams();
            // A positive fixed layout height is enforced exactly; otherwise the cell may be as
            // tall as its content wants.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            cell.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), heightSpec);
            rowHeight = Math.max(rowHeight, cell.getMeasuredHeight());
        }
        return rowHeight;
    }

    private static int getCellLeft(int column, int contentWidth) {
        // Multiplying before dividing keeps each edge within one pixel of the exact fraction.
        return contentWidth * column / COLUMN_COUNT;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the laid-out width and recomputes row heights from the children's measured heights,
        // because onMeasure keeps neither.
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        for (int row = 0; row * COLUMN_COUNT < getChildCount(); row++) {
            int rowHeight = 0;
            for (int column = 0; column < COLUMN_COUNT; column++) {
                int index = row * COLUMN_COUNT + column;
                if (index >= getChildCount()) break;
                rowHeight = Math.max(rowHeight, getChildAt(index).getMeasuredHeight());
            }
            for (int column = 0; column < COLUMN_COUNT; column++) {
                int index = row * COLUMN_COUNT + column;
                if (index >= getChildCount()) break;
                View cell = getChildAt(index);
                int left = getPaddingLeft() + getCellLeft(column, contentWidth);
                // Centres a shorter cell in its row: a 40 px cell in a 50 px row starts 5 px down.
                int cellTop = top + (rowHeight - cell.getMeasuredHeight()) / 2;
                // The measured width equals the column span from measureRow, so neighbouring cells
                // meet without gaps.
                cell.layout(left, cellTop, left + cell.getMeasuredWidth(), cellTop + cell.getMeasuredHeight());
            }
            top += rowHeight;
        }
    }

    /**
     * Invoked from the shared cell click listener only after the index has been checked against
     * the data size.
     */
    public interface OnItemClickListener {
        /**
         * @param view    点击的格子; CalendarDateView 翻页时也会回调, 此时为null
         * @param postion 格子序号(0-41, 每行7个)
         * @param bean    格子的日期
         */
        void onItemClick(View view, int postion, CalendarBean bean);
    }
}
