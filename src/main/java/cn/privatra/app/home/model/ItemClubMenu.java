/*
 * Parses two kinds of club menu arrays into ItemClubMenu objects. parseList fills the general menu
 * fields and works out canAdd. For a "dataquery" entry that carries a "config" object, it hands
 * that object to ItemSalesCardType.parseItem. parseClubDetailMenuList fills a different set of
 * fields, including the store and prompt fields, and keeps only entries whose hidden value is
 * non-zero.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.crm.model.ItemSalesCardType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubMenu extends JsonParserBase {

	public String type;
	public String name;
	public String desc;
	public String image;
	public int count;
	public String link;
	/** 无 auth 字段或 auth 为1时可添加 */
	public boolean canAdd;
	
	/**
	 * Set only by parseList, and only for a "dataquery" entry that has a "config" key; otherwise
	 * it stays null.
	 */
	public ItemSalesCardType itemSalesCardType;
	public int storeId;
	public String storeName;
	public String storePhone;
	public String key;
	
	public String prompt;
	
	public static List<ItemClubMenu> parseList(JSONArray jsonArray) throws JSONException {
		List<ItemClubMenu> menus = new ArrayList<ItemClubMenu>();
		
		for (int i=0; i<jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			
			ItemClubMenu menu = new ItemClubMenu();
			menu.type = getString(json, "type");
			menu.name = getString(json, "name");
			menu.desc = getString(json, "desc");
			menu.image = getString(json, "img");
			menu.count = getInt(json, "count");
			menu.link = getString(json, "link");
			// has is checked first, so a missing auth counts as allowed; auth 1 gives true and
			// auth 0 gives false.
			menu.canAdd = !json.has("auth") || getInt(json, "auth") == 1;
			
			if (json.has("config") && "dataquery".equals(menu.type)) {
				menu.itemSalesCardType = ItemSalesCardType.parseItem(json.getJSONObject("config"));
			}
			
			menus.add(menu);
		}
		
		return menus;
	}
	
	public static List<ItemClubMenu> parseClubDetailMenuList(JSONArray jsonArray) throws JSONException {
		List<ItemClubMenu> menus = new ArrayList<>();
		
		for (int i=0; i<jsonArray.length(); i++) {
			ItemClubMenu menu = new ItemClubMenu();
			final JSONObject json = jsonArray.getJSONObject(i);
			// Entries whose hidden value is 0 are skipped and their new menu object is dropped, so
			// the result can be shorter than the array.
			if (getInt(json, "hidden") != 0) {
				menu.image = getString(json, "img");
				menu.name = getString(json, "name");
				menu.prompt = getString(json, "prompt");
				menu.link = getString(json, "link");
				menu.type = getString(json, "type");
				menu.key = getString(json, "key");
				menu.count = getInt(json, "count");
				menu.storeId = getInt(json, "storeId");
				menu.storeName = getString(json, "storeName");
				menu.storePhone = getString(json, "storePhone");
				
				menus.add(menu);
			}
		}
		
		return menus;
	}
	
}
