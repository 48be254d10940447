/*
 * Plain holder for one statistic row: a title, its display color and counts already formatted as
 * text.
 */
package cn.privatra.app.crm.model;

public class ItemDirectorStoreStatisticsSingleData {

    /**
     * 名字
     */
    public String statisticsName;
    /**
     * 字体颜色
     */
    public int textColor;
    /**
     * 今日
     */
    public String todayCount;
    /**
     * 本周
     */
    public String currentWeekCount;
    /**
     * 本月
     */
    public String currentMonthCount;
    /**
     * 累计
     */
    public String totalCount;

}
