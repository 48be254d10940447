/*
 * Reads the nested shareInfo object of a response into the four strings used to share a group
 * course.
 */
package cn.privatra.app.order.model;

import cn.privatra.app.common.model.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团课分享信息
 */

public class ItemGroupCourseShareInfo extends JsonParserBase {
    public String desc;
    public String title;
    public String image;
    public String url;

    public static ItemGroupCourseShareInfo parseItem(JSONObject jsonObject) throws JSONException {
        ItemGroupCourseShareInfo item = new ItemGroupCourseShareInfo();
        JSONObject shareObject = getJSONObject(jsonObject, "shareInfo");
        // Server keys differ from the field names: des feeds desc and imgUrl feeds image.
        item.desc = getString(shareObject, "des");
        item.title = getString(shareObject, "title");
        item.image = getString(shareObject, "imgUrl");
        item.url = getString(shareObject, "shareUrl");
        return item;
    }
}
