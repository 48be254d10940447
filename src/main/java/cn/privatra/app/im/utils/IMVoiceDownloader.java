/*
 * Downloads the audio file of each voice message once and tells registered observers when the
 * download ends. downloadAudio skips URLs already under the local user data path and messages
 * already in flight, records the message, and starts the download through OkHttp3Utils. The file
 * goes into the FileCache directory under the cache's file name for that URL. The listener then
 * notifies every observer of success or failure and removes the message from the in-flight list.
 */
package cn.privatra.app.im.utils;

import android.annotation.SuppressLint;

import cn.privatra.app.common.util.network.OkHttp3Utils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.tools.FileCache;

import java.io.File;
import java.util.ArrayList;

public class IMVoiceDownloader {

    /**
     * Created eagerly when the class loads.
     */
    private static IMVoiceDownloader sInstance = new IMVoiceDownloader();
    private ArrayList<AudioDownloaderObserver> observers = new ArrayList<>();
    private ArrayList<IMessage> messages = new ArrayList<>();

    public static IMVoiceDownloader getInstance() {
        return sInstance;
    }

    public void addObserver(AudioDownloaderObserver observer) {
        // Adding the same observer twice has no effect, so it is notified once per event.
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
    }

    public void removeObserver(AudioDownloaderObserver observer) {
        observers.remove(observer);
    }

    public boolean isDownloading(IMessage message) {
        // A message counts as in flight when its sender, receiver and UUID all match a listed one.
        for (IMessage msg : messages) {
            if (msg.sender == message.sender &&
                    msg.receiver == message.receiver &&
                    msg.getUUID().equals(message.getUUID())) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    public void downloadAudio(final IMessage msg) {
        // The content must be audio; any other type fails this cast.
        IMessage.Audio audio = (IMessage.Audio) msg.content;
        String url = audio.url;
        // Already a local file
        if (url.startsWith("/data/user")) {
            return;
        }
        if (isDownloading(msg)) {
            return;
        }
        messages.add(msg);

        OkHttp3Utils.downloadFile(url, FileCache.getInstance().getDir(), FileCache.getInstance().getFileName(url),
                new OkHttp3Utils.ProgressListener() {
                    @Override
                    public void onDone(File file) {
                        // Observers are notified before the message leaves the list, so
                        // isDownloading still returns true inside their callbacks.
                        onDownloadSuccess(msg);
                        messages.remove(msg);
                    }

                    @Override
                    public void onFail(Exception e) {
                        onDownloadFail(msg);
                        messages.remove(msg);
                    }

                    @Override
                    public void onProgress(int totalBytes, long downloadBytes) {

                    }
                });
    }

    private void onDownloadSuccess(IMessage message) {
        for (AudioDownloaderObserver observer : observers) {
            observer.onVoiceDownloadSuccess(message);
        }
    }

    private void onDownloadFail(IMessage message) {
        for (AudioDownloaderObserver observer : observers) {
            observer.onVoiceDownloadFail(message);
        }
    }

    public interface AudioDownloaderObserver {
        void onVoiceDownloadSuccess(IMessage msg);

        void onVoiceDownloadFail(IMessage msg);
    }

}
