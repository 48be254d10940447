/*
 * One calendar cell: year, month and day, plus mothFlag, which tells whether the cell belongs to
 * the shown month or to a neighbour.
 */
package cn.privatra.app.order.view.celendar;

/**
 * 月历中的一个日期格子
 */
public class CalendarBean {
    public int year;
    public int moth;        // 月份, 1-12
    public int day;         // 日, 1-31
    /**
     * 是否属于当前显示的月份: 0 本月, -1 上个月(排在本月前面的灰色日期), 1 下个月(排在后面的灰色日期)
     */
    public int mothFlag;

    public CalendarBean(int year, int moth, int day) {
        this.year = year;
        this.moth = moth;
        this.day = day;
    }
}
