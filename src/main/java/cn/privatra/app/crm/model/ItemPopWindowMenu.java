/*
 * Builds popup menu entries from three sources: a bare index/type pair, the server's "data" array
 * of title-bar menu items, and a list of sales-record filter tabs. For server items the "type"
 * string picks a local drawable, while the name and icon URL come from the JSON.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPopWindowMenu extends JsonParserBase {

    /**
     * menuType is an Object, so parserToItemSubTag can store any value. Server items always hold
     * the String from "type", and the switch casts it back.
     */
    public Object menuType;
    public String menuName;
    public String menuIconUrl;
    /**
     * menuIconResource stays 0 for any type the switch does not match.
     */
    public int menuIconResource;
    public int menuIndex;

    public static ItemPopWindowMenu parserToItemSubTag(int index,Object type){
        ItemPopWindowMenu  item = new ItemPopWindowMenu();
        item.menuIndex = index;
        item.menuType = type;

        return item;
    }

    /**
     * Calls json.getJSONArray directly, so a missing "data" key throws JSONException.
     */
    public static List<ItemPopWindowMenu> parserRightTitleMenuItems(JSONObject json) throws JSONException {
        List<ItemPopWindowMenu> items = new ArrayList<>();
        JSONArray array = json.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json_item = array.getJSONObject(i);
            ItemPopWindowMenu  item = new ItemPopWindowMenu();

            item.menuType = getString(json_item, "type");
            // An entry with a null type is skipped before the switch, because switching on a null
            // String throws NullPointerException. As a result the returned list can be shorter
            // than the array.
            if (item.menuType == null) {
                continue;
            }

            item.menuIconUrl = getString(json_item, "logo");
            item.menuName = getString(json_item, "name");

            //订制menu处理
            switch ((String) item.menuType){
                case "divein":{
                    item.menuIconResource = R.drawable.ic_crm_import_potential_member;
                }
                break;
                case "divingpool":{
                    item.menuIconResource = R.drawable.ic_crm_potential_member_pool;
                }
                break;
                case "addpotential":{
                    item.menuIconResource = R.drawable.ic_member_maintenance_menu_add_member;
                }
                break;
                case "smsgroup":{
                    item.menuIconResource = R.drawable.ic_member_maintenance_menu_send_group_sms;
                }
                break;
                case "grouprecord":{
                    item.menuIconResource = R.drawable.ic_member_maintenance_send_group_sms_record;
                }
                break;
                case "importpotential":{
                    item.menuIconResource = R.drawable.ic_crm_import_potential_member;
                }
                break;
                case "potentialpool":{
                    item.menuIconResource = R.drawable.ic_crm_potential_member_pool;
                }
                break;
                case "addvipuser":{
                    item.menuIconResource = R.drawable.ic_crm_potential_member_pool;
                }
                break;
                case "autoAddUser":{
                    item.menuIconResource = R.drawable.ic_crm_potential_member_pool;
                }
                break;
                default:
                    break;
            }

            items.add(item);
        }
        return items;
    }

    /**
     * Copies only each tab's label; menuIndex is the tab's position, so a chosen menu maps back
     * through items.get(menuIndex).
     */
    public static List<ItemPopWindowMenu> parserDataQuerySubTagToMenuItems(List<ItemSalesRecordTabType> items) {
        List<ItemPopWindowMenu> menus = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ItemPopWindowMenu  item = new ItemPopWindowMenu();

            item.menuName = items.get(i).salesRecordFilterLabelName;
            item.menuIndex = i;

            menus.add(item);
        }

        return menus;
    }
}
