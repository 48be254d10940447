/*
 * Builds header menu entries from a JSON array, one entry per element in array order, each holding
 * that element's name, count and type.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubHeaderMenu extends JsonParserBase {

	public String type;
	public String name;
	public int count;
	
	/**
	 * Takes the array itself, so the caller must first pull it out of its parent object.
	 */
	public static List<ItemClubHeaderMenu> parseList(JSONArray jsonArray) throws JSONException {
		List<ItemClubHeaderMenu> list = new ArrayList<>();
		
		for (int i=0; i<jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			
			ItemClubHeaderMenu item = new ItemClubHeaderMenu();
			item.name = getString(json, "name");
			item.count = getInt(json, "count");
			item.type = getString(json, "type");
			list.add(item);
		}
		
		return list;
	}
	
}
