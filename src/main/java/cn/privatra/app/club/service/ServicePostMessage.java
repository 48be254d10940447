/*
 * Queues posts of text plus images and sends them one at a time, showing progress in a single
 * notification. startPost adds an item to a FIFO queue and, when nothing is current, takes the
 * head as mCurrentItem and uploads its images through TaskUploadFiles, or sends it directly if it
 * has none. The uploader's listener callbacks and the HTTP response only post messages to
 * mHandler, which calls sendDataToServer after an upload and, after a send, starts the next queued
 * item or goes idle. An item that fails is retried once, then reported to the OnPostListener and
 * dropped. Clients reach the service through PostMessageBinder.
 */
package cn.privatra.app.club.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.service.BaseService;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;

public class ServicePostMessage extends BaseService implements TaskUploadFiles.OnUploadFilesListener {
    /**
     * Message codes posted by the upload and HTTP callbacks; handleMessage branches on them.
     */
    private static final int MSG_POST_SUCCESS = 1001;
    private static final int MSG_POST_FAIL = 1002;
    private static final int MSG_UPLOAD_IMAGE_SUCCESS = 1003;

    /**
     * One id is reused for every post, so each notify replaces the previous status and cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 2001;

    private Context mContext;

    private RequestQueue mQueue;
    private TaskUploadFiles mTaskUploadFiles;
    /**
     * Holds only waiting items; the current item has already been polled out, which is why the
     * remaining count shown is size() + 1.
     */
    private Queue<ItemPost> mPostQueue;
    /**
     * Set when an item becomes current and cleared only when the queue empties after a success or
     * a final failure.
     */
    private boolean mIsPosting;
    /**
     * Null means idle, which is what startPost checks to decide between starting work and only
     * queueing.
     */
    private ItemPost mCurrentItem;

    private OnPostListener mOnPostListener;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Queue advancement, listener calls, toasts and notification updates all happen here, on the
     * looper of the thread that created the service.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reports the finished item, then either goes idle or starts the next item's image
                // upload.
                case MSG_POST_SUCCESS:
                    if (mOnPostListener != null) {
                        mOnPostListener.onPostFinish(mCurrentItem);
                    }

                    if (mPostQueue.size() == 0) {
                        mNotificationManager.cancel(NOTIFICATION_ID);
                        if (mCurrentItem.type == Type.Moments) {
                            ToastUtils.show(R.string.toast_post_message_success);
                        }

                        // Clearing the current item lets the next startPost begin at once instead
                        // of waiting in the queue.
                        mCurrentItem = null;
                        mIsPosting = false;
                    } else {
                        // Example: with two items waiting, one is polled, leaving 1, and the
                        // notification shows 1 + 1 = 2 still to send.
                        mCurrentItem = mPostQueue.poll();

                        mNotificationBuilder
                                .setTicker(getString(R.string.txt_post_message_success_one))
                                .setContentTitle(getString(R.string.txt_post_message_uploading))
                                .setContentText(getString(R.string.txt_post_message_remain, String.valueOf(mPostQueue.size() + 1)));
                        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

                        // The target path is the item's directory template, the current time in
                        // milliseconds and the brace placeholders, passed as one string to
                        // TaskUploadFiles.
                        mTaskUploadFiles.startUpload(mCurrentItem.imagePaths,
                                mCurrentItem.upyunPath + System.currentTimeMillis() + "{random}{.suffix}",
                                ServicePostMessage.this);
                    }


