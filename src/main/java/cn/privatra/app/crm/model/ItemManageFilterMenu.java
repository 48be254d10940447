/*
 * Builds filter menu entries from ManageOrderType values, pairing each resolved label with its
 * order-type value in input order.
 */
package cn.privatra.app.crm.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ItemManageFilterMenu {

    public int contentRes;
    public String content;
    public Object data;

    /**
     * Resolves the label text once here, so it uses the Context's locale at creation time.
     */
    private ItemManageFilterMenu(Context context, int contentRes, Object data) {
        this.contentRes = contentRes;
        this.content = context.getString(contentRes);
        this.data = data;
    }

    /**
     * Returns an empty list for an empty types array.
     */
    public static List<ItemManageFilterMenu> parseList(Context context, ManageOrderType[] types) {
        List<ItemManageFilterMenu> list = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            ManageOrderType orderType = types[i];
            list.add(new ItemManageFilterMenu(context, orderType.nameRes, orderType.orderType));
        }
        return list;
    }

}
