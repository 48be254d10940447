/*
 * Model for a move filter option, either a muscle or a piece of apparatus, parsed from server
 * JSON. parseItem fills one option and stamps it with the caller's FilterType. parseList reads one
 * "list" array of a single type, while parseSearchList reads both "muscleList" and "apparatusList"
 * from one response and returns muscles followed by apparatus.
 */
package cn.privatra.app.plan.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * item:
 * filter
 **/
public class ItemActionFilter extends JsonParserBase {

    public int id = 0; // 标签id
    public String name; // 标签名
    public String image; // icon
    public String headerImage; // 顶部图片
    public String desc; // 描述
    public String headerLink; // 顶部跳转链接
    public int difficulty = 0;
    /**
     * Records which kind of list the option came from, since both kinds share this class.
     */
    public FilterType filterType;

    public enum FilterType {
        Muscle, Apparatus;
    }


    /**
     * 解析item
     **/
    public static ItemActionFilter parseItem(JSONObject bean, FilterType filterType) throws JSONException {
        ItemActionFilter model = new ItemActionFilter();
        model.id = getInt(bean, "id");
        model.name = getString(bean, "name");
        model.image = getString(bean, "img");
        model.headerLink = getString(bean, "link");
        model.headerImage = getString(bean, "headImg");
        model.desc = getString(bean, "desc");
        model.difficulty = getInt(bean, "difficulty");
        model.filterType = filterType;
        return model;
    }

    /**
     * 解析列表
     **/
    public static List<ItemActionFilter> parseList(JSONObject jsonObject, FilterType filterType) throws JSONException {
        List<ItemActionFilter> arr = new ArrayList<>();
        JSONArray bean = getJSONArray(jsonObject, "list");
        for (int i = 0; i < bean.length(); i++) {
            ItemActionFilter item = ItemActionFilter.parseItem(bean.getJSONObject(i), filterType);
            arr.add(item);
        }
        return arr;
    }

    /**
     * 解析搜索列表
     **/
    public static List<ItemActionFilter> parseSearchList(JSONObject jsonObject) throws JSONException {
        List<ItemActionFilter> arr = new ArrayList<>();
        // Muscle items are added first, so in the combined list every muscle comes before every
        // apparatus.
        arr.addAll(ItemActionFilter.parseSearchList(jsonObject, FilterType.Muscle));
        arr.addAll(ItemActionFilter.parseSearchList(jsonObject, FilterType.Apparatus));
        return arr;
    }

    private static List<ItemActionFilter> parseSearchList(JSONObject jsonObject, FilterType filterType) throws JSONException {
        List<ItemActionFilter> arr = new ArrayList<>();
        // Filter type picks the array to read; any type other than Muscle reads apparatusList.
        JSONArray bean = getJSONArray(jsonObject, filterType == FilterType.Muscle ? "muscleList" : "apparatusList");
        for (int i = 0; i < bean.length(); i++) {
            ItemActionFilter item = ItemActionFilter.parseItem(bean.getJSONObject(i), filterType);
            arr.add(item);
        }
        return arr;
    }
}
