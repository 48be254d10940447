/*
 * Describes one tab or filter label on the sales record screen, in two forms that share this
 * class: labels parsed from a server response carry an id and a name, while tabs built from a
 * TabType carry only that type. parserSalesRecordTabData turns a JSON "list" array into labels,
 * and parserFilterLabelTypeItems picks which staff-list tabs to show from the user's role and the
 * card type, in display order.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSalesRecordTabType extends JsonParserBase {
    //保存并显示过滤标签名字
    public int salesRecordFilterLabelId;
    public String salesRecordFilterLabelName;
    /**
     * Set only by the one-argument constructor; labels parsed from JSON leave it null.
     */
    public TabType tabType;

    public enum TabType {
        CoachList(R.string.txt_sales_record_all_coach),
        MemberShipList(R.string.txt_sales_record_all_membership),
        ReceptionistList(R.string.txt_sales_record_all_receptionist);
        /**
         * A string resource id from R.string, not the text itself, so callers must resolve it
         * through a Context.
         */
        public int subTagTypeName;

        TabType(int subTagTypeName) {
            this.subTagTypeName = subTagTypeName;
        }
    }

    public ItemSalesRecordTabType(TabType tabType) {
        this.tabType = tabType;
    }

    public ItemSalesRecordTabType() {
    }

    public static List<ItemSalesRecordTabType> parserSalesRecordTabData(JSONObject jo) throws JSONException {
        JSONArray ja = getJSONArray(jo, "list");

        List<ItemSalesRecordTabType> data = new ArrayList<>();
        // Each element must be a JSON object, since getJSONObject throws JSONException otherwise;
        // an empty array gives an empty list.
        for (int i = 0; i < ja.length(); i++) {
            JSONObject salesRecordTabLabel = ja.getJSONObject(i);
            ItemSalesRecordTabType item = new ItemSalesRecordTabType();
            item.salesRecordFilterLabelName = getString(salesRecordTabLabel, "name");
            item.salesRecordFilterLabelId = getInt(salesRecordTabLabel, "id");
            data.add(item);
        }
        return data;
    }

    /**
     * 根据用户类型和卡类型获取该tab下可查看方式
     *
     * @param roleType 用户类型
     * @param cardType 卡类型
     */
    public static List<ItemSalesRecordTabType> parserFilterLabelTypeItems(ItemUser.RoleType roleType, ItemSalesRecord.CardType cardType) {
        List<ItemSalesRecordTabType> typeItems = new ArrayList<>();
        // There is no default branch, so a role not listed below, or a card type its branch does
        // not match, yields an empty list. The order of adds is the display order; for example,
        // Director with TimesCard gives [MemberShipList, CoachList].
        switch (roleType) {
            //总监：时间卡-》会籍可见、私教卡-》私教可见、次卡-》会籍、私教可见、储值卡-》前台、会籍可见
            case Director:
                if (cardType == ItemSalesRecord.CardType.TimeCard) {
                    typeItems.add(new ItemSalesRecordTabType(TabType.MemberShipList));
                } else if (cardType == ItemSalesRecord.CardType.CoachCard) {
                    typeItems.add(new ItemSalesRecordTabType(TabType.CoachList));
                } else if (cardType == ItemSalesRecord.CardType.TimesCard) {
                    typeItems.add(new ItemSalesRecordTabType(TabType.MemberShipList));
                    typeItems.add(new ItemSalesRecordTabType(TabType.CoachList));
                } else if (cardType == ItemSalesRecord.CardType.PrepaidCard) {
                    typeItems.add(new ItemSalesRecordTabType(TabType.ReceptionistList));
                    typeItems.add(new ItemSalesRecordTabType(TabType.MemberShipList));
                }
                break;
            // TimesCard maps to CoachList and PrepaidCard to ReceptionistList; TimeCard and
            // CoachCard add nothing.
            case Membership:
                if (cardType == ItemSalesRecord.CardType.TimesCard) {
                    typeItems.add(new ItemSalesRecordTabType(TabType.CoachList));
                } else if (cardType == ItemSalesRecord.CardType.PrepaidCard) {
                    typeItems.add(new ItemSalesRecordTabType(TabType.ReceptionistList));
                }
                break;
            case Coach:
                if (cardType == ItemSalesRecord.CardType.TimesCard) {
                    typeItems.add(new ItemSalesRecordTabType(TabType.MemberShipList));
                }
                break;
            // cardType is not read here, so receptionists get MemberShipList for any card type,
            // null included.
            case Receptionist:
                typeItems.add(new ItemSalesRecordTabType(TabType.MemberShipList));
                break;
        }
        return typeItems;
    }
}
