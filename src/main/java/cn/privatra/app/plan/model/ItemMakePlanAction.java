/*
 * Model for one move inside a user-made plan day: what it is, how much to do and the rest that
 * follows. parserPlanAction and compoundPlanAction are package-private mirrors that read and write
 * the same ten JSON keys, so a round trip keeps all ten fields. getUnitName and getDifficultyRes
 * turn the unit and difficulty codes into a label and an icon.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item:
 * plan action
 **/
public class ItemMakePlanAction extends JsonParserBase {

    private static final long serialVersionUID = -2344974739000598014L;

    public int id; // action id
    public String name = ""; // action name
    public String description = "";
    public int type;
    public int difficulty;

    public String icon;
    public int number; // number
    public int unit; // unit
    public int repeat; // repeat
    public int restTime; // work interval


    /**
     * Unit codes 1, 2 and 3 each pick their own label; any other code, including the default 0,
     * keeps the fallback label set first.
     */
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
     * get difficulty icons color
     */
    public int getDifficultyRes(){
        // Difficulty 1 to 3 selects a colored icon; other values return 0.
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

    /**
     * parser JSONObject
     **/
    static ItemMakePlanAction parserPlanAction(JSONObject bean) throws JSONException {
        ItemMakePlanAction action = new ItemMakePlanAction();
        // Server key names differ from the fields: motion is the id, company the unit, count the
        // repeat and workar the rest time.
        action.id = getInt(bean, "motion");
        action.type = getInt(bean, "motionType");
        action.name = getString(bean, "title");
        action.difficulty = getInt(bean, "difficulty");
        action.icon = getString(bean, "icon");
        action.description = getString(bean, "explain");
        action.number = getInt(bean, "number");
        action.unit = getInt(bean, "company");
        action.repeat = getInt(bean, "count");
        action.restTime = getInt(bean, "workar");
        return action;
    }

    /**
     * compound JSONObject
     **/
    static JSONObject compoundPlanAction(ItemMakePlanAction action) throws JSONException {
        // Writes exactly the keys parserPlanAction reads, so its output parses back to the same
        // values.
        JSONObject bean = new JSONObject();
        bean.put("motion", action.id);
        bean.put("motionType", action.type);
        bean.put("title", action.name);
        bean.put("difficulty", action.difficulty);
        bean.put("icon", action.icon);
        bean.put("explain", action.description);
        bean.put("number", action.number);
        bean.put("company", action.unit);
        bean.put("count", action.repeat);
        bean.put("workar", action.restTime);
        return bean;
    }

}
