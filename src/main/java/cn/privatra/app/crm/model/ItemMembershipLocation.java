/*
 * Builds the list of staff locations shown on a map. parseMine makes the entry for the signed-in
 * user from the last stored location, and that entry must be passed into parseList. parseList puts
 * it first, parses the server's "list" array, folds the server entry with the same userId into it,
 * and sorts the rest. Sorting is by Status value: Mine, then Online, then Offline with the newest
 * update first. Only parseMine sets Mine, so the user's own entry stays at the head.
 */
package cn.privatra.app.crm.model;

import android.content.Context;
import android.text.TextUtils;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMembershipLocation extends JsonParserBase {
    public int userId;
    public String avatar;
    public String name;
    public String phone;
    public LatLng location;
    public Status status;
    public long updateTime;

    public static ItemMembershipLocation parseMine(Context context, ItemUser user) {
        ItemMembershipLocation mine = new ItemMembershipLocation();
        mine.userId = user.id;
        mine.name = context.getString(R.string.txt_membership_location_mine);
        mine.avatar = user.avatar;
        mine.status = Status.Mine;
        // 我的：直接取上一次更新位置
        mine.location = SPUtils.getInstance().getLastLocation();
        return mine;
    }

    /**
     * Parses one server entry. The status is Online only when "online" is 1; any other value gives
     * Offline. location stays null when "gps" is empty or does not split into exactly two parts. A
     * part that is not a number makes Double.parseDouble throw NumberFormatException.
     */
    public static ItemMembershipLocation parseItem(JSONObject json) throws JSONException {
        ItemMembershipLocation item = new ItemMembershipLocation();
        item.userId = getInt(json, "userId");
        item.name = getString(json, "realname");
        item.avatar = getString(json, "avatar");
        item.status = getInt(json, "online") == 1 ? Status.Online : Status.Offline;
        // "gpsLogTime" is in seconds, and multiplying by 1000 gives milliseconds; for example 1700
        // becomes 1,700,000.
        item.updateTime = 1000 * getLong(json, "gpsLogTime");
        item.phone = getString(json, "phone");
        String locationStr = getString(json, "gps");
        if (!TextUtils.isEmpty(locationStr)) {
            String[] split = locationStr.split(",");
            if (split.length == 2) {
                // LatLng takes latitude first, so part 1 is the latitude and part 0 the longitude;
                // for example "120.1,30.2" gives latitude 30.2 and longitude 120.1.
                item.location = new LatLng(Double.parseDouble(split[1]), Double.parseDouble(split[0]));
            }
        }
        return item;
    }

    public static List<ItemMembershipLocation> parseList(JSONObject json, ItemMembershipLocation mine) throws JSONException {
        List<ItemMembershipLocation> items = new ArrayList<>();
        JSONArray array = getJSONArray(json, "list");
        items.add(mine);
        for (int i = 0; i < array.length(); i++) {
            ItemMembershipLocation item = parseItem(array.getJSONObject(i));
            // The server's entry for the signed-in user is never added to the list; its location
            // is used only when no stored location existed.
            if (item.userId == mine.userId) {
                // 自己的位置优先取 SP 存储的最后一次位置
                if (mine.location == null) {
                    mine.location = item.location;
                }
            } else {
                items.add(item);
            }
        }
        sortItems(items);

        return items;
    }

    /**
     * Status values sort in ascending order. Ties return 0, and Collections.sort is stable, so
     * Online entries keep their server order.
     */
    private static void sortItems(List<ItemMembershipLocation> items) {
        Collections.sort(items, new Comparator<ItemMembershipLocation>() {
            @Override
            public int compare(ItemMembershipLocation left, ItemMembershipLocation right) {
                // 1、状态
                if (left.status.value == right.status.value) {
                    // 2、更新时间
                    if (left.status == Status.Offline) {
                        // Only Offline ties are ordered by time, newest first: with left 5000 and
                        // right 9000 the result is 1, so the 9000 entry comes first.
                        if (left.updateTime == right.updateTime) {
                            return 0;
                        }
                        return left.updateTime < right.updateTime ? 1 : -1;
                    }
                    return 0;
                } else {
                    // The values differ in this branch, so the >= acts as a plain ascending
                    // compare.
                    return left.status.value >= right.status.value ? 1 : -1;
                }
            }
        });
    }

    /**
     * value sets the sort rank: the lower value is listed first.
     */
    public enum Status {
        Mine(0),
        Online(1),
        Offline(2);

        Status(int value) {
            this.value = value;
        }

        public int value;
    }
}