                    break;
                case MSG_POST_FAIL:
                    // the first failure of an item is retried once
                    if (mCurrentItem.failTime == 0) {
                        // Marks that the retry has been used, so a second failure of this item
                        // takes the else branch.
                        mCurrentItem.failTime = 1;
                        mTaskUploadFiles.startUpload(mCurrentItem.imagePaths,
                                mCurrentItem.upyunPath + System.currentTimeMillis() + "{random}{.suffix}",
                                ServicePostMessage.this);
                    } else {
                        // Final failure with more items queued: report this one, then move
                        // straight on to the next.
                        if (mPostQueue.size() > 0) {
                            if (mOnPostListener != null) {
                                mOnPostListener.onPostError(mCurrentItem);
                            }

                            if (mCurrentItem.type == Type.Moments) {
                                ToastUtils.show(R.string.toast_post_message_upload_fail);
                            }

                            mCurrentItem = mPostQueue.poll();

                            mNotificationBuilder
                                    .setTicker(getString(R.string.txt_post_message_upload_fail_one))
                                    .setContentTitle(getString(R.string.txt_post_message_uploading))
                                    .setContentText(getString(R.string.txt_post_message_remain, String.valueOf(mPostQueue.size() + 1)));
                            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

                            mTaskUploadFiles.startUpload(mCurrentItem.imagePaths,
                                    mCurrentItem.upyunPath + System.currentTimeMillis() + "{random}{.suffix}",
                                    ServicePostMessage.this);
                        } else {
                            // Final failure with nothing left: report it, remove the notification
                            // and go idle.
                            if (mOnPostListener != null) {
                                mOnPostListener.onPostError(mCurrentItem);
                            }

                            mNotificationManager.cancel(NOTIFICATION_ID);
                            if (mCurrentItem.type == Type.Moments) {
                                ToastUtils.show(R.string.toast_post_message_upload_fail);
                            }

                            mCurrentItem = null;
                            mIsPosting = false;
                        }
                    }


