/*
 * Parses one coach's detail response into an ItemCoachDetail. It reads the flat profile fields,
 * the nested shareInfo object and a list of picture-wall image strings, and, unless the diary is
 * locked, a diary list built by ItemDiary.parseList.
 */
package cn.privatra.app.club.model;

import android.content.Context;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.home.model.ItemDiary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCoachDetail extends JsonParserBase {

    public int userId;
    public int coachId;
    public String avatar;
    public String name;
    public int gender;
    public String phone;
    public String bigImage;
    public String goodAt;
    public String des;
    public String shareUrl;
    public String shareImg;
    public String shareTitle;
    public String shareContent;
    public boolean isDiaryLocked;
    public List<String> picWall;
    public List<ItemDiary> diaryItems;

    /**
     * The Context is only passed along to ItemDiary.parseList. The coach id comes from the id key
     * and the display name from realname.
     */
    public static ItemCoachDetail parseItem(Context mContext, JSONObject jsonObject) throws JSONException {
        ItemCoachDetail item = new ItemCoachDetail();
        item.userId = getInt(jsonObject, "userId");
        item.coachId = getInt(jsonObject, "id");
        item.avatar = getString(jsonObject, "avatar");
        item.name = getString(jsonObject, "realname");
        item.gender = getInt(jsonObject, "gender");
        item.phone = getString(jsonObject, "phone");
        item.bigImage = getString(jsonObject, "backgroundImage");
        item.goodAt = getString(jsonObject, "goodAt");
        item.des = getString(jsonObject, "desc");

        JSONObject shareJson = getJSONObject(jsonObject, "shareInfo");
        item.shareUrl = getString(shareJson, "url");
        item.shareImg = getString(shareJson, "image");
        item.shareTitle = getString(shareJson, "title");
        item.shareContent = getString(shareJson, "content");

        // picWall is always created, so it is non-null even when the array is empty.
        item.picWall = new ArrayList<>();
        JSONArray wallArray = getJSONArray(jsonObject, "pictureWall");
        for (int i=0; i<wallArray.length(); i++) {
            item.picWall.add(wallArray.getString(i));
        }

        item.isDiaryLocked = getInt(jsonObject, "locked") == 1;

        // When locked equals 1, the diary array is not read and diaryItems stays null, so callers
        // must check isDiaryLocked before using it.
        if (!item.isDiaryLocked) {
            JSONArray diaryArrays = getJSONArray(jsonObject, "diary");
            item.diaryItems = ItemDiary.parseList(mContext, diaryArrays);
        }

        return item;
    }

}
