/*
 * Parses the "list" array of a server response into group SMS send records, each holding the
 * message text, the number of recipients and the send time.
 */
package cn.privatra.app.crm.model;

import cn.privatra.app.common.model.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSendGroupSmsToMemberRecord extends JsonParserBase {

    public String smsRecordContent;
    public int smsSendToPersonCount;
    public long smsRecordSendDate;

    public static List<ItemSendGroupSmsToMemberRecord> parseList(JSONObject jo) throws JSONException {

        JSONArray ja = getJSONArray(jo, "list");

        List<ItemSendGroupSmsToMemberRecord> list = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject objSmsRecord = ja.getJSONObject(i);

            ItemSendGroupSmsToMemberRecord bean = new ItemSendGroupSmsToMemberRecord();
            bean.smsRecordContent = getString(objSmsRecord, "message");
            bean.smsSendToPersonCount = getInt(objSmsRecord, "count");
            // insertTime is treated as seconds and scaled to milliseconds; the 1000L literal makes
            // the product a long, so 60 becomes 60000.
            bean.smsRecordSendDate = getInt(objSmsRecord, "insertTime") * 1000L;
            list.add(bean);
        }

        return list;
    }
}
