/*
 * Parses a club's branch list and orders it by distance from the location saved in SPUtils. Each
 * branch with usable coordinates gets a distance and, within 50 km, a display string. The nearest
 * branch is flagged, and the list is then sorted so branches with a distance come first, nearest
 * to farthest.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.common.model.ItemLocation;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.location.LocationUtils;

import com.baidu.mapapi.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubBranch extends JsonParserBase {
	
	public String logo, name, authCode, address, distanceStr;
	public int clubId;
	public double lng, lat, distance;
	public boolean isIn, isNearest, isMyFirst;     //是否当前已进馆
	
	public static List<ItemClubBranch> parseList(JSONArray jArray) throws JSONException {
		List<ItemClubBranch> list = new ArrayList<>();
		
		// Stays null when either saved coordinate is 0 or reading the location throws; then no
		// branch gets a distance.
		LatLng location = null;
		try {
			ItemLocation itemLocation = SPUtils.getInstance().getLocation();
			if (itemLocation.latitude != 0 && itemLocation.longitude != 0) {
				location = new LatLng(itemLocation.latitude, itemLocation.longitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// minDistance of 0 means no distance seen yet, and nearetIndex of -1 means no branch had a
		// distance.
		double minDistance = 0;
		int nearetIndex = -1;
		
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject job = jArray.getJSONObject(i);
			ItemClubBranch item = new ItemClubBranch();
			item.logo = getString(job, "logo");
			item.name = getString(job, "name");
			item.authCode = getString(job, "authCode");
			item.clubId = getInt(job, "clubId");
			item.isIn = getInt(job, "in")==1;
			item.address = getString(job, "clubAddress");
			item.isMyFirst = getInt(job, "applyClubStatus")==1;
			
			//经纬度
			JSONArray gpsArray = getJSONArray(job, "gps");
			if (gpsArray.length() >= 2) {
				item.lng = gpsArray.getDouble(0);
				item.lat = gpsArray.getDouble(1);
				
				//计算距离
				if (location != null && item.lat * item.lng != 0) {
					// Reached only when a location exists and neither branch coordinate is 0,
					// since their product would then be 0; otherwise distance stays 0.
					item.distance = LocationUtils.getDistance(location, new LatLng(item.lat, item.lng));
					//太远的不显示
					if (item.distance <= 50000) {
						// Above 1000 m the value is shown in km with at most one decimal, e.g.
						// 1234.0 becomes 1.2km; otherwise it is shown in whole meters, e.g. 850.7
						// becomes 850m. A branch beyond 50000 m keeps its distance but gets no
						// distanceStr.
						item.distanceStr = item.distance > 1000 ? new DecimalFormat("#.#").format(item.distance/1000)+"km" : (int)item.distance+"m";
					}
				}
			}
			
			if (item.distance > 0) {
				if (minDistance == 0 || item.distance < minDistance) {
					minDistance = item.distance;
					nearetIndex = i;
				}
			}
			
			list.add(item);
		}
		
		//找出最近的
		if (nearetIndex != -1) {
			// The flag is set on the item object before sorting, so it stays with that branch
			// after the list is reordered.
			list.get(nearetIndex).isNearest = true;
		}
		
		//排序, 座标非0的放上面, 按照距离由近到远, (没有座标的只能放在下面)
		Comparator<ItemClubBranch> comparator = new Comparator<ItemClubBranch>() {
			@Override
			public int compare(ItemClubBranch a, ItemClubBranch b) {
				// Distance 0 marks a branch with no computed distance, so those branches sort
				// after all others; within each group, order is by ascending distance.
				if (a.distance > 0 && b.distance == 0) return -1;
				if (b.distance > 0 && a.distance == 0) return 1;
				if (a.distance > b.distance) return 1;
				if (a.distance < b.distance) return -1;
				return 0;
			}
		};
		Collections.sort(list, comparator);
		
		return list;
	}
}
