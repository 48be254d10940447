/*
 * Builds member-card recommendation items from the array under the response's "list" key, one item
 * per element in server order. Each element's colorIndex picks both an accent color and a
 * background drawable from one seven-case table, so the two always come from the same case. The
 * other fields are copied from JSON keys with different names: metaName, metaInfo, metaValue and
 * detailUrl.
 */
package cn.privatra.app.club.model;

import android.graphics.Color;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMemberCardRecommend extends JsonParserBase {
    /**
     * Drawable resource id picked by colorIndex; stays 0 when colorIndex is outside 0 to 6.
     */
    public int bgRes;
    /**
     * Color int from Color.parseColor for the matching case; stays 0 when no case matches.
     */
    public int color;
    public int colorIndex;
    public String des;
    //推荐详情地址
    public String url;
    public String name;
    public double price;

    /**
     * Throws JSONException when an element of the array is not an object, so one bad entry fails
     * the whole list rather than being skipped.
     */
    public static List<ItemMemberCardRecommend> parseList(JSONObject object) throws JSONException {
        List<ItemMemberCardRecommend> list = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(object, "list");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ItemMemberCardRecommend item = new ItemMemberCardRecommend();
            item.colorIndex = getInt(jsonObject, "colorIndex");
            // There is no default branch, so for an index such as 7 or -1 the item is still added,
            // with color and bgRes left at 0.
            switch (item.colorIndex) {
                case 0:
                    item.color = Color.parseColor("#e1695f");
                    item.bgRes = R.drawable.bg_member_card_recommend_item0;
                    break;
                case 1:
                    item.color = Color.parseColor("#d3b34f");
                    item.bgRes = R.drawable.bg_member_card_recommend_item1;
                    break;
                case 2:
                    item.color = Color.parseColor("#87b15b");
                    item.bgRes = R.drawable.bg_member_card_recommend_item2;
                    break;
                case 3:
                    item.color = Color.parseColor("#7d7493");
                    item.bgRes = R.drawable.bg_member_card_recommend_item3;
                    break;
                case 4:
                    item.color = Color.parseColor("#5f89ca");
                    item.bgRes = R.drawable.bg_member_card_recommend_item4;
                    break;
                case 5:
                    item.color = Color.parseColor("#5eabb8");
                    item.bgRes = R.drawable.bg_member_card_recommend_item5;
                    break;
                case 6:
                    item.color = Color.parseColor("#8e8d92");
                    item.bgRes = R.drawable.bg_member_card_recommend_item6;
                    break;
            }
            item.name = getString(jsonObject, "metaName");
            item.des = getString(jsonObject, "metaInfo");
            // metaValue is read as a double, so the price keeps any fractional amount sent by the
            // server.
            item.price = getDouble(jsonObject, "metaValue");
            item.url = getString(jsonObject, "detailUrl");
            list.add(item);
        }
        return list;
    }
}
