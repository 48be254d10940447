/*
 * Shows a one-to-one chat conversation as a pull-to-refresh list, filled from the local message
 * store in pages and extended live by incoming peer messages. The constructor inflates the layout
 * and registers observers on the outbox, IM service and voice downloader singletons. init must
 * then supply the peer id, the current user id and a listener before the first page loads, and
 * onDestroy removes the observers and releases the player. All paths share mMessages, whose first
 * entry serves as the cutoff for older pages and which newMessage treats as sorted by ascending
 * timestamp. Row clicks come back here for voice playback, image viewing or schedule redirect,
 * while avatar, resend and touch events go to the caller's listener.
 */
package cn.privatra.app.im.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.im.adapter.AdapterIMMessagesList;
import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.tools.FileCache;
import cn.privatra.app.im.tools.Outbox;
import cn.privatra.app.im.tools.PeerOutbox;
import cn.privatra.app.im.utils.IMVoiceDownloader;
import cn.privatra.app.im.utils.IMVoicePlayer;
import cn.privatra.app.im.view.row.IMRowView;
import cn.privatra.app.order.activity.ActivitySchedule;

import com.baoyz.widget.PullRefreshLayout;
import com.beetle.im.IMMessage;
import com.beetle.im.IMService;
import com.beetle.im.PeerMessageObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;

public class ViewIMMessagesList extends RelativeLayout implements PullRefreshLayout.OnRefreshListener {


    private static final String TAG = "ViewIMMessagesList";

    /**
     * Page size for each store query; half of it (15) is also the list size below which
     * pull-to-refresh is turned off.
     */
    private final int LOAD_SIZE = 30;
    private PullRefreshLayout swipeMessages;
    private ListView lvMessages;

    private Context mContext;
    private MessageListClickListener mListener;

    protected ArrayList<IMessage> mMessages;
    private AdapterIMMessagesList mAdapter;

    private IMVoicePlayer mAudioUtil;
    /**
     * Holds at most one message at a time: play toggles it, and the completion listener clears it.
     */
    private IMessage mPlayingMessage;   // 正在播放的语音消息

    private OutboxObserver mOutboxObserver;
    private PeerMessagesObserver mPeerMessagesObserver;
    private AudioDownloaderObserver mAudioDownloaderObserver;


    /**
     * Peer id, used both to query the store and to filter live messages; set only by init.
     */
    private long mToId;
    /**
     * Compared with an incoming sender to decide whether a live message was sent by this user.
     */
    private long mCurrentId;

    public ViewIMMessagesList(Context context) {
        this(context, null);
    }

