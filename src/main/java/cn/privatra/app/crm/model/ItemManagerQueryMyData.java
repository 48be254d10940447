/*
 * Turns a statistics response into one object holding a list of counter rows plus one sales-source
 * link. parseItem reads only the first element of the "list" array and builds one row per element
 * of its "fields" array, in order. It then reads the type, url and title of the top-level "source"
 * object.
 */
package cn.privatra.app.crm.model;

import android.graphics.Color;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemManagerQueryMyData extends JsonParserBase {

    /**
     * One entry per element of "fields", kept in response order so each index matches its server
     * row.
     */
    public List<ItemDirectorStoreStatisticsSingleData> saleStatisticsList;

    public String saleSourceType;

    public String saleSourceLink;

    public String saleSourceTitle;

    /**
     * Throws JSONException if "list" is missing or empty, or if "source" or any of its three keys
     * is absent, because these calls use org.json's throwing getters.
     */
    public static ItemManagerQueryMyData parseItem(JSONObject response) throws JSONException{
        JSONArray jsonMyArray = response.getJSONArray("list");
        JSONObject jsonMyObject = jsonMyArray.getJSONObject(0);
        ItemManagerQueryMyData itemManagerQueryStoreData = new ItemManagerQueryMyData();
        JSONArray statisticsArray = jsonMyObject.getJSONArray("fields");
        List<ItemDirectorStoreStatisticsSingleData> statisticsDatas = new ArrayList<>();
        for(int i = 0; i < statisticsArray.length(); i ++){
            JSONObject statisticsObject = statisticsArray.getJSONObject(i);
            ItemDirectorStoreStatisticsSingleData itemStore = new ItemDirectorStoreStatisticsSingleData();
            itemStore.statisticsName = JsonParserBase.getString(statisticsObject, "title");
            // Color.parseColor throws IllegalArgumentException on a value it cannot parse, such as
            // an empty string.
            itemStore.textColor = Color.parseColor(JsonParserBase.getString(statisticsObject, "color"));
            // The third row (index 2) keeps its three counts as strings from the server. Every
            // other row reads ints and turns them into text, so a count of 12 becomes "12".
            if(i == 2){
                itemStore.todayCount = JsonParserBase.getString(statisticsObject, "today");
                itemStore.currentMonthCount = JsonParserBase.getString(statisticsObject, "month");
                itemStore.totalCount = JsonParserBase.getString(statisticsObject, "count");
            }else{
                itemStore.todayCount = JsonParserBase.getInt(statisticsObject, "today") + "";
                itemStore.currentMonthCount = JsonParserBase.getInt(statisticsObject, "month") + "";
                itemStore.totalCount = JsonParserBase.getInt(statisticsObject, "count") + "";
            }
            statisticsDatas.add(itemStore);
        }
        itemManagerQueryStoreData.saleStatisticsList = statisticsDatas;
        JSONObject sourceObject = response.getJSONObject("source");
        itemManagerQueryStoreData.saleSourceType = sourceObject.getString("type");
        itemManagerQueryStoreData.saleSourceLink = sourceObject.getString("url");
        itemManagerQueryStoreData.saleSourceTitle = sourceObject.getString("title");
        return itemManagerQueryStoreData;
    }
}
