/*
 * Parses a user menu array into entries holding image, title, type, url and a raw data object. The
 * caller passes the array's key, so the same parser can read any array whose elements have this
 * shape.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHomeUserMenu extends JsonParserBase {

	public String image;
	public String title;
	public String type;
	public String url;
	/** 根据type而定 */
	public JSONObject data;
	
	/**
	 * key names the array inside json; the list follows the array's order.
	 */
	public static List<ItemHomeUserMenu> parseList(JSONObject json, String key) throws JSONException {
		List<ItemHomeUserMenu> list = new ArrayList<ItemHomeUserMenu>();
		JSONArray jsonArray =getJSONArray(json, key);
		for (int i=0; i<jsonArray.length(); i++) {
			ItemHomeUserMenu item = new ItemHomeUserMenu();
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			
			item.image = getString(jsonObj, "img");
			item.title = getString(jsonObj, "title");
			item.type = getString(jsonObj, "type");
			item.url = getString(jsonObj, "url");
			item.data = getJSONObject(jsonObj, "data");
			
			list.add(item);
		}
		
		return list;
	}
	
}
