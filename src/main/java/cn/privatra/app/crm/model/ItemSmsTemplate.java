/*
 * Holds SMS templates parsed from server JSON and reads back the latest SMS sent to a phone number
 * from the device's sent-message store. The list parser can put a placeholder entry ahead of the
 * server's templates, and the single-object parser reads one template.
 * parseSmsMsgFromLocalDataBase queries the system SMS content provider and shows a toast for each
 * failure before returning null.
 */
package cn.privatra.app.crm.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.privatra.app.R;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信模板
 */
public class ItemSmsTemplate extends JsonParserBase {
    public int smsId;
    public String smsContent;

    public static List<ItemSmsTemplate> parseSmsData(JSONObject jo, boolean isNeedFirstSmsItem, Context context) throws JSONException {
        List<ItemSmsTemplate> smsList = new ArrayList<>();
        if (isNeedFirstSmsItem) {
            ItemSmsTemplate first = new ItemSmsTemplate();
            // -1 is the id given to the placeholder, which always sits at index 0 ahead of the
            // "templateList" entries.
            first.smsId = -1;
            first.smsContent = context.getString(R.string.txt_member_detail_use_empty_sms_template);
            smsList.add(first);
        }

        JSONArray smsArray = getJSONArray(jo, "templateList");
        for (int i = 0; i < smsArray.length(); i++) {
            JSONObject smsObj = smsArray.getJSONObject(i);

            ItemSmsTemplate sms = new ItemSmsTemplate();
            sms.smsId = getInt(smsObj, "id");
            sms.smsContent = getString(smsObj, "content");
            smsList.add(sms);
        }
        return smsList;
    }

    public static ItemSmsTemplate parseSmsData(JSONObject jo) throws JSONException {
        ItemSmsTemplate sms = new ItemSmsTemplate();
        sms.smsId = getInt(jo, "id");
        sms.smsContent = getString(jo, "content");

        return sms;
    }

    /**
     * Returns the body of the newest SMS sent to phone after sendTime, or null when phone is
     * empty, when no such message exists, or when the query throws, each case with its own toast.
     */
    public static String parseSmsMsgFromLocalDataBase(Context context, String phone, long sendTime) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(R.string.toast_member_detail_phone_number_is_empty);
            return null;
        }
        /**
         * 获取系统已发送短信内容
         */
        Uri uri_sendSms = Uri.parse("content://sms/sent");
        Cursor cursor_sendSms = null;
        try {

            // Removes "+86" so the LIKE pattern also matches addresses stored without it; for
            // example, "+86123" becomes "123".
            if (phone.startsWith("+86")) {
                phone = phone.replaceAll("\\+86", "");
            }

            // sendTime is compared directly with the provider's date column, so it must use that
            // column's unit, milliseconds. The phone is bound as an argument and wrapped in % for
            // a substring match.
            String selection = "address like ? and date>" + sendTime;
            String[] selectionArgs = new String[]{"%" + phone + "%"};
            cursor_sendSms = context.getContentResolver().query(uri_sendSms, null, selection, selectionArgs, "date DESC");

            // Rows are sorted by date in descending order, so the first row is the most recent
            // matching message.
            if (cursor_sendSms != null && cursor_sendSms.moveToFirst()) {
                return cursor_sendSms.getString(cursor_sendSms.getColumnIndex("body"));
            } else {
                ToastUtils.show(R.string.toast_member_detail_sms_un_send);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(R.string.toast_member_detail_sms_forbid_use);

            return null;
        } finally {
            if (cursor_sendSms != null) {
                cursor_sendSms.close();
            }
        }
    }
}
