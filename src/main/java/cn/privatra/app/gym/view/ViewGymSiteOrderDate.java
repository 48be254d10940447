/*
 * Horizontal strip of selectable dates for a court booking, one item per day showing a weekday or
 * a today label, an MM-dd date, and a cursor under the selected day. setDays builds the items from
 * each day's timestamp, marks the given index as selected and, for later selections, scrolls the
 * strip toward its end. A tap moves the selection and reports the index to the listener. onClick
 * reaches into each item by child position, so it and addItemDateView must agree on the item
 * layout.
 */
package cn.privatra.app.gym.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.gym.model.ItemGymProjectDay;

import java.util.List;

public class ViewGymSiteOrderDate extends HorizontalScrollView implements View.OnClickListener {

    private Context mContext;
    private LinearLayout layContainer;
    private List<ItemGymProjectDay> mDays;
    private int mSelectedDayIndex;

    public interface OnDateSelectListener {
        void onDay(int position);
    }

    private OnDateSelectListener mOnDateSelectListener;

    public ViewGymSiteOrderDate(Context context) {
        this(context, null);
    }

    public ViewGymSiteOrderDate(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGymSiteOrderDate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        setOverScrollMode(OVER_SCROLL_NEVER);
        setBackgroundColor(ContextCompat.getColor(context, R.color.gym_court_order_title_bg));

        // A HorizontalScrollView holds a single child, so every date item goes into this one row.
        layContainer = new LinearLayout(context);
        addView(layContainer);
        layContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Layout params exist only after addView; the row height is fixed at 51 dp.
        layContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        layContainer.getLayoutParams().height = ScreenUtils.dip2px(context, 51);
    }

    private void addItemDateView(long dayTimestamp, int index) {
        View view = View.inflate(mContext, R.layout.item_gym_court_order_top_date, null);
        layContainer.addView(view);

        TextView tvWeek = (TextView) view.findViewById(R.id.tv_site_order_week);
        // Each text gets a colour list keyed on the selected state, so later setSelected calls
        // recolour it without setting colours again.
        tvWeek.setTextColor(createColorStateList());
        tvWeek.setText(DateUtils.getWeek(mContext, dayTimestamp));
        tvWeek.setSelected(index == mSelectedDayIndex);

        TextView tvDay = (TextView) view.findViewById(R.id.tv_site_order_day);
        tvDay.setTextColor(createColorStateList());
        tvDay.setText(DateUtils.getFormatTimeDate(dayTimestamp, "MM-dd"));
        tvDay.setSelected(index == mSelectedDayIndex);

        View viewCursor = view.findViewById(R.id.lay_site_order_date_cursor);
        viewCursor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gym_court_order_cursor));
        viewCursor.setVisibility(index == mSelectedDayIndex ? VISIBLE : INVISIBLE);

        // For the current day, the weekday text is replaced with the today label after it was set
        // above.
        if (DateUtils.daysFromToday(dayTimestamp) == 0) {
            tvWeek.setText(R.string.txt_gym_court_order_date_today);
        }

        // The tag holds the item's index, which onClick reads back.
        view.setTag(index);
        view.setOnClickListener(this);
    }

    private ColorStateList createColorStateList() {
        int[][] states = new int[2][];
        // States are matched in order, so the selected state must come before the empty set, which
        // matches any state.
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{};
        int[] colors = new int[]{
                ContextCompat.getColor(mContext, R.color.gym_court_order_tab_text_selected),
                ContextCompat.getColor(mContext, R.color.gym_court_order_tab_text_normal)
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Measures the view with no size limits on either axis and returns its natural height.
     */
    public static int getViewMeasureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Override
    public void onClick(View view) {
        // Children 1, 3 and 5 of each item are taken to be the weekday text, the date text and the
        // cursor set up in addItemDateView. The listener is called directly, so
        // setDateSelectedListener must run before the first tap.
        mSelectedDayIndex = (int) view.getTag();

        for (int i = 0; i < layContainer.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) layContainer.getChildAt(i);
            item.getChildAt(1).setSelected(i == mSelectedDayIndex);
            item.getChildAt(3).setSelected(i == mSelectedDayIndex);
            item.getChildAt(5).setVisibility(i == mSelectedDayIndex ? VISIBLE : INVISIBLE);
        }
        mOnDateSelectListener.onDay(mSelectedDayIndex);
    }

    public void setDays(final List<ItemGymProjectDay> days, int selectIndex) {
        mDays = days;
        mSelectedDayIndex = selectIndex;
        // Items are appended to whatever the row already holds.
        for (int i = 0; i < days.size(); i++) {
            addItemDateView(days.get(i).time, i);
        }

        // From the fifth day on, the strip scrolls after 500 ms so the new items can be laid out
        // first. The target treats each item as 82 dp wide and subtracts the screen width, e.g. 7
        // days at 3x density give 7 × 246 = 1722 px minus 1080 = 642 px, which puts the last day
        // at the right edge.
        if (selectIndex >= 4) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(days.size() * ScreenUtils.dip2px(mContext, 82) -
                            ScreenUtils.getScreenWidth(mContext), 0);
                }
            }, 500);
        }
    }

    public void setDateSelectedListener(OnDateSelectListener listener) {
        mOnDateSelectListener = listener;
    }
}
