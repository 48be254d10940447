package cn.privatra.app.order.view.celendar;

import android.view.View;
import android.view.ViewGroup;

/**
 * 提供月历中每个日期格子的View
 */
public interface CalendarAdapter {
    /**
     * @param convertView 可复用的格子View, 为null时需新建
     * @param parentView  格子所在的 CalendarView
     * @param bean        这个格子的日期
     */
    View getView(View convertView, ViewGroup parentView, CalendarBean bean);
}
