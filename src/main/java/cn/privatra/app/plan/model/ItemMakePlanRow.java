package cn.privatra.app.plan.model;

/**
 * Item for list
 * add plan item
 **/
public class ItemMakePlanRow {

    /**
     * Row kinds for the flattened plan editor list of weeks and days.
     */
    public static final int TYPE_WEEK = 0;
    public static final int TYPE_DAY = 1;
    public static final int TYPE_ADD_DAY = 2;
    public static final int TYPE_ADD_WEEK = 3;

    // week
    public String weekTitle; // 周 标题
    public String weekDescription; // 周 描述
    public int weekIndex; // 第几周

    // day
    public String dayTitle; // 天 标题
    public int dayIndex; // 第几天

    // ui
    public int type;
    public boolean isLocked;
    public String password;

    public ItemMakePlanRow(int type) {
        this.type = type;
    }
}