    public ViewIMMessagesList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewIMMessagesList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come before initView, because findViewById only finds children that are
        // already attached.
        LayoutInflater.from(context).inflate(R.layout.view_im_messages_list, this);
        initVariable(context);
        initView();
        initListener();
    }


    private void initVariable(Context context) {
        mContext = context;
        mMessages = new ArrayList<>();
        mAdapter = new AdapterIMMessagesList(mContext, mMessages, new OnMessagesClickListener());
        mAudioUtil = new IMVoicePlayer(mContext);
        mOutboxObserver = new OutboxObserver();
        mPeerMessagesObserver = new PeerMessagesObserver();
        mAudioDownloaderObserver = new AudioDownloaderObserver();
    }

    private void initView() {
        swipeMessages = (PullRefreshLayout) findViewById(R.id.swipe_im_messages_list);
        swipeMessages.setColor(Constant.BASE_COLOR_1);
        swipeMessages.setRefreshStyle(4);

        lvMessages = (ListView) findViewById(R.id.lv_im_messages);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        swipeMessages.setOnRefreshListener(this);

        // These singletons keep references to the observers until onDestroy removes them.
        PeerOutbox.getInstance().addObserver(mOutboxObserver);
        IMService.getInstance().addPeerObserver(mPeerMessagesObserver);
        IMVoiceDownloader.getInstance().addObserver(mAudioDownloaderObserver);


        mAudioUtil.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing the field means the next tap on the same message starts playback again
                // instead of being treated as a stop.
                if (mPlayingMessage != null) {
                    mPlayingMessage.setPlaying(false);
                    mPlayingMessage = null;
                }
            }
        });

        mAudioUtil.setOnStopListener(new IMVoicePlayer.OnStopListener() {
            @Override
            public void onStop() {
                // Redraws the rows so the playing indicator of the stopped message updates.
                mAdapter.notifyDataSetChanged();
            }
        });

        lvMessages.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // mListener is assigned only in init, so init must run before the list receives
                // touches; returning false lets the ListView still scroll.
                mListener.onTouch();
                return false;
            }
        });
    }

    public void init(long mToId, long mCurrentId, MessageListClickListener listener) {
        this.mToId = mToId;
        this.mCurrentId = mCurrentId;
        mListener = listener;
        // The adapter is attached here rather than in initView, so an uninitialised view shows no
        // rows.
        lvMessages.setAdapter(mAdapter);
        loadMessagesFromDB(false);
    }


    public void onDestroy() {
        PeerOutbox.getInstance().removeObserver(mOutboxObserver);
        IMService.getInstance().removePeerObserver(mPeerMessagesObserver);
        IMVoiceDownloader.getInstance().removeObserver(mAudioDownloaderObserver);
        mAudioUtil.release();
    }

    /**
     * Queries the store for one page older than the first loaded message (cutoff 0 for the first
     * page), then prepends only the messages whose UUID is not already present. Example: the list
     * holds A and B and the store returns B and C, so only C is added and count is 1.
     */
    private void loadMessagesFromDB(final boolean isLoadMore) {
        // Loading more reads mMessages.get(0), so it needs at least one loaded message.
        IMDBUtils.getInstance().getMessages(mToId, isLoadMore ? mMessages.get(0).timestamp : 0, LOAD_SIZE, new IMDBUtils.GetMessageCallBack() {
            @Override
            public void getMessage(ArrayList<IMessage> msgs) {
                if (!isLoadMore) {
                    mMessages.clear();
                    // A fresh load means the conversation is open, so its messages are marked read
                    // in the store.
                    IMDBUtils.getInstance().changeMessageReadStatus(mToId);
                }
                HashSet<String> hashUUIDs = new HashSet<>();
                for (int i = 0; i < mMessages.size(); i++) {
                    IMessage msg = mMessages.get(i);
                    if (!TextUtils.isEmpty(msg.getUUID())) {
                        hashUUIDs.add(msg.getUUID());
                    }
                }
                int count = 0;
                for (int i = 0; i < msgs.size(); i++) {
                    IMessage msg = msgs.get(i);
                    // Messages without a UUID cannot be matched and are always added; others are
                    // also recorded in the set, so a repeat within the same batch is skipped.
                    if (TextUtils.isEmpty(msg.getUUID()) || !hashUUIDs.contains(msg.getUUID())) {
                        if (!TextUtils.isEmpty(msg.getUUID())) {
                            hashUUIDs.add(msg.getUUID());
                        }
                        count = count + 1;
                        // Each accepted message goes to index 0, so the batch ends up reversed and
                        // the new ones occupy indices 0 to count-1.
                        mMessages.add(0, msg);
                    }
                }
                // Only the first count entries are processed, since exactly those are the newly
                // added ones.
                downloadMessageContent(mMessages, count);
                checkMessageFailureFlag(mMessages, count);
                mAdapter.notifyDataSetChanged();
                // Keeps the view at the boundary between new and old rows: with 30 new rows index
                // 29 is selected, so the previously top row sits just below.
                lvMessages.setSelection(count - 1);
                if (isLoadMore && count == 0) {
                    ToastUtils.show(R.string.toast_im_message_list_no_more);
                }

                // Fewer than 15 messages in total means no older page is expected; nothing in this
                // class enables pulling again.
                if (mMessages.size() < LOAD_SIZE / 2) {
                    swipeMessages.setEnabled(false);
                }
                // Stops the spinner for both first and further pages.
                swipeMessages.setRefreshing(false);
            }
        });
    }


    private void downloadMessageContent(ArrayList<IMessage> messages, int count) {
        for (int i = 0; i < count; i++) {
            IMessage imMessage = messages.get(i);
            downloadMessageContent(imMessage);
        }
    }


    /**
     * Only audio is handled: a download starts unless the file is cached or already being fetched,
     * and the message's downloading flag then mirrors the downloader's state.
     */
    private void downloadMessageContent(IMessage msg) {
        if (msg.content.getType() == IMessage.MessageType.MESSAGE_AUDIO) {
            IMessage.Audio audio = (IMessage.Audio) msg.content;
            IMVoiceDownloader downloader = IMVoiceDownloader.getInstance();

            if (!FileCache.getInstance().isCached(audio.url) && !downloader.isDownloading(msg)) {
                downloader.downloadAudio(msg);
            }
            msg.setDownloading(downloader.isDownloading(msg));
        }
    }


    private void checkMessageFailureFlag(ArrayList<IMessage> messages, int count) {
        for (int i = 0; i < count; i++) {
            IMessage imMessage = messages.get(i);
            checkMessageFailureFlag(imMessage);
        }
    }


    /**
     * Only messages sent by this user are checked; received messages are left unchanged.
     */
    private void checkMessageFailureFlag(IMessage msg) {
        if (msg.isSent) {
            if (msg.content.getType() == IMessage.MessageType.MESSAGE_AUDIO) {
                // Audio and image messages take their uploading state from the outbox, because
                // their upload runs before sending.
                msg.setUploading(PeerOutbox.getInstance().isUploading(msg));
            } else if (msg.content.getType() == IMessage.MessageType.MESSAGE_IMAGE) {
                msg.setUploading(PeerOutbox.getInstance().isUploading(msg));
            }

            // A sent message that is not acked, not yet marked failed, not uploading and not in
            // flight in the IM service is marked failed both in the store and in memory, so its
            // row can offer resend.
            if (!msg.isAck() && !msg.isFailure() && !msg.getUploading() && !IMService.getInstance().isPeerMessageSending(msg.getUUID())) {
                IMDBUtils.getInstance().changeMessageFailureStatus(msg.getUUID(), true);
                msg.setFailure(true);
            }
        }
    }


    /**
     * Removes the message from memory by identity and from the store by UUID.
     */
    public void removeMessage(IMessage msg) {
        mMessages.remove(msg);
        IMDBUtils.getInstance().removeMessage(msg.getUUID());
    }


    private void onMessageClicked(IMessage message) {
        // A coach-order redirect is checked first, so such a message never reaches the audio or
        // image branches even if its content is audio or an image.
        if ("coachOrder".equals(message.content.getRedirectType())
                && SPUtils.getInstance().getCurrentRole() == ItemUser.RoleType.Coach) {
            try {
                // A missing or malformed clubId throws JSONException, which is printed and the
                // click is ignored.
                int clubId = JsonParserBase.getInt(message.content.getRedirectData(), "clubId");
                // 只有俱乐部的教练才能跳转进入
                if (clubId == SPUtils.getInstance().getCurrentClubId()) {
                    ActivitySchedule.redirectToActivity(mContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.content instanceof IMessage.Audio) {
            IMessage.Audio audio = (IMessage.Audio) message.content;
            // Cached voice plays at once; a download in progress only shows a toast; otherwise a
            // download starts and a later tap plays it.
            if (FileCache.getInstance().isCached(audio.url)) {
                play(message);
            } else if (IMVoiceDownloader.getInstance().isDownloading(message)) {
                ToastUtils.show(R.string.toast_im_voice_downloading);
            } else {
                IMVoiceDownloader.getInstance().downloadAudio(message);
            }
        } else if (message.content instanceof IMessage.Image) {
            IMessage.Image image = (IMessage.Image) message.content;
            ActivityImageViewer.redirectToActivity(mContext, image.url);
        }
    }


    /**
     * 播放语音消息
     */
    private void play(IMessage msg) {
        IMessage.Audio audio = (IMessage.Audio) msg.content;
        Log.i(TAG, "url:" + audio.url);
        if (FileCache.getInstance().isCached(audio.url)) {
            try {
                // Tapping the message that is already playing stops it instead of restarting it.
                if (mPlayingMessage != null && mPlayingMessage == msg) {
                    mAudioUtil.stopPlay();
                    mPlayingMessage.setPlaying(false);
                    mPlayingMessage = null;
                } else {
                    // A different message stops the current playback first, so at most one voice
                    // plays at a time.
                    if (mPlayingMessage != null) {
                        mAudioUtil.stopPlay();
                        mPlayingMessage.setPlaying(false);
                    }

                    mAudioUtil.startPlay(FileCache.getInstance().getCachedFilePath(audio.url));
                    mPlayingMessage = msg;
                    msg.setPlaying(true);

                    // Only received voice messages are marked listened, in memory and in the
                    // store, and only the first time.
                    if (!msg.isListened() && !msg.isSent) {
                        msg.setListened(true);
                        IMDBUtils.getInstance().changeMessageListenedStatus(msg.getUUID(), true);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Linear search by UUID; returns null when no loaded message matches.
     */
    private IMessage findMessage(String uuid) {
        for (IMessage msg : mMessages) {
            if (msg.getUUID().equals(uuid)) {
                return msg;
            }
        }
        return null;
    }


    /**
     * Inserts before the first message with an equal or later timestamp, or at the end when there
     * is none. Example: timestamps 10, 20, 30 and a new message at 25 give index 2; a new message
     * at 20 also goes to index 2... no, to index 1, before the existing 20.
     */
    public void newMessage(IMessage message) {
        int i = 0;
        for (i = 0; i < mMessages.size(); i++) {
            IMessage m = mMessages.get(i);
            if (message.timestamp <= m.timestamp) {
                break;
            }
        }
        mMessages.add(i, message);
        mAdapter.notifyDataSetChanged();
        lvMessages.smoothScrollToPosition(i);
    }


    /**
     * 录制语音
     */
    public void startRecordVoice() {
        // Stops any playing voice so playback does not overlap the recording.
        if (mAudioUtil.isPlaying()) {
            mAudioUtil.stopPlay();
        }
    }


    @Override
    public void onRefresh() {
        // A pull on the list loads the next older page.
        loadMessagesFromDB(true);
    }

    /**
     * Download results are only logged; the list is not refreshed here.
     */
    private class AudioDownloaderObserver implements IMVoiceDownloader.AudioDownloaderObserver {

        @Override
        public void onVoiceDownloadSuccess(IMessage msg) {
            Log.i(TAG, "audio download success");
        }

        @Override
        public void onVoiceDownloadFail(IMessage msg) {
            Log.i(TAG, "audio download fail");
        }
    }

    /**
     * Passed to the adapter so row views report clicks to this view or to the caller's listener.
     */
    private class OnMessagesClickListener implements IMRowView.MessagesListCallback {

        @Override
        public void onMessageClick(IMessage message) {
            onMessageClicked(message);
        }

        @Override
        public void onAvatarClick(IMessage message) {
            mListener.onAvatarClick(message);
        }

        @Override
        public void onMessageResend(IMessage message) {
            mListener.resend(message);
        }
    }

    /**
     * Upload results are only logged; a message's uploading state is updated on ack in
     * PeerMessagesObserver.
     */
    private class OutboxObserver implements Outbox.OutboxObserver {

        @Override
        public void onAudioUploadSuccess(IMessage msg, String url) {
            Log.i(TAG, "audio upload success:" + url);
        }

        @Override
        public void onAudioUploadFail(IMessage msg) {
            Log.i(TAG, "audio upload fail");

        }

        @Override
        public void onImageUploadSuccess(IMessage msg, String url) {
            Log.i(TAG, "image upload success:" + url);
        }

        @Override
        public void onImageUploadFail(IMessage msg) {
            Log.i(TAG, "image upload fail");

        }
    }


    private class PeerMessagesObserver implements PeerMessageObserver {

        @Override
        public void onPeerMessage(IMMessage msg) {
            // Only messages sent to or from the current peer belong to this conversation.
            if (msg.sender == mToId || msg.receiver == mToId) {

                // A UUID already in the list means the message is shown already, so it is dropped.
                if (findMessage(msg.uuid) != null) {
                    Log.i(TAG, "receive repeat message:" + msg.uuid);
                    return;
                }

                Log.i(TAG, "recv msg:" + msg.content);
                IMessage m = new IMessage();
                m.timestamp = msg.timestamp;
                m.sender = msg.sender;
                m.receiver = msg.receiver;
                m.setContent(msg.content);
                // A message whose sender is the current user is shown as sent; live messages are
                // taken as acknowledged.
                m.isSent = msg.sender == mCurrentId;
                m.setAck(true);

                // The conversation is open, so the new message is marked read in the store
                // straight away.
                IMDBUtils.getInstance().changeMessageReadStatus(mToId);

                // Starts a voice download before insertion, so the row shows its downloading
                // state.
                downloadMessageContent(m);
                newMessage(m);
            }
        }

        @Override
        public void onPeerMessageACK(String uuid) {
            Log.i(TAG, "message ack");
            IMessage msg = findMessage(uuid);
            if (msg == null) {
                Log.i(TAG, "can't find msg:" + uuid);
                return;
            }
            // An ack ends any upload state, so checkMessageFailureFlag will not mark the message
            // failed.
            msg.setUploading(false);
            msg.setAck(true);
        }

        @Override
        public void onPeerMessageFailure(String uuid) {
            Log.i(TAG, "message failure. uuid:" + uuid);
            IMessage msg = findMessage(uuid);
            if (msg == null) {
                Log.i(TAG, "can't find msg:" + uuid);
                return;
            }
            msg.setFailure(true);
        }
    }

    /**
     * Implemented by the host screen; every method is called on the listener passed to init.
     */
    public interface MessageListClickListener {
        void onAvatarClick(IMessage msg);

        void onTouch();

        void resend(IMessage msg);
    }
}
