/*
 * Shows a bottom sheet with a wheel of months, newest first, headed by an all-time entry, and
 * reports the confirmed choice as a timestamp through OnMonthPickListener. The month list is built
 * once in the constructor, from January 2016 up to the current month. The wheel labels come from
 * that list, so label index n maps to mMonthDates index n minus 1. mSelectedPosition holds the
 * label index: the wheel listener updates it on scroll, show reapplies it to the wheel, and
 * confirm turns it into a timestamp, with 0 meaning all time.
 */
package cn.privatra.app.crm.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 选择交易记录月份Dialog View
 */

public class DialogSalesRecordPickMonth extends Dialog implements View.OnClickListener {
    private Context mContext;

    /**
     * Selected label index. It starts at 1, the newest month, because index 0 is the all-time
     * entry.
     */
    private int mSelectedPosition = 1;

    private OnMonthPickListener mOnMonthPickListener;

    private WheelView wvMonth;
    private TextView tvCancel, tvConfirm;
    private List<Long> mMonthDates;

    public DialogSalesRecordPickMonth(@NonNull Context context, OnMonthPickListener onMonthPickListener) {
        super(context, R.style.CustomDialog);
        mContext = context;
        mOnMonthPickListener = onMonthPickListener;

        init();
    }

    private void init() {
        mMonthDates = getAllMonthList();
        //初始化dialog
        View view = View.inflate(mContext, R.layout.dialog_sales_record_pick_month, null);
        setContentView(view);

        wvMonth = (WheelView) view.findViewById(R.id.wv_dialog_sales_record_pick_month);
        tvCancel = (TextView) view.findViewById(R.id.tv_dialog_sales_record_pick_month_cancel);
        tvConfirm = (TextView) view.findViewById(R.id.tv_dialog_sales_record_pick_month_confirm);

        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        wvMonth.setOnWheelViewListener(new OnWheelViewListener());
        // onSelected subtracts this same offset of 2 from the index it receives to get the label
        // index.
        wvMonth.setOffset(2);//设置高亮区的中心偏移
        Window window = getWindow();
        // Stretches the window to full width and content height at the bottom of the screen.
        WindowManager.LayoutParams attr = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);
        window.setWindowAnimations(R.style.CustomShareDialogAnimation);

        setData();
    }

    private void setData() {
        List<String> list = new ArrayList<>();
        // Index 0 is the all-time label, so month i of mMonthDates appears at label index i + 1.
        list.add(mContext.getString(R.string.txt_sales_record_month_picker_all_time));//加入全部
        for (int i = 0; i < mMonthDates.size(); i++) {
            list.add(DateUtils.formatDate(mMonthDates.get(i),
                    mContext.getString(R.string.time_format_date_yyyy_MM)));
        }
        wvMonth.setItems(list);
    }

    public DialogSalesRecordPickMonth setOnItemClickListener(OnMonthPickListener onMonthPickListener) {
        mOnMonthPickListener = onMonthPickListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == tvCancel) {
            dismiss();
        } else if (v == tvConfirm) {
            // 0 表示全部时间
            mOnMonthPickListener.onPickMonth(mSelectedPosition == 0 ? 0L : mMonthDates.get(mSelectedPosition - 1));
            dismiss();
        }
    }

    @Override
    public void show() {
        // The selection is applied after super.show, so reopening the dialog restores the last
        // picked index.
        super.show();
        setCurrentPosition(mSelectedPosition);
    }

    private void setCurrentPosition(int currentPosition) {
        mSelectedPosition = currentPosition;
        wvMonth.setSeletion(mSelectedPosition);
    }

    public interface OnMonthPickListener {
        void onPickMonth(long timeInMillis);
    }

    private class OnWheelViewListener extends WheelView.OnWheelViewListener {
        @Override
        public void onSelected(int selectedIndex, String item) {
            Log.e("devtag", "onSelected: " + selectedIndex);
            mSelectedPosition = selectedIndex - 2;
        }
    }

    /**
     * 获取从2016年1月开始到当前月的所有Date
     */
    private List<Long> getAllMonthList() {
        // Walks forward from January 2016 and inserts each month at the front, so the list ends
        // newest first; e.g. in March 2016 it holds March, February, January. Each entry is the
        // first day of its month at 01:00 local time.
        List<Long> monthList = new ArrayList<>();
        int startYear = 2016;
        int startMonth = Calendar.JANUARY;
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);

        while (startYear < currentYear || (startYear == currentYear && startMonth <=
                currentMonth)) {
            calendar.set(startYear, startMonth, 1, 1, 0);
            monthList.add(0, calendar.getTimeInMillis());
            startMonth++;
            // After month 11 the counter rolls over to January of the next year.
            if (startMonth == 12) {
                startMonth = 0;
                startYear++;
            }
        }
        return monthList;
    }
}
