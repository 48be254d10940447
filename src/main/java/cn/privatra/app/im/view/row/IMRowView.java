/*
 * Base class for chat message rows: the constructor inflates the given layout and caches the time,
 * avatar, content, resend and progress views that subclasses reuse. setMessage registers the row
 * as a property listener on the message, so later changes to the failure, ack or uploading flags
 * repaint the resend icon and progress bar without rebinding. Clicks and long clicks go to a
 * MessagesListCallback supplied through setViewOnClickListener, and a long click opens a menu
 * offering copy or resend where they apply.
 */
package cn.privatra.app.im.view.row;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.UserCacheUtils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.view.DialogIMRowLongClickMenu;
import cn.privatra.app.im.view.DialogIMRowLongClickMenu.IMRowLongClickAction;
import cn.privatra.app.im.view.DialogIMRowLongClickMenu.IMRowLongClickResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public abstract class IMRowView extends FrameLayout implements PropertyChangeListener, View.OnClickListener, View.OnLongClickListener {
    protected Context mContext;
    protected TextView tvTime;
    protected ImageView ivAvatar;
    protected View layContent;
    protected View ivResend;
    protected ProgressBar pbLoad;
    protected IMessage mMessage;
    private MessagesListCallback mListener;

    /**
     * res must contain every id looked up here, because the base methods use these cached
     * references.
     */
    public IMRowView(Context context, int res) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(res, this);
        tvTime = (TextView) findViewById(R.id.tv_im_row_time);
        ivAvatar = (ImageView) findViewById(R.id.iv_im_row_avatar);
        layContent = findViewById(R.id.lay_im_row_content);
        ivResend = findViewById(R.id.iv_im_row_resend);
        pbLoad = (ProgressBar) findViewById(R.id.pb_im_row);
    }

    public void setMessage(IMessage message) {
        // When the row is rebound to another message, the listener is first removed from the
        // previous one; otherwise that message's later changes would still repaint this row.
        if (mMessage != null)
            mMessage.removePropertyChangeListener(this);

        mMessage = message;
        mMessage.addPropertyChangeListener(this);

        layContent.setOnClickListener(this);
        layContent.setOnLongClickListener(this);
        ivAvatar.setOnClickListener(this);

        // Status views are set only for sent messages, in this order of precedence: failure shows
        // the resend icon, ack shows nothing, uploading shows the spinner, otherwise nothing.
        if (mMessage.isSent) {
            ivResend.setOnClickListener(this);

            if (mMessage.isFailure()) {
                ivResend.setVisibility(VISIBLE);
                pbLoad.setVisibility(GONE);
            } else {
                if (mMessage.isAck()) {
                    ivResend.setVisibility(GONE);
                    pbLoad.setVisibility(GONE);
                } else {
                    if (mMessage.getUploading()) {
                        ivResend.setVisibility(GONE);
                        pbLoad.setVisibility(VISIBLE);
                    } else {
                        ivResend.setVisibility(GONE);
                        pbLoad.setVisibility(GONE);
                    }
                }
            }
        }

        // The sender id is turned into a string key for the avatar lookup.
        UserCacheUtils.setUserAvatar(String.valueOf(message.sender), ivAvatar);
    }

    public void setTime(String date) {
        // An empty or null date hides the time label with GONE, so the row reserves no space for
        // it.
        if (TextUtils.isEmpty(date)) {
            tvTime.setVisibility(View.GONE);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(date);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the three status properties repaint here, with the same precedence as setMessage;
        // other property names are left to subclasses such as the voice row.
        if (evt.getPropertyName().equals("failure") || evt.getPropertyName().equals("ack") || evt.getPropertyName().equals("uploading")) {
            if (mMessage.isFailure()) {
                ivResend.setVisibility(VISIBLE);
                pbLoad.setVisibility(GONE);
            } else {
                if (mMessage.isAck()) {
                    ivResend.setVisibility(GONE);
                    pbLoad.setVisibility(GONE);
                } else {
                    if (mMessage.getUploading()) {
                        ivResend.setVisibility(GONE);
                        pbLoad.setVisibility(VISIBLE);
                    } else {
                        ivResend.setVisibility(GONE);
                        pbLoad.setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * Must be called before any click reaches the row, because onClick and the resend menu entry
     * call this listener directly.
     */
    public void setViewOnClickListener(MessagesListCallback listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the cached references; any other view is
        // ignored.
        if (v == ivAvatar) {
            mListener.onAvatarClick(mMessage);
        } else if (v == layContent) {
            mListener.onMessageClick(mMessage);
        } else if (v == ivResend) {
            mListener.onMessageResend(mMessage);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Menu entries are collected per message: RESEND when sending failed, COPY when the
        // content is text, so a failed text message gets both.
        ArrayList<IMRowLongClickAction> actions = new ArrayList<>();

        if (mMessage.isFailure()) {
            actions.add(IMRowLongClickAction.RESEND);
        }

        if (mMessage.content.getType() == IMessage.MessageType.MESSAGE_TEXT) {
            actions.add(IMRowLongClickAction.COPY);
        }

        // With no applicable action the long click is still consumed by returning true, so no
        // ordinary click follows it.
        if (actions.size() == 0) {
            return true;
        }

        DialogIMRowLongClickMenu.showAction(mContext, actions.toArray(new IMRowLongClickAction[]{}), new IMRowLongClickResult() {
            @Override
            public void onSelect(IMRowLongClickAction action) {
                switch (action) {
                    case COPY:
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The cast holds because COPY is offered only for MESSAGE_TEXT content.
                        String text = ((IMessage.Text) mMessage.content).text;
                        ClipData clip = ClipData.newPlainText(null, text);
                        cmb.setPrimaryClip(clip);
                        break;
                    case RESEND:
                        mListener.onMessageResend(mMessage);
                        break;
                }
            }
        });
        return true;
    }

    /**
     * Receives avatar taps, content taps and resend requests; a resend can come from the resend
     * icon or from the long-click menu.
     */
    public interface MessagesListCallback {
        void onAvatarClick(IMessage message);

        void onMessageClick(IMessage message);

        void onMessageResend(IMessage message);
    }
}
