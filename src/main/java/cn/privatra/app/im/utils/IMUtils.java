/*
 * Wraps the IM service singleton for the app. initIM sets the device id and the file cache
 * directory, and register configures the service for a user and starts it. logout stops the
 * service and clears notifications, and sendMessage stores an outgoing text locally before sending
 * it. register must run before sending, because it sets mCurrentUserId, which becomes each
 * message's sender. It also hands the same user id to the peer message handler, the sync key
 * handler, the database and the notifier.
 */
package cn.privatra.app.im.utils;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.privatra.app.App;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.db.PeerMessageHandler;
import cn.privatra.app.im.tools.FileCache;
import cn.privatra.app.im.tools.SyncKeyHandler;

import com.beetle.im.IMMessage;
import com.beetle.im.IMService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 采用单例模式，封装IM系统，把IM相关逻辑放进来
 */

public class IMUtils {

    private static final String  TAG = "IMUtils";

    private static IMUtils mInstance;

    private long mCurrentUserId;

    private IMUtils() {

    }

    public static IMUtils getInstance(){
        if(mInstance == null){
            mInstance = new IMUtils();
        }
        return mInstance;
    }

    /**
     * 获得IM的实例，同时进行一些服务级的配置
     * @param application App
     */
    public IMService initIM(Application application){
        IMService imService = IMService.getInstance();
        // The Android ID from secure settings serves as the device id.
        imService.setDeviceID(Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
        FileCache.getInstance().setDir(application.getDir("cache", Context.MODE_PRIVATE));
        return imService;
    }

    /**
     * IM登陆注册操作，在登陆时
     * @param imToken IM的accessToken
     * @param imHost IM的服务地址
     * @param imPort IM的服务端口
     * @param userId 当前登陆用户的ID
     */
    public void register(String imToken, String imHost, int imPort, long userId) {
        Log.e(TAG, "register imHost: "+imHost);
        Log.e(TAG, "register imPort: "+imPort);
        Log.e(TAG, "register userId: "+userId);
        IMService service = IMService.getInstance();
        // Stops any running connection first, so the new host and token take effect when start
        // runs at the end.
        service.stop();
        // An empty host leaves the service's current host and port unchanged.
        if (!TextUtils.isEmpty(imHost)) {
            service.setHost(imHost, imPort);
        }
        service.setToken(imToken);
        this.mCurrentUserId = userId;
        service.registerConnectivityChangeReceiver(App.getInstance());
        service.setPeerMessageHandler(PeerMessageHandler.getInstance());
        // The sync key handler is obtained for this user and for the dev-server flag from SPUtils.
        SyncKeyHandler keyHandler = SyncKeyHandler.getInstance(mCurrentUserId, SPUtils.getInstance().getIsDevServer());
        service.setSyncKeyHandler(keyHandler);
        PeerMessageHandler.getInstance().setUID(mCurrentUserId);
        IMDBUtils.getInstance().init(mCurrentUserId);
        IMNotifier.getInstant().init(mCurrentUserId);

        // Started only after every handler and user-scoped component has the new user id.
        service.start();
    }

    /**
     * IM注册注销
     */
    public void logout(){
        IMService service = IMService.getInstance();
        service.setToken("");
        service.stop();
        // 取消任何的通知
        IMNotifier.getInstant().cancelNotification();
    }

    /**
     * 发送IM的消息
     * @param receiver 接受者ID
     * @param content 消息内容
     * @param type 重定向类型
     * @param data 重定向内容Object
     */
    public void sendMessage(long receiver,String content,@NonNull String type,@NonNull JSONObject data){
        IMessage.Text text = IMessage.newText(content);
        text.setRedirectType(type,data);

        IMessage imsg = new IMessage();
        imsg.sender = mCurrentUserId;
        imsg.receiver = receiver;
        // Seconds since the epoch, cast to int.
        imsg.timestamp = (int)(System.currentTimeMillis()/1000);
        imsg.setContent(text);
        imsg.isSent = true;

        // The message is written to the local database before it is sent.
        IMDBUtils.getInstance().insertMessage(imsg);

        IMMessage msg = new IMMessage();
        msg.timestamp = imsg.timestamp;
        msg.sender = mCurrentUserId;
        msg.receiver = receiver;
        msg.content = text.getRaw();
        // Both the stored row and the network message take content from the same text object, so
        // they carry the same UUID.
        msg.uuid = text.getUUID();

        IMService imService = IMService.getInstance();
        imService.sendPeerMessage(msg);
    }

    /**
     * 发送私教订单类消息
     * @param coachId 私教ID clubmemberId
     * @param content 消息内容
     */
    public void sendOrderMessage(long coachId,String content){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clubId", SPUtils.getInstance().getCurrentClubId());
            // The club id goes into the redirect data under type coachOrder. If building the JSON
            // throws, the error is printed and nothing is sent.
            sendMessage(coachId,content,"coachOrder",jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
