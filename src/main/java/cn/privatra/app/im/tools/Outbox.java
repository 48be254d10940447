/*
 * Tracks IMessages whose image or audio file is being uploaded and tells registered observers how
 * each upload ends. The path-based upload methods add the message to the in-flight list and start
 * a TaskUploadFiles upload. On success they store the URL in the content, persist it, send the
 * message, notify observers and drop the message from the list. On upload or secret failure they
 * mark the message failed, notify observers and drop it. The send and failure hooks do nothing
 * here and are filled in by subclasses.
 */
package cn.privatra.app.im.tools;

import cn.privatra.app.common.util.network.TaskUploadFiles;
import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.db.IMessage;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * 发件箱：记录正在上传的 IMessage
 * 图片、语音上传完成后发送消息并通知观察者
 */
public class Outbox {

    /**
     * Registered listeners; addObserver skips an observer already present, so none is notified
     * twice.
     */
    private ArrayList<OutboxObserver> observers = new ArrayList<>();
    /**
     * Messages whose upload has started but not yet finished; isUploading reads it.
     */
    private ArrayList<IMessage> messages = new ArrayList<>();

    public void addObserver(OutboxObserver observer) {
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
    }

    public void removeObserver(OutboxObserver observer) {
        observers.remove(observer);
    }

    /**
     * Matches by sender, receiver and UUID rather than by reference, so a different IMessage
     * instance for the same message still counts as uploading.
     */
    public boolean isUploading(IMessage message) {
        for (IMessage msg : messages) {
            if (msg.sender == message.sender && msg.receiver == message.receiver &&
                    msg.getUUID().equals(message.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For content that already carries a URL, sends and reports success at once without uploading;
     * the remove is a no-op when the message was never listed.
     */
    public boolean uploadImage(final IMessage message) {
        sendImageMessage(message);
        onUploadImageSuccess(message, ((IMessage.Image) message.content).url);
        messages.remove(message);

        return true;
    }

    /**
     * The message is listed before the upload starts, so isUploading returns true for the whole
     * upload. The method returns true regardless of the upload's outcome.
     */
    public boolean uploadImage(RequestQueue mQueue, final IMessage msg, String imgPath) {
        messages.add(msg);

        TaskUploadFiles task = new TaskUploadFiles(mQueue);
        // Uploads to a remote path under im/image/ followed by the sender id.
        task.startUpload(imgPath, "im/image/" + msg.sender + "/{random}{.suffix}", new TaskUploadFiles.OnUploadFilesListener() {
            @Override
            public void onSuccess(List<String> imgUrls) {

            }

            @Override
            public void onSingleSuccess(int index, int totalCount, String url) {
                ((IMessage.Image) msg.content).url = url;
                // Persists the new URL before sending, so the stored record already points at the
                // uploaded file.
                IMDBUtils.getInstance().updateMessageContentUrl(msg.content);

                // Sends first, then notifies observers, then unlists the message; observers
                // calling isUploading during the callback still see it as uploading.
                sendImageMessage(msg);
                onUploadImageSuccess(msg, url);
                messages.remove(msg);
            }

            @Override
            public void onUploadFileError(String fileType) {
                markMessageFailure(msg);
                onUploadImageFail(msg);
                messages.remove(msg);
            }

            @Override
            public void onCancelSuccess() {

            }

            @Override
            public void onGetUpyunSecretSuccess(String path, String secret) {

            }

            // Failing to obtain the upload secret is handled exactly like a failed upload.
            @Override
            public void onGetUpyunSecretFail() {
                markMessageFailure(msg);
                onUploadImageFail(msg);
                messages.remove(msg);
            }
        });
        return true;
    }

    public boolean uploadAudio(final IMessage message) {
        sendAudioMessage(message);
        onUploadAudioSuccess(message, ((IMessage.Audio) message.content).url);
        messages.remove(message);

        return true;
    }

    /**
     * Same flow as the image path upload, but the content must be IMessage.Audio and the remote
     * path is under im/audio/.
     */
    public boolean uploadAudio(RequestQueue mQueue, final IMessage msg, String soundPath) {
        messages.add(msg);

        TaskUploadFiles task = new TaskUploadFiles(mQueue);
        task.startUpload(soundPath, "im/audio/" + msg.sender + "/{random}{.suffix}", new TaskUploadFiles.OnUploadFilesListener() {
            @Override
            public void onSuccess(List<String> imgUrls) {

            }

            @Override
            public void onSingleSuccess(int index, int totalCount, String url) {
                ((IMessage.Audio) msg.content).url = url;
                IMDBUtils.getInstance().updateMessageContentUrl(msg.content);

                sendAudioMessage(msg);
                onUploadAudioSuccess(msg, url);
                messages.remove(msg);
            }

            @Override
            public void onUploadFileError(String fileType) {
                markMessageFailure(msg);
                onUploadAudioFail(msg);
                messages.remove(msg);
            }

            @Override
            public void onCancelSuccess() {

            }

            @Override
            public void onGetUpyunSecretSuccess(String path, String secret) {

            }

            @Override
            public void onGetUpyunSecretFail() {
                markMessageFailure(msg);
                onUploadAudioFail(msg);
                messages.remove(msg);
            }
        });
        return true;
    }

    /**
     * No-op in the base class, so a plain Outbox only notifies observers and never sends anything.
     */
    protected void sendImageMessage(IMessage message) {

    }

    protected void sendAudioMessage(IMessage message) {

    }

    /**
     * No-op hook; subclasses record the failure.
     */
    protected void markMessageFailure(IMessage message) {

    }

    /**
     * Each notifier calls the matching callback on every observer in registration order.
     */
    private void onUploadAudioSuccess(IMessage imsg, String url) {
        for (OutboxObserver ob : observers) {
            ob.onAudioUploadSuccess(imsg, url);
        }
    }

    private void onUploadAudioFail(IMessage message) {
        for (OutboxObserver ob : observers) {
            ob.onAudioUploadFail(message);
        }
    }

    private void onUploadImageSuccess(IMessage message, String url) {
        for (OutboxObserver ob : observers) {
            ob.onImageUploadSuccess(message, url);
        }
    }

    private void onUploadImageFail(IMessage message) {
        for (OutboxObserver ob : observers) {
            ob.onImageUploadFail(message);
        }
    }

    /**
     * Receives the outcome of each upload together with the message; the success callbacks also
     * get the uploaded URL.
     */
    public interface OutboxObserver {
        void onImageUploadSuccess(IMessage message, String url);

        void onAudioUploadSuccess(IMessage message, String url);

        void onImageUploadFail(IMessage message);

        void onAudioUploadFail(IMessage message);
    }
}
