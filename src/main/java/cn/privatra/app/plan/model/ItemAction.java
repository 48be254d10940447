/*
 * Model for a single exercise move, built from one server JSON object. The static helpers read a
 * "list" array of moves from the top level, from one named nested object, or from several named
 * objects in turn. parseItem maps server keys onto fields, collecting images in sorted order and
 * tags in the order given. getDifficultyGrayRes turns the difficulty level into a gray icon
 * resource.
 */
package cn.privatra.app.plan.model;

import android.text.TextUtils;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * item
 **/
public class ItemAction extends JsonParserBase {

    public int id = 0; // 动作ID
    public int type = 1; // 动作类型
    public String name = ""; // 动作名称
    public String icon = ""; // 动作图标
    public String url; // 移动接口网址
    public int difficulty = 1; // 难度
    public String part = ""; // 部位
    public String weapon = ""; // 器械
    public String description = ""; // 描述
    public List<String> tags = new ArrayList<>(); // 标签
    public List<String> images = new ArrayList<>(); // 图片

    public int insertTime = 0;
    public int updateTime = 0;

    /**
     * get difficulty icons color gray
     */
    public int getDifficultyGrayRes(){
        // Levels 1 to 3 map to their gray icons; any other level returns 0 instead of a drawable
        // id.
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
     * 解析item
     **/
    public static ItemAction parseItem(JSONObject bean) throws JSONException {
        ItemAction model = new ItemAction();
        // Server keys differ from field names: title fills name, cover fills icon, explain fills
        // description, and label fills tags.
        model.id = getInt(bean, "id");
        model.type = getInt(bean, "type");
        model.name = getString(bean, "title");
        model.icon = getString(bean, "cover");
        model.url = getString(bean, "url");
        model.difficulty = getInt(bean, "difficulty");
        model.part = getString(bean, "part");
        model.weapon = getString(bean, "weapon");
        model.description = getString(bean, "explain");
        model.insertTime = getInt(bean, "insertTime");
        model.updateTime = getInt(bean, "updateTime");

        // images
        model.images.clear();
        JSONArray imageArray = getJSONArray(bean, "images");
        for (int i = 0; i < imageArray.length(); i++) {
            model.images.add(imageArray.getString(i));
        }
        // Image paths are sorted by plain string order, so "img10" comes before "img2", and the
        // server's order is not kept.
        Collections.sort(model.images, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        // tags
        model.tags.clear();
        // Tags keep the server's order, unlike images.
        JSONArray tagArray = getJSONArray(bean, "label");
        for (int i = 0; i < tagArray.length(); i++) {
            model.tags.add(tagArray.getString(i));
        }

        return model;
    }

    /**
     * 解析列表
     **/
    public static List<ItemAction> parseList(JSONObject jsonObject, String split) throws JSONException {
        // A non-empty split names a nested object that holds the list, so split "data" reads list
        // from inside data; a null or empty split reads list from jsonObject itself. getJSONObject
        // throws JSONException if that key is missing.
        if (!TextUtils.isEmpty(split)) {
            jsonObject = jsonObject.getJSONObject(split);
        }

        List<ItemAction> arr = new ArrayList<>();
        JSONArray bean = jsonObject.getJSONArray("list");
        for (int i = 0; i < bean.length(); i++) {
            ItemAction item = ItemAction.parseItem(bean.getJSONObject(i));
            arr.add(item);
        }
        return arr;
    }

    /**
     * 解析列表
     **/
    public static List<ItemAction> parseList(JSONObject jsonObject, String[] split) throws JSONException {
        List<ItemAction> arr = new ArrayList<>();
        // Lists under each named object are appended in the order of split, so items from the
        // first key come first; a missing key throws JSONException and nothing is returned.
        for (String aSplit : split) {
            JSONArray bean = jsonObject.getJSONObject(aSplit).getJSONArray("list");
            for (int i = 0; i < bean.length(); i++) {
                ItemAction item = ItemAction.parseItem(bean.getJSONObject(i));
                arr.add(item);
            }
        }
        return arr;
    }
}
