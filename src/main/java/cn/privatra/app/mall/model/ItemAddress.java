/*
 * Turns server address records into ItemAddress objects, each carrying the recipient, the default
 * flag and a province, city and county held as ItemAddressArea id and name pairs. parseList walks
 * the "list" array and hands each element to parseItem, which fills every field from its own key.
 * getFullAddress prefers the address string built by the server and otherwise joins the parts
 * locally.
 */
package cn.privatra.app.mall.model;

import android.text.TextUtils;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAddress extends JsonParserBase {
    public int id;
    public String name;
    public String phone;
    public String detail;
    public boolean isDefault;
    public String fullAddress;
    public ItemAddressArea province;
    public ItemAddressArea city;
    public ItemAddressArea area;

    /**
     * Returns addressString when it is non-empty; otherwise concatenates the parts. city and area
     * are appended as objects, so the join relies on ItemAddressArea.toString returning the name:
     * names A, B, C and detail "No.5" give "ABCNo.5". It reads province.name directly, so the
     * three area objects must be set, as parseItem always does.
     */
    public String getFullAddress() {
        if (!TextUtils.isEmpty(fullAddress)) {
            return fullAddress;
        }

        return province.name + city + area + detail;
    }

    public static List<ItemAddress> parseList(JSONObject response) throws JSONException {
        JSONArray arr = getJSONArray(response, "list");

        List<ItemAddress> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(parseItem(arr.getJSONObject(i)));
        }
        return list;
    }

    public static ItemAddress parseItem(JSONObject jsonObject) throws JSONException {
        ItemAddress item = new ItemAddress();
        item.id = getInt(jsonObject, "addressId");
        item.name = getStringNoneNull(jsonObject, "userName");
        item.phone = getStringNoneNull(jsonObject, "phone");
        item.detail = getStringNoneNull(jsonObject, "detail");
        item.fullAddress = getStringNoneNull(jsonObject, "addressString");
        // True only for the integer 1; any other value, including 0, gives false.
        item.isDefault = getInt(jsonObject, "isDefault") == 1;

        // Each level gets its own new object, so province, city and county never share state; the
        // county keys fill the area slot.
        item.province = new ItemAddressArea();
        item.province.id = getInt(jsonObject, "proviceId");
        item.province.name = getStringNoneNull(jsonObject, "proviceName");
        item.city = new ItemAddressArea();
        item.city.id = getInt(jsonObject, "cityId");
        item.city.name = getStringNoneNull(jsonObject, "cityName");
        item.area = new ItemAddressArea();
        item.area.id = getInt(jsonObject, "countyId");
        item.area.name = getStringNoneNull(jsonObject, "countyName");
        return item;
    }
}
