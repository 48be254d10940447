/*
 * Supplies the ordered label rows for a member or potential-customer detail header, and normalizes
 * label text for display. Each builder pairs a localized string array with an InfoItemType array
 * in the same order, so position i of one names position i of the other. The focus row's text
 * depends on the caller's role: directors get the total-focus string and every other role the
 * personal-focus string. The label helper returns a placeholder for missing labels and rewrites
 * mixed separators to the full-width comma.
 */
package cn.privatra.app.crm.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;

import java.util.ArrayList;
import java.util.List;

public class ItemMemberDetailNormalInfo{

    public String name;

    /**
     * Tells the view which value to bind for the row, independently of the display name.
     */
    public InfoItemType type;

    /**
     * Gender is used only by the potential-customer header. DueToDate, TimesCard and Birthday
     * appear only in the member header.
     */
    public enum InfoItemType{
        AddDate,
        Focus,
        Label,
        BindStatus,
        DueToDate,
        TimesCard,
        Birthday,
        CustomerSource,

        Remark,

        Gender,
        ;
    }


    /**
     * Returns nine rows in a fixed order, building a fresh list on every call.
     */
    public static List<ItemMemberDetailNormalInfo> getMemberHeaderItems(
            ItemUser.RoleType currentRoleType,
            Activity activity){
        List<ItemMemberDetailNormalInfo> memberDetailNormalInfos = new ArrayList<>();

        // Keep this array and infoItemTypes the same length and order. The loop walks
        // names.length, so an extra name throws ArrayIndexOutOfBoundsException and a misplaced one
        // pairs a label with the wrong type.
        String[] names = new String[]{
                activity.getString(R.string.txt_member_detail_item_add_time),
                activity.getString(currentRoleType == ItemUser.RoleType.Director ? R.string.txt_member_detail_item_total_focus : R.string.txt_member_detail_item_personal_focus),
                activity.getString(R.string.txt_member_detail_item_label),
                activity.getString(R.string.txt_member_detail_item_bind),
                activity.getString(R.string.txt_member_detail_item_expire),
                activity.getString(R.string.txt_member_detail_item_times_card),
                activity.getString(R.string.txt_member_detail_item_birthday),
                activity.getString(R.string.txt_member_detail_item_customer_source),
                activity.getString(R.string.txt_member_detail_item_remark),
        };

        ItemMemberDetailNormalInfo.InfoItemType[] infoItemTypes = new ItemMemberDetailNormalInfo.InfoItemType[]{
                ItemMemberDetailNormalInfo.InfoItemType.AddDate,
                ItemMemberDetailNormalInfo.InfoItemType.Focus,
                ItemMemberDetailNormalInfo.InfoItemType.Label,
                ItemMemberDetailNormalInfo.InfoItemType.BindStatus,
                ItemMemberDetailNormalInfo.InfoItemType.DueToDate,
                ItemMemberDetailNormalInfo.InfoItemType.TimesCard,
                ItemMemberDetailNormalInfo.InfoItemType.Birthday,
                ItemMemberDetailNormalInfo.InfoItemType.CustomerSource,
                ItemMemberDetailNormalInfo.InfoItemType.Remark,
        };

        for(int i = 0; i < names.length; i ++){
            ItemMemberDetailNormalInfo memberDetailNormalInfo = new ItemMemberDetailNormalInfo();
            memberDetailNormalInfo.name = names[i];
            memberDetailNormalInfo.type = infoItemTypes[i];
            memberDetailNormalInfos.add(memberDetailNormalInfo);
        }
        return memberDetailNormalInfos;
    }

    /**
     * Returns seven rows. Compared with the member header, gender comes second and customer source
     * moves ahead of label.
     */
    public static List<ItemMemberDetailNormalInfo> getPotentialCustomerHeaderItems(
            ItemUser.RoleType currentRoleType,
            Activity activity){
        List<ItemMemberDetailNormalInfo> memberDetailNormalInfos = new ArrayList<>();

        String[] names = new String[]{
                activity.getString(R.string.txt_member_detail_item_add_time),
                activity.getString(R.string.txt_member_detail_item_gender),
                activity.getString(currentRoleType == ItemUser.RoleType.Director ? R.string.txt_member_detail_item_total_focus : R.string.txt_member_detail_item_personal_focus),
                activity.getString(R.string.txt_member_detail_item_customer_source),
                activity.getString(R.string.txt_member_detail_item_label),
                activity.getString(R.string.txt_member_detail_item_bind),
                activity.getString(R.string.txt_member_detail_item_remark),
        };

        // Must stay index-aligned with the names array above, exactly as in getMemberHeaderItems.
        ItemMemberDetailNormalInfo.InfoItemType[] infoItemTypes = new ItemMemberDetailNormalInfo.InfoItemType[]{
                ItemMemberDetailNormalInfo.InfoItemType.AddDate,
                ItemMemberDetailNormalInfo.InfoItemType.Gender,
                ItemMemberDetailNormalInfo.InfoItemType.Focus,
                ItemMemberDetailNormalInfo.InfoItemType.CustomerSource,
                ItemMemberDetailNormalInfo.InfoItemType.Label,
                ItemMemberDetailNormalInfo.InfoItemType.BindStatus,
                ItemMemberDetailNormalInfo.InfoItemType.Remark,
        };

        for(int i = 0; i < names.length; i ++){
            ItemMemberDetailNormalInfo memberDetailNormalInfo = new ItemMemberDetailNormalInfo();
            memberDetailNormalInfo.name = names[i];
            memberDetailNormalInfo.type = infoItemTypes[i];
            memberDetailNormalInfos.add(memberDetailNormalInfo);
        }
        return memberDetailNormalInfos;
    }

    /**
     * 未设置标签的情况需要将字段处理下。所有以逗号为间隔的都换成中文的逗号
     */
    public static String parserLabelWithCommaSymbol(
            String labels,
            Context context){
        // Splits on either comma and rejoins the non-empty pieces with the full-width comma, so
        // "a,b，c" yields "a，b，c" and "a,,b" yields "a，b". Empty or null input returns the no-label
        // string, and text with no comma is returned unchanged.
        StringBuilder stringBuilder = new StringBuilder();
        if(!TextUtils.isEmpty(labels) && (labels.contains("，") || labels.contains(","))){
            stringBuilder.setLength(0);

            // The character class matches one separator at a time. String.split drops trailing
            // empty pieces, so "a,b," gives only "a" and "b".
            String splitString = "[，,]";
            String[] labelStrings = labels.split(splitString);
            for(int i = 0; i < labelStrings.length; i ++){
                String subLabel = labelStrings[i];
                if(!TextUtils.isEmpty(subLabel)){
                    stringBuilder.append(subLabel);
                    // The separator follows every non-empty piece except the one at the last
                    // index, and an empty leading piece is simply skipped, so ",a" yields "a".
                    if(i != labelStrings.length - 1){
                        stringBuilder.append("，");
                    }
                }
            }
            return stringBuilder.toString();
        }else if(TextUtils.isEmpty(labels)){
            return context.getString(R.string.txt_member_detail_no_label);
        }
        return labels;
    }
}
