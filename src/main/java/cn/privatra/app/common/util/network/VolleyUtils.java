/*
 * Builds and queues form-encoded POST string requests with Volley. When the caller passes no map,
 * it fills in a shared set of device, client and session parameters. Responses are logged, passed
 * to the caller's listener and then to ResponseHandler.handleResponse; errors reach only the
 * listener. A static ImageCacheUtil is also kept here for shared use.
 */
package cn.privatra.app.common.util.network;

import android.os.Build;
import android.util.Log;

import cn.privatra.app.App;
import cn.privatra.app.ResponseHandler;
import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.VersionUtils;
import cn.privatra.app.common.util.network.volleyimagecache.ImageCacheUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley 工具类
 */
public class VolleyUtils {
    private final static String TAG = "VolleyRequest";

    public static ImageCacheUtil bitmapCache = new ImageCacheUtil();

    public static void post(RequestQueue queue, String url, HashMap<String, String> params, final OnResponseListener listener) {
        // Same request with no tag.
        post(queue, url, params, listener, null);
    }


    public static void post(RequestQueue queue, final String url,
                            HashMap<String, String> params,
                            final OnResponseListener listener,
                            String tag) {
        // Final so the anonymous listener and request classes can capture it.
        final HashMap<String, String> finalParams;

        // A caller-supplied map is used as is and is not merged with the base params, so callers
        // build on getBaseHttpParams themselves.
        if (params == null) {
            finalParams = getBaseHttpParams(); //默认只传递基础参数
        } else {
            finalParams = params;
        }

        StringRequest req = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        Log.i(TAG, "url:" + url);
                        // 会话令牌不写入日志
                        HashMap<String, String> loggedParams = new HashMap<String, String>(finalParams);
                        loggedParams.remove("sess");
                        Log.i(TAG, "params:" + loggedParams);
                        logLongInfo("data:" + json);
                        // The caller's listener runs before ResponseHandler and gets the raw body
                        // whatever status it carries.
                        if (listener != null) {
                            listener.onSuccess(json);
                        }

                        //自定义异常处理器
                        ResponseHandler.handleResponse(json);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        // ResponseHandler is not called on errors.
                        if (listener != null) {
                            listener.onError(volleyError);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return finalParams != null ? finalParams : VolleyUtils.getBaseHttpParams();
            }

        };

        // A tag lets the request be cancelled as a group through RequestQueue.cancelAll(tag).
        if (tag != null) {
            req.setTag(tag);
        }
        // 15000 ms timeout and one retry with multiplier 1, so there are at most two attempts with
        // the same timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        queue.add(req);
    }

    public static HashMap<String, String> getBaseHttpParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Read on every call, so the session and language reflect the current saved values; sess
        // is empty when none is saved.
        params.put("sys_v", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sys_p", "a");
        params.put("sys_m", android.os.Build.MODEL);
        params.put("sys_c", "1111");
        params.put("cli_v", String.valueOf(VersionUtils.getVersionCode(App.getInstance())));
        params.put("sess", SPUtils.getInstance().getString("user_sess", ""));
        params.put("language", LanguageUtils.getInstance().getPostLanguage());

        return params;
    }

    /**
     * 以四千长度循环打印长Log
     */
    private static void logLongInfo(String str) {
        // Splits into 4000-character chunks to stay under Logcat's per-entry limit. A
        // 9000-character string logs 4000, 4000, then 1000 through recursion.
        if (str.length() > 4000) {
            Log.i(TAG, str.substring(0, 4000));
            logLongInfo(str.substring(4000));
        } else {
            Log.i(TAG, str);
        }
    }

    public interface OnResponseListener {
        void onSuccess(String json);

        void onError(VolleyError volleyError);
    }

}
