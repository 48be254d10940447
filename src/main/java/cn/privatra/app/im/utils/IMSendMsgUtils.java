/*
 * Static entry point that parses a decimal member id string into a long and forwards the order
 * message to IMUtils; a non-numeric id throws NumberFormatException.
 */
package cn.privatra.app.im.utils;

import android.util.Log;

/**
 * Description: 本地IM系统发送消息
 */

public class IMSendMsgUtils {

    public static void sendOrderMessage(String clubMemberId, String content){
        Log.e("IMSendMsgUtils", "sendOrderMessage: id:"+clubMemberId+" message:"+content);
        IMUtils.getInstance().sendOrderMessage(Long.parseLong(clubMemberId),content);
    }


}
