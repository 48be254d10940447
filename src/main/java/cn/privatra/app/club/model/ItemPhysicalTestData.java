/*
 * Parses physical-test records with body measurements. parseList sends each element of "list"
 * through parseItem, so the list form and the single-record form fill fields the same way.
 * parseItem accepts either a bare record or a wrapper that holds it under physicalRecordData or
 * oneData. It then copies the measurements, sets the time in milliseconds with a yyyy-MM-dd label,
 * and appends the image strings from "realavatar".
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPhysicalTestData extends JsonParserBase {
    public int id;
    public int userId;
    public int vipId;
    public long physicalTime;
    public String date;
    public int type;
    public String url;
    public double height;
    public double weight;
    public double bmi;
    public int bmiStatus;
    public double fatRate;
    public int fatRateStatus;
    public double fat;
    public double metabolicRate;
    public double whr; // 腰臀比
    public double water;
    public double muscle;
    public double bicepsLeft;
    public double bicepsRight;
    public double chest;
    public double waistLine;
    public double hipLines;
    public double thighLeft;
    public double thighRight;
    public double calfLeft;
    public double calfRight;
    /**
     * Initialised per instance so parseItem can append straight to it; each item gets its own
     * list.
     */
    public List<String> images = new ArrayList<>();

    public static List<ItemPhysicalTestData> parseList(JSONObject object) throws JSONException {
        List<ItemPhysicalTestData> list = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(object, "list");
        for (int i = 0; i < jsonArray.length(); i++) {
            ItemPhysicalTestData item = parseItem(jsonArray.getJSONObject(i));
            list.add(item);
        }
        return list;
    }

    public static ItemPhysicalTestData parseItem(JSONObject object) throws JSONException {
        // physicalRecordData is checked before oneData, so it wins when both are present; with
        // neither key, the object passed in is read as the record itself.
        if (object.has("physicalRecordData")) {
            object = getJSONObject(object, "physicalRecordData");
        } else if (object.has("oneData")) {
            object = getJSONObject(object, "oneData");
        }
        ItemPhysicalTestData item = new ItemPhysicalTestData();
        item.id = getInt(object, "id");
        item.userId = getInt(object, "userId");
        item.vipId = getInt(object, "vipId");
        // Seconds are scaled to milliseconds before formatting, so date shows the full
        // year-month-day of the test.
        item.physicalTime = getLong(object, "physicalTime") * 1000;
        item.date = DateUtils.formatDate(item.physicalTime, "yyyy-MM-dd");
        // type is read from the key "soure", as that key is spelled in the parsing code.
        item.type = getInt(object, "soure");
        item.url = getString(object, "jumpUrl");
        item.height = getDouble(object, "height");
        item.weight = getDouble(object, "weight");
        item.bmi = getDouble(object, "bmi");
        item.bmiStatus = getInt(object, "bmiStatus");
        item.fatRate = getDouble(object, "physicalFat");
        item.fatRateStatus = getInt(object, "physicalFatStatus");
        item.fat = getDouble(object, "tz");
        item.metabolicRate = getDouble(object, "dxl");
        item.whr = getDouble(object, "ytb");
        item.water = getDouble(object, "sfhl");
        item.muscle = getDouble(object, "jrhl");
        item.bicepsLeft = getDouble(object, "bicepsLeft");
        item.bicepsRight = getDouble(object, "bicepsRight");
        item.chest = getDouble(object, "chest");
        item.waistLine = getDouble(object, "waistline");
        item.hipLines = getDouble(object, "hiplines");
        item.thighLeft = getDouble(object, "thighLeft");
        item.thighRight = getDouble(object, "thighRight");
        item.calfLeft = getDouble(object, "calfLeft");
        item.calfRight = getDouble(object, "calfRight");
        // Each array entry is read with getString and appended in array order; an empty array
        // leaves images empty.
        JSONArray jsonArray = getJSONArray(object, "realavatar");
        for (int i = 0; i < jsonArray.length(); i++) {
            item.images.add(jsonArray.getString(i));
        }
        return item;
    }
}
