/*
 * Plays local voice files through the one MediaPlayer created with the player. startPlay stops any
 * current playback, then startPlaying resets the player, loads the file, prepares it synchronously
 * and starts it; IO and state errors are logged and rethrown to the caller. stopPlay acts only
 * while playing and fires the OnStopListener, while natural completion goes to the completion
 * listener instead. After release the player is null, and the play, stop and query methods return
 * without effect.
 */
package cn.privatra.app.im.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class IMVoicePlayer {

	private final String TAG = "IMVoicePlayer";
	private MediaPlayer mPlayer;
	private Context mContext;
	private OnStopListener mOnStopListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
	}

	public void setOnStopListener(OnStopListener stopListener){
		this.mOnStopListener = stopListener;
	}

	public IMVoicePlayer(Context context) {
		this.mContext = context;
		mPlayer = new MediaPlayer();
	}

	public void startPlay(String fileName) throws IllegalStateException,
			IOException {
		if (null == fileName) {
			Log.e(TAG, "file name is null");
			return;
		}
		if (null == mPlayer)
			return;
		// 如果正在播放，先停掉
		if (mPlayer.isPlaying()) {
			stopPlaying();
		}
		// 再开始播放
		startPlaying(fileName);
	}

	public void stopPlay() throws IllegalStateException {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				stopPlaying();
			}
		}
	}

	public synchronized boolean isPlaying() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				return true;
			}
		}
		return false;
	}

	public void release() {
		if (null != mPlayer) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * 开始播放
	 */
	private void startPlaying(String fileName)
			throws IllegalStateException, IOException {
		if (null == mPlayer) {
			return;
		}
		// reset returns the player to idle from whatever state it is in, which setDataSource
		// requires, so a finished or stopped player can be reused.
		try {
			// 重置MediaPlayer
			mPlayer.reset();
			// 设置要播放的文件
			mPlayer.setDataSource(fileName);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare blocks until the file is ready, so the caller waits for it.
			mPlayer.prepare();
			mPlayer.start();
			Log.i(TAG, "start play");
			// Set on every play, so a listener changed through setOnCompletionListener applies
			// from the next play.
			mPlayer.setOnCompletionListener(mOnCompletionListener);
		} catch (IOException e) {
			Log.e(TAG, "IOException");
			throw e;
		} catch (IllegalStateException e) {
			Log.e(TAG, "start playing IllegalStateException");
			throw e;
		}
	}

	/**
	 * 停止播放
	 */
	private void stopPlaying() throws IllegalStateException {
		if (mPlayer != null) {
			try {
				Log.i(TAG, "_stop play");
				mPlayer.stop();
				// onStop fires only after an explicit stop, not when playback completes.
				if(this.mOnStopListener != null){
					this.mOnStopListener.onStop();
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "stop playing IllegalStateException");
				throw e;
			}
		}
	}

	public interface OnStopListener {
		void onStop();
	}
}
