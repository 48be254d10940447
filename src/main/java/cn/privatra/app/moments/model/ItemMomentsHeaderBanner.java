package cn.privatra.app.moments.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one header banner in the moments feed, with its name, image and link. parseList builds one
 * banner for each entry of the "circlesViewData" array, in server order.
 */
public class ItemMomentsHeaderBanner extends JsonParserBase {
	
	public String name;
	public String image;
	public String link;
	
	public static List<ItemMomentsHeaderBanner> parseList(JSONObject jObject) throws JSONException {
		// The list is read through the JsonParserBase helper rather than directly from org.json.
		JSONArray list = getJSONArray(jObject, "circlesViewData");
		
		List<ItemMomentsHeaderBanner> datas = new ArrayList<ItemMomentsHeaderBanner>();
		for (int i=0; i < list.length(); i++) {
			ItemMomentsHeaderBanner item = new ItemMomentsHeaderBanner();
			JSONObject obj = list.getJSONObject(i);
			item.name = getString(obj, "name");
			item.image = getString(obj, "image");
			item.link = getString(obj, "link");
			
			datas.add(item);
		}
		
		return datas;
	}

}
