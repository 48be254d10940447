/*
 * Parses club banners from a JSON array and compares two banner lists item by item.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubBanner extends JsonParserBase {

	/** id */
	public int id;
	/** 图片 */
	public String image;
	/** 跳转地址 */
	public String url;
	
	public static List<ItemClubBanner> parseList(JSONArray JArray) throws JSONException {
		List<ItemClubBanner> list = new ArrayList<ItemClubBanner>();
		for (int i = 0; i < JArray.length(); i++) {
			JSONObject job = JArray.getJSONObject(i);
			ItemClubBanner item = new ItemClubBanner();
			item.id = getInt(job, "id");
			item.image = getStringNoneNull(job, "image");
			item.url = getStringNoneNull(job, "url");
			list.add(item);
		}
		return list;
	}
	
	/**
	 * Two lists count as the same only if they have equal size and equal id, image and url at
	 * every position, so the same banners in a different order count as different. Both lists must
	 * be non-null, because size() is called on each.
	 */
	public static boolean checkIsSame(List<ItemClubBanner> list1, List<ItemClubBanner> list2) {
		if (list1.size() != list2.size()) return false;
		for (int i = 0; i < list1.size(); i++) {
			ItemClubBanner item1 = list1.get(i);
			ItemClubBanner item2 = list2.get(i);
			if ( item1.id != item2.id || 
					!item1.image.equals(item2.image) || 
					!item1.url.equals(item2.url)	) 
				return false;
		}
		return true;
	}

}
