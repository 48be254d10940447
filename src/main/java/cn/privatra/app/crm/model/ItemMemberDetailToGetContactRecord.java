/*
 * Checks whether the newest call-log entry is an outgoing call to a given number made at or after
 * a given time, and reports its duration. Only the single most recent row is read, so a matching
 * call followed by any later call is not detected. Reading the call log needs the READ_CALL_LOG
 * permission, and the lint warning for it is suppressed. An unreadable log or a thrown exception
 * ends in a toast and a result whose userHasCall is false.
 */
package cn.privatra.app.crm.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ToastUtils;

public class ItemMemberDetailToGetContactRecord {

    /**
     * 用户是否有打过电话
     */
    public boolean userHasCall;

    /**
     * 用户打电话的时长
     */
    public String callDuration;

    @SuppressLint("MissingPermission")
    public static ItemMemberDetailToGetContactRecord getContactRecord(
            Context context,
            String phoneNumber,
            long callStartTime){
        // callStartTime must be in epoch milliseconds, because it is compared with
        // CallLog.Calls.DATE, which uses that unit.
        ItemMemberDetailToGetContactRecord itemMemberDetailToGetContactRecord = new ItemMemberDetailToGetContactRecord();
        itemMemberDetailToGetContactRecord.userHasCall = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    null,
                    null,
                    null,
                    CallLog.Calls._ID + " DESC limit 1"//取出最新的一条通话记录
            );
            // A null cursor and an empty log are both treated as unreadable and show the
            // no-permission toast.
            if (cursor == null || !cursor.moveToFirst()){
                ToastUtils.show(R.string.toast_membership_maintenance_member_list_read_call_no_permission);
                return itemMemberDetailToGetContactRecord;
            }else{
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                // 去除所有的空格，以便与传入的号码比较
                if (number != null){
                    number = number.replaceAll(" ", "");
                }
                long date = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)));
                // DURATION is in seconds, so the stored text is the call-time label, then this
                // number, then "s ", for example a label followed by "45s ".
                String duration = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
                //通话类型 1：呼入 ,2：呼出, 3：未接 5：被拒绝
                if (type == CallLog.Calls.OUTGOING_TYPE && number.equals(phoneNumber)
                        && date>= callStartTime
                ){
                    itemMemberDetailToGetContactRecord.userHasCall = true;
                    itemMemberDetailToGetContactRecord.callDuration = context.getString(R.string.txt_membership_maintenance_member_call_time) + duration + "s ";
                }else{
                    itemMemberDetailToGetContactRecord.userHasCall = false;
                }
            }
            return itemMemberDetailToGetContactRecord;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(R.string.toast_membership_maintenance_member_list_read_call_no_permission);
        } finally {
            // Closing in finally releases the cursor on every path, including the early return and
            // the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemMemberDetailToGetContactRecord;
    }
}
