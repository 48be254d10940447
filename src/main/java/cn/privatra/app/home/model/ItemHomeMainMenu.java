/*
 * Parses the "findList" array into home menu entries in array order. It maps the server key cover
 * to image and model to type, and keeps the data object whose shape varies with type.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHomeMainMenu extends JsonParserBase {

	public String image;
	public String title;
	public String type;
	/** 根据type而定 */
	public JSONObject data;
	
	public static List<ItemHomeMainMenu> parseList(JSONObject json) throws JSONException {
		List<ItemHomeMainMenu> list = new ArrayList<ItemHomeMainMenu>();
		JSONArray jsonArray = getJSONArray(json, "findList");
		
		for (int i=0; i<jsonArray.length(); i++) {
			ItemHomeMainMenu item = new ItemHomeMainMenu();
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			
			item.image = getString(jsonObj, "cover");
			item.title = getString(jsonObj, "title");
			item.type = getString(jsonObj, "model");
			// data is stored as the JSON object itself rather than spread into fields, so reading
			// it is left to code that branches on type.
			item.data = getJSONObject(jsonObj, "data");
			
			list.add(item);
		}
		
		return list;
	}
	
}
