/*
 * Uploads local files one at a time to an Upyun endpoint after first fetching a policy and
 * signature from the app server. startUpload stores the paths, target path and listener, then
 * getUpyunSecret runs; its success starts uploadFile at index 0. Each successful upload appends
 * its URL and recurses to the next index until the index equals the list size, which reports all
 * collected URLs. The fields hold one batch at a time and are replaced by each startUpload call.
 * Any error ends the chain with no retry, and cancel only raises a flag that later checks act on.
 */
package cn.privatra.app.common.util.network;

import cn.privatra.app.Constant;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.FileUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件到Upyun
 * 1.输入多个本地文件路径
 * 2.去服务器获取Upyun密钥
 * 3.将完整的网络地址返回
 */
public class TaskUploadFiles {

    /**
     * May be null; every callback site checks it first.
     */
    private OnUploadFilesListener mOnUploadFilesListener;
    private RequestQueue mQueue;

    /**
     * Policy and signature come from the server response and are sent unchanged with every file of
     * the batch.
     */
    private String mUpyunPolicy;
    private String mUpyunSignature;
    private String mUpyunPath;

    private List<String> mFilePaths;     //需要上传文件的路径
    /**
     * Filled in upload order, so entry i belongs to path i.
     */
    private List<String> mFileUrls;      //文件上传成功后产生的网络访问地址
    /**
     * Raised by cancel and cleared by the first check that sees it, so one cancel gives at most
     * one onCancelSuccess.
     */
    private boolean mIsCanceling;

    public TaskUploadFiles(RequestQueue queue) {
        this.mQueue = queue;
    }

    public void startUpload(List<String> filePaths, String path, OnUploadFilesListener listener) {
        this.mFilePaths = filePaths;
        this.mUpyunPath = path;
        this.mOnUploadFilesListener = listener;
        // Reset here so a cancel left over from an earlier batch does not stop this one.
        mIsCanceling = false;
        // A fresh list, so a list already handed to onSuccess is not changed by a later batch.
        mFileUrls = new ArrayList<>();
        getUpyunSecret();
    }

    public void startUpload(String filePath, String path, OnUploadFilesListener listener) {
        List<String> filePaths = new ArrayList<>();
        filePaths.add(filePath);
        startUpload(filePaths, path, listener);
    }

    /**
     * 获取Upyun动态密钥
     */
    private void getUpyunSecret() {
        // The base params carry the session and device fields; the target path is added to them.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("path", mUpyunPath);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/welcome/upyun-file", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase result = ItemResponseBase.parse(response);
                    // Only cn == 0 counts as success; any other value reports onGetUpyunSecretFail
                    // and uploads nothing.
                    if (result.cn == 0) {
                        mUpyunPolicy = result.data.getString("policy");
                        mUpyunSignature = result.data.getString("signature");

                        if (mOnUploadFilesListener != null) {
                            mOnUploadFilesListener.onGetUpyunSecretSuccess(mUpyunPolicy, mUpyunSignature);
                        }
                        // A cancel raised while the secret was being fetched is caught by the
                        // check at the start of this call.
                        uploadFile(0);
                    }else{
                        if (mOnUploadFilesListener != null) {
                            mOnUploadFilesListener.onGetUpyunSecretFail();
                        }
                    }
                } catch (JSONException e) {
                    // A missing policy or signature key throws here and gives the same failure
                    // callback.
                    if (mOnUploadFilesListener != null) {
                        mOnUploadFilesListener.onGetUpyunSecretFail();
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (mOnUploadFilesListener != null) {
                    mOnUploadFilesListener.onGetUpyunSecretFail();
                }
            }
        });
    }

    /**
     * 开始上传文件
     *
     * @param currentPosition 上传第几个文件
     */
    private void uploadFile(final int currentPosition) {
        // Checked before any request for this index is made.
        if (mIsCanceling) {
            mIsCanceling = false;
            if (mOnUploadFilesListener != null) {
                mOnUploadFilesListener.onCancelSuccess();
            }
            return;
        }

        // With 3 paths, index 3 is reached after the third upload succeeds. With an empty list,
        // onSuccess gets an empty list right after the secret fetch.
        if (currentPosition == mFilePaths.size()) {
            if (mOnUploadFilesListener != null) {
                mOnUploadFilesListener.onSuccess(mFileUrls);
            }
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("policy", mUpyunPolicy);
        params.put("signature", mUpyunSignature);

        // The returned path is uploaded when it is non-null; otherwise the original path is sent.
        String smallFile = FileUtils.getSmallFile(mFilePaths.get(currentPosition));
        OkHttp3Utils.uploadSingleFile(smallFile
                        == null ? mFilePaths.get(currentPosition) : smallFile,
                params, Constant.UPYUN_UPLOAD_URL, new OkHttp3Utils.OnFileUploadCallback() {
                    @Override
                    public void onResponse(String response) {
                        // A cancel raised while this file was uploading discards its result: no
                        // URL is added and onSingleSuccess is not called.
                        if (mIsCanceling) {
                            mIsCanceling = false;
                            if (mOnUploadFilesListener != null) {
                                mOnUploadFilesListener.onCancelSuccess();
                            }
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The JSON body's code must be 200. Otherwise its message is reported
                            // and the chain stops without delivering the URLs gathered so far.
                            if (jsonObject.getInt("code") == 200) {

                                String url = Constant.UPYUN_URL + jsonObject.getString("url");

                                if (mOnUploadFilesListener != null) {
                                    // The index is zero-based, so the last of 3 files reports (3,
                                    // 2, url).
                                    mOnUploadFilesListener.onSingleSuccess(mFilePaths.size(),currentPosition, url);
                                }
                                mFileUrls.add(url);

                                uploadFile(currentPosition + 1);
                            }else{
                                if (mOnUploadFilesListener != null) {
                                    mOnUploadFilesListener.onUploadFileError(jsonObject.getString("message"));
                                }
                            }

                        } catch (JSONException e) {
                            if (mOnUploadFilesListener != null) {
                                mOnUploadFilesListener.onUploadFileError("Parse file fail");
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // A network failure reports the exception message and ends the batch.
                        e.printStackTrace();
                        if (mOnUploadFilesListener != null) {
                            mOnUploadFilesListener.onUploadFileError(e.getMessage());
                        }
                    }
                });

    }

    /**
     * The flag does not abort a request in flight. onCancelSuccess fires only at the next check,
     * so a batch that has already ended or failed gives no cancel callback.
     */
    public void cancel() {
        mIsCanceling = true;
    }

    public interface OnUploadFilesListener {
        void onSingleSuccess(int total, int index, String url);

        void onSuccess(List<String> fileUrls);

        void onGetUpyunSecretSuccess(String policy, String signature);

        void onGetUpyunSecretFail();

        void onCancelSuccess();

        void onUploadFileError(String msg);

    }
}
