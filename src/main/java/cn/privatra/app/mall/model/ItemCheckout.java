/*
 * Parses a checkout summary for one store: discount, freight and amount totals, the delivery flag,
 * and the default address flattened into one display string with its id, name, phone and default
 * flag. goodsItems starts empty and is left for the caller to fill, and type is not set here.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.mall.activity.ActivityMallCheckout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCheckout extends JsonParserBase {
    public ActivityMallCheckout.Type type;
    public int storeId;
    public double discount;
    public double shipping;
    public double amount;
    public boolean withoutAddress;

    public int addressId;
    public String address;
    public String userName;
    public String userPhone;
    public boolean isDefault;
    public List<ItemCart> goodsItems;

    public static ItemCheckout parseItem(JSONObject jsonObject, int storeId) throws JSONException {
        ItemCheckout item = new ItemCheckout();
        // The store id comes from the caller, not from the JSON.
        item.storeId = storeId;

        item.discount = getDouble(jsonObject, "totalDiscount");
        item.shipping = getDouble(jsonObject, "totalFreight");
        item.amount = getDouble(jsonObject, "totalAmount");
        // True only when isLogistics is 1; any other value gives false.
        item.withoutAddress = getInt(jsonObject, "isLogistics") == 1;

        JSONObject addressObject = getJSONObject(jsonObject, "defaultAddress");
        // Joins province, city, county and detail with no separator, so parts P, C, D and "Rd 1"
        // give "PCDRd 1".
        item.address = getStringNoneNull(addressObject, "proviceName")
                + getStringNoneNull(addressObject, "cityName")
                + getStringNoneNull(addressObject, "countyName")
                + getStringNoneNull(addressObject, "detail");
        item.addressId = getInt(addressObject, "addressId");
        item.userName = getString(addressObject, "userName");
        item.userPhone = getString(addressObject, "phone");
        item.isDefault = getInt(addressObject, "isDefault") == 1;

        // Always starts as an empty list, never null.
        item.goodsItems = new ArrayList<>();
        return item;
    }
}
