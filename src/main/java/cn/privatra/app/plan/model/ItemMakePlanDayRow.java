/*
 * Row in a flattened list that edits a plan day. type says whether the row is a stage header, an
 * action, an add-action button or an add-stage button, and stageIndex and actionIndex place it in
 * the day. The unit and difficulty codes work as in ItemMakePlanAction, so getUnitName and
 * getDifficultyRes give the same results for equal values.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.R;

/**
 * Item for list
 * add day item
 **/
public class ItemMakePlanDayRow {

    /**
     * Values kept in type, one for each row kind.
     */
    public static final int TYPE_STAGE = 0;
    public static final int TYPE_ACTION = 1;
    public static final int TYPE_ADD_ACTION = 2;
    public static final int TYPE_ADD_STAGE = 3;

    public String stageTitle;
    public String actionName;
    public String actionIcon;
    public int actionId;
    public int number;
    public int difficulty;
    public int unit;
    public int repeat;
    public int restTime;

    // ui
    public int type;
    /**
     * Both start at 0, so a row that is never given indexes points at the first stage and first
     * action.
     */
    public int stageIndex = 0;
    public int actionIndex = 0;

    public ItemMakePlanDayRow(int type) {
        this.type = type;
    }

    public String getUnitName(){
        String text = "个";
        switch (unit) {
            case 1:
                text = "秒";
                break;
            case 2:
                text = "RM";
                break;
            case 3:
                text = "次";
                break;
        }
        return text;
    }

    /**
     * get difficulty icons color gray
     */
    public int getDifficultyGrayRes(){
        // Gray variant; here and in getDifficultyRes, a difficulty outside 1 to 3 returns 0.
        switch (difficulty){
            case 1:
                return R.drawable.ic_make_plan_gray_difficulty1;
            case 2:
                return R.drawable.ic_make_plan_gray_difficulty2;
            case 3:
                return R.drawable.ic_make_plan_gray_difficulty3;
        }
        return 0;
    }

    /**
     * get difficulty icons color
     */
    public int getDifficultyRes(){
        switch (difficulty){
            case 1:
                return R.drawable.ic_make_plan_difficulty1;
            case 2:
                return R.drawable.ic_make_plan_difficulty2;
            case 3:
                return R.drawable.ic_make_plan_difficulty3;
        }
        return 0;
    }
}