                    break;
                // The uploaded URLs are already in mCurrentItem.imageUrls, so the post itself can
                // go out now.
                case MSG_UPLOAD_IMAGE_SUCCESS:
                    sendDataToServer();
                    break;
            }
        }
    };


    /**
     * On Android O and later a notification channel must exist before notifications that use its
     * id can be shown, so it is created before the builder that names it.
     */
    @Override
    public void onCreate() {
        mContext = this;
        mQueue = Volley.newRequestQueue(mContext);
        mTaskUploadFiles = new TaskUploadFiles(mQueue);
        mPostQueue = new LinkedList<>();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "wefitNotifier";
            String name = "wefitNotifier";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            mNotificationManager.createNotificationChannel(channel);
        }

        mNotificationBuilder = new NotificationCompat.Builder(this, "wefitNotifier")
                .setSmallIcon(R.drawable.ic_notification_uploading);

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PostMessageBinder();
    }

    public void startPostToMoments(String content, List<String> imagePaths) {
        startPost(content, imagePaths, Type.Moments, false);
    }

    /**
     * isPostToMoments only matters for check posts, where sendDataToServer sends it as
     * syncToCircle.
     */
    public void startPostToCheck(String content, List<String> imagePaths, boolean isPostToMoments) {
        startPost(content, imagePaths, Type.Check, isPostToMoments);
    }

    /**
     * imagePaths must not be null, since the ArrayList copy constructor throws on null; the copy
     * keeps later changes to the caller's list out of the queued item.
     */
    private void startPost(String content, List<String> imagePaths,
                           Type type, boolean isPostToMoments) {
        ItemPost item = new ItemPost();
        item.content = content;
        item.imagePaths = new ArrayList<>(imagePaths);
        item.imageUrls = new ArrayList<>();
        item.type = type;
        item.isPostToMoments = isPostToMoments;
        initData(item);

        // The item is always queued first and, when idle, polled straight back out, so one queue
        // path serves both cases.
        mPostQueue.add(item);
        if (mCurrentItem == null) {
            mIsPosting = true;

            mCurrentItem = mPostQueue.poll();

            mNotificationBuilder
                    .setTicker(getString(R.string.txt_post_message_start))
                    .setContentTitle(getString(R.string.txt_post_message_uploading))
                    .setContentText(getString(R.string.txt_post_message_remain, String.valueOf(mPostQueue.size() + 1)));
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

            // A null or empty image list skips the upload and goes straight to the send step.
            if (mCurrentItem.imagePaths != null && mCurrentItem.imagePaths.size() > 0) {
                mTaskUploadFiles.startUpload(mCurrentItem.imagePaths,
                        mCurrentItem.upyunPath + System.currentTimeMillis() + "{random}{.suffix}",
                        this);
            } else {
                sendDataToServer();
            }
        } else {
            // Busy: only the notification changes; e.g. one item in flight and two waiting shows
            // 3.
            mNotificationBuilder
                    .setTicker(getString(R.string.txt_post_message_add_one))
                    .setContentTitle(getString(R.string.txt_post_message_uploading))
                    .setContentText(getString(R.string.txt_post_message_remain, String.valueOf(mPostQueue.size() + 1)));
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * Picks the endpoint and the upload directory template from the post type.
     */
    private void initData(ItemPost item) {
        if (item.type == Type.Moments) {
            item.url = Constant.ROOT_URL + "app/club/circles/add";
            item.upyunPath = "club/circle/{year}{mon}/{day}/";
        } else if (item.type == Type.Check) {
            item.url = Constant.ROOT_URL + "app/user/diarys-new/add-diary-record";
            item.upyunPath = "user/diary/{year}{mon}/{day}/";
        }
    }

    /**
     * Builds the form from mCurrentItem; image URLs are joined with semicolons, e.g. [a, b]
     * becomes "a;b", and no images gives an empty string.
     */
    private void sendDataToServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("content", mCurrentItem.content);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mCurrentItem.imageUrls.size(); ++i) {
            if (i != 0) {
                sb.append(";");
            }
            sb.append(mCurrentItem.imageUrls.get(i));
        }
        params.put("images", sb.toString());
        // type is sent as 1 whichever Type the item has; only check posts add syncToCircle, as 1
        // or 0.
        params.put("type", "1");
        if (mCurrentItem.type == Type.Check) {
            params.put("syncToCircle", mCurrentItem.isPostToMoments ? String.valueOf(1) : String.valueOf(0));
        }

        VolleyUtils.post(mQueue, mCurrentItem.url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    // Only cn 0 counts as success; any other code, a parse error or a network
                    // error goes to the fail branch and its single retry.
                    if (base.cn == 0) {
                        mHandler.sendEmptyMessage(MSG_POST_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(MSG_POST_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_POST_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_POST_FAIL);
            }
        });
    }

    public void setOnPostListener(OnPostListener postListener) {
        this.mOnPostListener = postListener;
    }

    @Override
    public void onGetUpyunSecretSuccess(String bucket, String secret) {

    }

    /**
     * Failing to get upload credentials is treated as a failed post and follows the same retry
     * path.
     */
    @Override
    public void onGetUpyunSecretFail() {
        mHandler.sendEmptyMessage(MSG_POST_FAIL);
    }

    @Override
    public void onSingleSuccess(int index, int size, String file) {

    }

    /**
     * The list is replaced rather than appended to, so a retried upload does not keep URLs from
     * the earlier attempt.
     */
    @Override
    public void onSuccess(List<String> results) {
        mCurrentItem.imageUrls.clear();
        mCurrentItem.imageUrls.addAll(results);

        mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_SUCCESS);
    }

    @Override
    public void onCancelSuccess() {

    }

    @Override
    public void onUploadFileError(String errorMessage) {
        mHandler.sendEmptyMessage(MSG_POST_FAIL);
    }

    public boolean isPosting() {
        return mIsPosting;
    }


    public class PostMessageBinder extends Binder {
        public ServicePostMessage getService() {
            return ServicePostMessage.this;
        }
    }

    /**
     * One queued post: the caller's text and local image paths, plus the uploaded URLs, endpoint,
     * directory template and retry state that the service fills in.
     */
    public class ItemPost {
        public String content;
        public List<String> imagePaths;
        public List<String> imageUrls;

        public String url;
        public String upyunPath;
        /**
         * 0 until the first failure, 1 once the retry has been started.
         */
        public int failTime;

        public boolean isPostToMoments;

        public Type type;
    }

    public enum Type {
        Moments, Check
    }

    /**
     * onPostFinish follows a successful send; onPostError comes only after the retry has failed
     * too. Both are called from mHandler.
     */
    public interface OnPostListener {
        void onPostFinish(ItemPost item);

        void onPostError(ItemPost item);
    }
}
