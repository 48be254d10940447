/*
 * Parses gym reviews into items with author, star rating, text, image URLs and a display date. The
 * date string is built while parsing from the app's date-format resource, so a Context is needed.
 * One overload reads a response object and the other reads a bare array, as in the detail page's
 * "review" field.
 */
package cn.privatra.app.gym.model;

import android.content.Context;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGymComment extends JsonParserBase{
    public int userId;
    public String userAvatar;
    public String userName;
    public long time;
    public String date;

    public float starsNum;
    public String content;
    public List<String> images;

    /**
     * Unwraps the "list" array and hands it to the array overload, so both entry points parse in
     * the same way.
     */
    public static List<ItemGymComment> parseList(Context context, JSONObject jo) throws JSONException{
        return parseList(context, getJSONArray(jo, "list"));
    }

    public static List<ItemGymComment> parseList(Context context, JSONArray ary) throws JSONException{
        List<ItemGymComment> list = new ArrayList<ItemGymComment>();
        for(int i = 0; i < ary.length(); i++){
            ItemGymComment item = new ItemGymComment();
            JSONObject j = ary.getJSONObject(i);
            item.userId = getInt(j, "id");
            item.userAvatar = getString(j, "header");
            item.userName = getString(j, "name");
            // insertTime arrives in seconds and is scaled to milliseconds for the date formatter;
            // for example 1,500 becomes 1,500,000. The formatted date is then computed once here,
            // not on every display.
            item.time = getLong(j, "insertTime")*1000;
            item.date = DateUtils.formatDate(item.time, context.getString(R.string.time_format_date));
            item.starsNum = (float)getDouble(j, "starLevel");
            item.content = getString(j, "contents");
            // Each comment gets its own new list, and the images are copied in server order as
            // plain URL strings.
            item.images = new ArrayList<String>();
            JSONArray imagesAry = getJSONArray(j, "images");
            for(int k = 0; k < imagesAry.length(); k++){
                item.images.add(imagesAry.getString(k));
            }
            list.add(item);
        }
        return list;
    }

}
