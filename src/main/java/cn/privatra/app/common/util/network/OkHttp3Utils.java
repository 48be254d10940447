/*
 * Runs single file transfers over OkHttp using asynchronous calls. downloadFile streams a GET
 * response into a file in the given directory and reports through ProgressListener on OkHttp's
 * callback thread. uploadSingleFile posts one file plus string fields as a multipart form, then
 * passes the response text or the error to OnFileUploadCallback on the main thread. Each call
 * builds its own OkHttpClient, so transfers share no client. logLongInfo splits long response
 * bodies across several log lines.
 */
package cn.privatra.app.common.util.network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 单文件上传工具类
 */
public class OkHttp3Utils {
    private final static String TAG = "OkHttp3Request";

    /**
     * Its methods are called on OkHttp's worker thread, so UI updates need their own hand-off to
     * the main thread.
     */
    public interface ProgressListener {
        void onProgress(int current, long total);

        void onDone(File file);

        void onFail(Exception e);
    }

    /**
     * 文件下载方法
     */
    public static void downloadFile(String url, final File dir, final String fileName, final ProgressListener listener) {
        // A fresh client per download, with a DownloadInterceptor built around the same listener
        // added as a network interceptor.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new DownloadInterceptor(listener)).build();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The listener may be null; every report here is guarded.
                if (listener != null) {
                    listener.onFail(e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // A non-success status is reported as a failure before response.body() is read.
                if (!response.isSuccessful()) {
                    response.body().close();
                    if (listener != null) {
                        listener.onFail(new IOException("Unexpected code " + response.code()));
                    }
                    return;
                }
                InputStream is = response.body().byteStream();
                FileOutputStream fos = null;
                // An existing file with this name is overwritten, because FileOutputStream
                // truncates it on open.
                File file = new File(dir, fileName);
                try {
                    fos = new FileOutputStream(file);
                    // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    is.close();
                    fos.flush();
                    fos.close();
                    // onDone is reported only after the stream has been flushed and closed, so the
                    // file is complete when the listener receives it.
                    if (listener != null){
                        listener.onDone(file);
                    }
                } catch (Exception e) {
                    if (listener != null){
                        listener.onFail(e);
                    }
                } finally {
                    // Closing again here covers the exception path, where the streams may still be
                    // open.
                    try {
                        if (is != null){
                            is.close();
                        }
                        if (fos!=null){
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 单文件上传方法
     *
     * @param filePath 文件路径
     * @param params   键值对参数
     * @param url      请求URL
     * @param callBack 接口回调
     */
    public static void uploadSingleFile(String filePath, final Map<String, String> params,
                                        final String url, final OnFileUploadCallback callBack) {
        // params and callBack must be non-null: the loop iterates params.keySet(), and every
        // outcome calls callBack without a check.
        File file = new File(filePath);
        final Request request;
        // 设置文件 MediaType application/octet-stream
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // 构建 RequestBody，设置表单类型 MultipartBody.FORM
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                // 添加上传文件  fileName
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\""), fileBody);
        // 添加键值对参数
        for (String key : params.keySet()) {
            // Each entry becomes a plain form field after the file part, which is sent under the
            // field name file with the local file's name.
            requestBody.addFormDataPart(key, params.get(key));
        }
        request = new Request.Builder().url(url).post(requestBody.build()).build();
        // Results and failures are posted through this handler, so callBack always runs on the
        // main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // If reading the body throws, callBack.onFailure is posted to the main thread.
                    final String responseData = response.body().string();
                    // The url, params and body are logged on the main thread just before the
                    // callback runs.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "url:" + url);
                            Log.i(TAG, "params:" + params);
                            logLongInfo("data:" + responseData);
                            callBack.onResponse(responseData);
                        }
                    });
                } catch (final IOException e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * 回调接口
     */
    public interface OnFileUploadCallback {
        void onFailure(IOException e);

        void onResponse(String response);
    }

    /**
     * Logs at most 4000 characters per call and recurses on the rest; a 9000-character string is
     * logged as 4000, 4000 and 1000.
     */
    private static void logLongInfo(String data) {
        if (data.length() > 4000) {
            Log.i(TAG, data.substring(0, 4000));
            logLongInfo(data.substring(4000));
        } else {
            Log.i(TAG, data);
        }
    }
}
