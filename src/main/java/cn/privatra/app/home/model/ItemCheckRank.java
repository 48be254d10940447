/*
 * Turns a JSON response into ranking rows. parseList reads the "list" array and passes each
 * element to parseItem, which copies six values and renames the server keys nickname, score, sort
 * and status to name, count, rank and trend.
 */
package cn.privatra.app.home.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCheckRank extends JsonParserBase {

	public int id;
	public String name;
	public String avatar;
	public int count;
	public int rank;
	/** 排名变化, 取自 status */
	public int trend;
	
	
	/**
	 * Keeps array order, so the list is ranked however the server sent it; an empty array gives an
	 * empty list.
	 */
	public static List<ItemCheckRank> parseList(JSONObject json) throws JSONException {
		List<ItemCheckRank> list = new ArrayList<ItemCheckRank>();
		final JSONArray jsonArray = getJSONArray(json, "list");
		
		for (int i=0; i<jsonArray.length(); i++) {
			list.add(parseItem(jsonArray.getJSONObject(i)));
		}
		
		return list;
	}
	
	public static ItemCheckRank parseItem(JSONObject json) throws JSONException {
		ItemCheckRank item = new ItemCheckRank();
		item.id = getInt(json, "id");
		item.name = getString(json, "nickname");
		item.avatar = getString(json, "avatar");
		item.count = getInt(json, "score");
		item.rank = getInt(json, "sort");
		item.trend = getInt(json, "status");
		
		return item;
	}
	
}
