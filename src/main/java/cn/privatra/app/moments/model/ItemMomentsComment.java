/*
 * Models comments on a moment together with one level of replies, built from server JSON.
 * parseList turns each entry of "comments" into a top-level comment. For each of these, parseItem
 * also parses its "reCommentList" into recomments, and the replies are parsed without looking for
 * deeper replies. The callers, not parseItem, set isRecomment on each result.
 */
package cn.privatra.app.moments.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMomentsComment extends JsonParserBase {
	
	public enum Type {
		Text,
		Image
	}
	
	public int id;
	
	public Type type;
	
	public String content;
	
	public int imageWidth;
	public int imageHeight;
	
	public long publishTime;
	
	public ItemMomentsUser user;
	
	public boolean isRecomment;
	/**
	 * Filled only on top-level comments; on replies it stays null.
	 */
	public List<ItemMomentsComment> recomments;
	
	public static List<ItemMomentsComment> parseList(JSONObject jObject) throws JSONException {
		// Uses org.json getJSONArray directly, so a response without "comments" throws a
		// JSONException.
		JSONArray list = jObject.getJSONArray("comments");
		
		List<ItemMomentsComment> datas = new ArrayList<ItemMomentsComment>();
		for (int i = 0; i < list.length(); i++) {
			ItemMomentsComment item = parseItem(list.getJSONObject(i), false);
			item.isRecomment = false;
			datas.add(item);
		}
		
		return datas;
	}
	
	private static ItemMomentsComment parseItem(JSONObject jObject, boolean isRecomment) throws JSONException {
		if (jObject == null) {
			// A null object is swapped for an empty JSONObject, so every lookup below runs against
			// an empty object instead of null.
			jObject = new JSONObject();
		}
		
		ItemMomentsComment item = new ItemMomentsComment();
		item.id = getInt(jObject, "id");
		item.content = getString(jObject, "content");
		item.publishTime = getLong(jObject, "publishTime") * 1000;
		// Only the exact value "image" gives Type.Image; any other or missing contentType gives
		// Text.
		item.type = "image".equals(getString(jObject, "contentType")) ? Type.Image : Type.Text;
		item.user = ItemMomentsUser.parseItem(getJSONObject(jObject, "user"));
		item.imageWidth = getInt(jObject, "width");
		item.imageHeight = getInt(jObject, "height");
		
		// Replies are parsed with isRecomment true, so nesting stops after one level and any
		// deeper replies in the JSON are ignored.
		if (!isRecomment) {
			item.recomments = parserRecommentList(getJSONArray(jObject, "reCommentList"));
		}
		
		return item;
	}
	
	private static List<ItemMomentsComment> parserRecommentList(JSONArray list) throws JSONException {
		List<ItemMomentsComment> datas = new ArrayList<ItemMomentsComment>();
		for (int i = 0; i < list.length(); i++) {
			ItemMomentsComment item = parseItem(list.getJSONObject(i), true);
			item.isRecomment = true;
			datas.add(item);
		}
		return datas;
	}
	
}
