/*
 * Reads the newsData array from a response object and builds one ItemClubNews per element, in
 * array order, with the publish time scaled to milliseconds.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemClubNews extends JsonParserBase {

    private static final long serialVersionUID = -7602553587132283234L;

    public int id;
    public String title;
    /**
     * The field is named abstrac because abstract is a reserved word in Java and cannot name a
     * field; it holds the JSON abstract key.
     */
    public String abstrac;
    public String cover;
    public String url;
    public long publishTime;

    public static List<ItemClubNews> parseList(JSONObject data) throws Exception {
        List<ItemClubNews> news = new ArrayList<>();

        JSONArray array = getJSONArray(data, "newsData");
        for (int i = 0; i < array.length(); i++) {
            ItemClubNews item = new ItemClubNews();
            JSONObject jsonObject = array.getJSONObject(i);
            item.id = getInt(jsonObject, "id");
            item.title = getString(jsonObject, "title");
            item.abstrac = getString(jsonObject, "abstract");
            item.cover = getString(jsonObject, "cover");
            item.url = getString(jsonObject, "url");
            // Multiplying by 1000 turns the seconds value into milliseconds, so 2 becomes 2000.
            item.publishTime = getLong(jsonObject, "publishTime") * 1000;
            news.add(item);
        }

        return news;
    }

}
