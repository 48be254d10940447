/*
 * Records mono AMR narrowband voice at 8 kHz from the microphone into an im/audio folder under the
 * app cache, naming each file from the current user id and the time. startRecording replaces any
 * earlier recorder, prepares and starts it, and launches a thread that polls the input level into
 * the constructor's handler while mIsRecording is true. stopRecoding ends the recording and
 * returns its length in seconds, and discardRecording ends it and deletes the file. Both clear
 * mIsRecording, which also ends the polling loop.
 */
package cn.privatra.app.im.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import cn.privatra.app.App;
import cn.privatra.app.common.util.SPUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class IMVoiceRecorder {


    private final  String TAG = "IMVoiceRecorder";
    private MediaRecorder mRecorder;
    private File mFile;
    private long mStartTime;
    private String mDir;
    private boolean mIsRecording = false;
    private Handler mHandler;
    private long mCurrentId;

    public IMVoiceRecorder(Handler handler) {
        mHandler = handler;
        // The user id is read once here and used in every file name.
        mCurrentId = SPUtils.getInstance().getCurrentUserId();
        mDir = App.getInstance().getCacheDir() + "/im/audio";
        File dir = new File(mDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    // Reports the amplitude scaled to 0..9 as the message's what every 100 ms
    private Runnable pollAmpTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Any exception is printed and ends the loop.
                while (mIsRecording) {
                    Message message = new Message();
                    // getMaxAmplitude reports at most 32767, and multiplying before dividing keeps
                    // integer precision: a peak of 16384 gives 147456 / 32767 = 4.
                    message.what = mRecorder.getMaxAmplitude() * 9 / 32767;
                    mHandler.sendMessage(message);
                    SystemClock.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void startRecording() {
        mFile = null;
        try {

            // 释放上一次的录音器
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            mRecorder = new MediaRecorder();
            // Source, output format and encoder must be set in this order, before the output file
            // and prepare.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setAudioEncodingBitRate(64);

            mFile = new File(mDir + "/" + getVoiceFileName());


            mRecorder.setOutputFile(mFile.getAbsolutePath());
            mRecorder.prepare();

            // Set only after prepare succeeds; if prepare throws, the flag keeps its previous
            // value.
            mIsRecording = true;

            // 开始录制
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each call starts a new polling thread.
        new Thread(pollAmpTask).start();

        mStartTime = new Date().getTime();
        Log.d(TAG, "start voice recording to mFile:" + mFile.getAbsolutePath());
        if (mFile != null) {
            mFile.getAbsolutePath();
        }
    }

    private String getVoiceFileName() {
        Time now = new Time();
        now.setToNow();
        // Time.toString begins with the date and time to the second in compact form, and its first
        // 15 characters follow the user id in the name.
        return mCurrentId + now.toString().substring(0, 15) + ".amr";
    }

    /**
     * 停止录制并删除文件
     */
    public  void discardRecording(){

        if(mRecorder != null){
            try{
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                if (mFile != null && mFile.exists() && !mFile.isDirectory()){
                    mFile.delete();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Cleared even when stop or release throws, because it sits outside the try.
            mIsRecording = false;
        }
    }

    /**
     * 停止录制，成功返回时长
     */
    public int stopRecoding() {
        if (mRecorder != null) {
            // Cleared first so the polling thread stops reading the recorder that is released
            // next.
            mIsRecording = false;
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            if (mFile != null && mFile.exists() && mFile.isFile()) {
                // An empty file means nothing was recorded, so it is deleted and -1 is returned.
                if (mFile.length() == 0) {
                    mFile.delete();
                    return -1;
                }
                // Whole seconds by integer division: 3700 ms gives 3.
                int seconds = (int) (new Date().getTime() - mStartTime) / 1000;
                Log.d(TAG, "voice recording finished. seconds:" + seconds
                        + " mFile length:" + mFile.length());
                return seconds;
            } else {
                return -1;
            }

        }
        // 0 means no recorder was active.
        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases a recorder still held when the object is collected.
        if (mRecorder != null) {
            mRecorder.release();
        }
    }

    public boolean isRecording() {

        return mIsRecording;

    }

    public String getVoiceFilePath() {

        // mFile must be set, so call this after startRecording.
        return mFile.getAbsolutePath();
    }

}
