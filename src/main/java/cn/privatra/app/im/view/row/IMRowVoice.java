/*
 * Shows a voice chat message: setMessage formats the clip duration, then matches the play icon and
 * the unread marker to the message's playing and listened flags. propertyChange first lets the
 * base row handle the status flags. It then refreshes the icon on "playing" changes and the marker
 * on "listened" changes, so playback state shows without rebinding.
 */
package cn.privatra.app.im.view.row;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.im.db.IMessage;

import java.beans.PropertyChangeEvent;

@SuppressLint("ViewConstructor")
public class IMRowVoice extends IMRowView {

    private ImageView ivPlay;
    private TextView tvDuration;
    private View ivListened;

    public IMRowVoice(Context context, boolean isSent) {
        super(context, isSent ? R.layout.item_im_row_sent_voice : R.layout.item_im_row_received_voice);

        ivPlay = (ImageView) findViewById(R.id.iv_im_row_voice);
        tvDuration = (TextView) findViewById(R.id.tv_im_row_voice_length);
        ivListened = findViewById(R.id.iv_im_row_unread);
    }

    @Override
    public void setMessage(IMessage message) {
        super.setMessage(message);

        IMessage.Audio audio = (IMessage.Audio) mMessage.content;
        StringBuilder builder = new StringBuilder();
        // Minutes appear only from 60 seconds up, and seconds are not zero-padded: 45 gives 45",
        // 75 gives 1:15", 65 gives 1:5".
        if (audio.duration >= 60) {
            builder.append(audio.duration / 60);
            builder.append(':');
        }
        builder.append(audio.duration % 60);
        builder.append('"');

        tvDuration.setText(builder);

        refreshPlaying();
        refreshListened();

        requestLayout();
    }

    private void refreshPlaying() {
        // While playing, an animated drawable is set and started; otherwise the static icon
        // replaces it, chosen by sent or received direction.
        if (mMessage.getPlaying()) {
            if (mMessage.isSent) {
                ivPlay.setImageResource(R.drawable.anim_im_row_voice_sent_play);
            } else {
                ivPlay.setImageResource(R.drawable.anim_im_row_voice_received_play);
            }
            ((AnimationDrawable) ivPlay.getDrawable()).start();
            Log.i("gobelieve", "start animation");
        } else {
            if (mMessage.isSent) {
                ivPlay.setImageResource(R.drawable.ic_im_row_voice_sent_play);
            } else {
                ivPlay.setImageResource(R.drawable.ic_im_row_voice_received_play);
            }
        }
    }

    private void refreshListened() {
        // The unread marker is changed only for received messages; sent rows keep the visibility
        // their layout declares.
        if (!this.mMessage.isSent) {
            if (this.mMessage.isListened()) {
                ivListened.setVisibility(View.GONE);
            } else {
                ivListened.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        if (evt.getPropertyName().equals("playing")) {
            Log.i("gobelieve", "playing changed");
            refreshPlaying();
        } else if (evt.getPropertyName().equals("listened")) {
            refreshListened();
        }
    }
}
