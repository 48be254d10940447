/*
 * Chat screen for the peer id given in the intent. createMessage builds each outgoing message; it
 * is stored in the database and shown in the list. Text goes to IMService at once, while images
 * and voice are marked uploading and handed to PeerOutbox with this activity's Volley queue.
 * Resending clears the failure flag in memory and in the database, then goes through the same
 * paths again. onResume and onPause tell IMNotifier which peer is open, and onDestroy tears down
 * the list and stops the queue.
 */
package cn.privatra.app.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.UserCacheUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.home.activity.ActivityDiary;
import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.fragment.FragmentIMTopClubMember;
import cn.privatra.app.im.tools.PeerOutbox;
import cn.privatra.app.im.utils.IMNotifier;
import cn.privatra.app.im.view.ViewIMInput;
import cn.privatra.app.im.view.ViewIMMessagesList;
import cn.privatra.app.im.view.ViewIMVoiceRecorder;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.beetle.im.IMMessage;
import com.beetle.im.IMService;
import com.luck.picture.lib.PictureSelector;

import java.util.List;

/**
 * 一对一聊天
 * <p>
 * 消息列表、输入框与录音浮层都是自定义 View，本页面负责把它们连起来：
 * 文字直接发给 IM 服务，图片和语音先经 PeerOutbox 上传再发送；发出的消息先存数据库再显示。
 * 员工角色打开时，顶部显示对方在俱乐部中的会员信息（FragmentIMTopClubMember）。
 */
public class ActivityIM extends BaseActivity implements View.OnClickListener,
        ViewIMInput.IMInputListener, ViewIMMessagesList.MessageListClickListener,
        ViewIMVoiceRecorder.IMVoiceRecorderCallback {

    private static final String INTENT_TO_ID = "intent_to_id";

    private View layBack;
    private TextView tvTitle;
    private ViewIMMessagesList layMessages;
    private ViewIMInput layInput;
    private ViewIMVoiceRecorder layVoiceRecorder;
    private FrameLayout layTopClubMember;

    private Activity mActivity;
    private RequestQueue mQueue;

    /**
     * Is 0 when the intent carries no peer id.
     */
    private long mToId;         // 聊天对象的用户ID
    private long mCurrentId;    // 当前用户ID

    /**
     * 打开与 userId 的聊天
     */
    public static void redirectToActivity(Context context, long userId) {
        Intent intent = new Intent(context, ActivityIM.class);
        // NEW_TASK lets callers start this screen from a non-Activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TO_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 正在聊天的对象不再弹通知，并清掉其已有的通知
        IMNotifier.getInstant().setCurrentToId(mToId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the current peer when the screen leaves the foreground lets notifications for
        // this peer appear again.
        IMNotifier.getInstant().clearCurrentToId();
    }

    @Override
    protected void onDestroy() {
        layMessages.onDestroy();
        // Stops this screen's Volley queue, the same one passed to PeerOutbox, so requests still
        // queued from here are not dispatched after it closes.
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 先收起表情/菜单面板，没有面板打开时才退出
        if (layInput.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each picked or captured image becomes its own message, sent in the order returned.
        if (resultCode == RESULT_OK && requestCode == SelectPicUtils.REQUEST_CODE) {
            List<String> paths = SelectPicUtils.getCompressedPathsByLocalMedias(PictureSelector.obtainMultipleResult(data));
            for (String path : paths) {
                sendImageMessage(path);
            }
        }
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mToId = getIntent().getLongExtra(INTENT_TO_ID, 0);
        mCurrentId = SPUtils.getInstance().getCurrentUserId();
    }

    private void initView() {
        TitleView layTitle = (TitleView) findViewById(R.id.lay_title);
        layBack = layTitle.getBackButton();
        tvTitle = layTitle.getTitleTextView();

        layMessages = (ViewIMMessagesList) findViewById(R.id.lay_im_messages_list);
        layInput = (ViewIMInput) findViewById(R.id.lay_im_input);
        layVoiceRecorder = (ViewIMVoiceRecorder) findViewById(R.id.lay_im_voice_recorder);
        // INVISIBLE rather than GONE keeps the recorder measured in the layout while it is hidden.
        layVoiceRecorder.setVisibility(View.INVISIBLE);
        // 顶部会员信息 Fragment 的容器
        layTopClubMember = (FrameLayout) findViewById(R.id.lay_im_top_club_member);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layInput.setListener(this);
    }

    private void bindData() {
        // The empty string is the name fallback passed to UserCacheUtils for the title.
        UserCacheUtils.setUserName(String.valueOf(mToId), tvTitle, "");

        // The list must be initialised with both ids before any newMessage call.
        layMessages.init(mToId, mCurrentId, this);

        // 对方在俱乐部中的会员信息只对员工角色有意义（会员详情页不接受普通用户角色）
        if (SPUtils.getInstance().getCurrentRole() != ItemUser.RoleType.User
                && getSupportFragmentManager().findFragmentById(R.id.lay_im_top_club_member) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(layTopClubMember.getId(), FragmentIMTopClubMember.getFragment(mToId))
                    .commit();
        }
    }

    /**
     * 新建一条由当前用户发给对方的消息
     */
    private IMessage createMessage(IMessage.MessageContent content) {
        IMessage message = new IMessage();
        message.sender = mCurrentId;
        message.receiver = mToId;
        // Seconds, stored as an int; the home message list multiplies by 1000 to get milliseconds.
        message.timestamp = (int) (System.currentTimeMillis() / 1000);
        message.setContent(content);
        message.isSent = true;
        return message;
    }

    /**
     * 把消息内容发给 IM 服务，服务器回执或失败通过 PeerMessageHandler 和消息列表的观察者更新状态
     */
    private void sendToIMService(IMessage message) {
        IMMessage msg = new IMMessage();
        msg.timestamp = message.timestamp;
        msg.sender = message.sender;
        msg.receiver = message.receiver;
        msg.content = message.content.getRaw();
        // The UUID ties later status updates to the stored row.
        msg.uuid = message.getUUID();
        IMService.getInstance().sendPeerMessage(msg);
    }

    private void sendTextMessage(String text) {
        IMessage message = createMessage(IMessage.newText(text));
        // Stored before sending, so the row already exists when status for its UUID is updated.
        IMDBUtils.getInstance().insertMessage(message);
        sendToIMService(message);
        layMessages.newMessage(message);
    }

    private void sendImageMessage(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        // 只读取图片尺寸，行视图按宽高比例显示
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth and
        // outHeight; an unreadable file leaves them at -1.
        BitmapFactory.decodeFile(imagePath, options);

        IMessage message = createMessage(IMessage.newImage(imagePath, options.outWidth, options.outHeight));
        message.setUploading(true);
        IMDBUtils.getInstance().insertMessage(message);
        layMessages.newMessage(message);

        // Upload starts after the row is stored and shown, so the list already shows its uploading
        // state.
        PeerOutbox.getInstance().uploadImage(mQueue, message, imagePath);
    }

    private void sendAudioMessage(String voicePath, int duration) {
        IMessage message = createMessage(IMessage.newAudio(voicePath, duration));
        // 自己录的语音不显示未听标记
        message.setListened(true);
        message.setUploading(true);
        IMDBUtils.getInstance().insertMessage(message);
        layMessages.newMessage(message);

        PeerOutbox.getInstance().uploadAudio(mQueue, message, voicePath);
    }

    /**
     * 本地路径（未上传成功）的图片/语音重新上传，已有网络地址的直接重发
     */
    private void resendMessage(IMessage message) {
        // The failure flag is cleared both in memory and in the database, so the row stops showing
        // failure while the retry runs.
        message.setFailure(false);
        IMDBUtils.getInstance().changeMessageFailureStatus(message.getUUID(), false);

        switch (message.content.getType()) {
            case MESSAGE_IMAGE: {
                String url = ((IMessage.Image) message.content).url;
                message.setUploading(true);
                // A local path means the file never finished uploading, so it is uploaded from the
                // file again; otherwise the one-argument overload is used.
                if (isLocalPath(url)) {
                    PeerOutbox.getInstance().uploadImage(mQueue, message, url);
                } else {
                    PeerOutbox.getInstance().uploadImage(message);
                }
                break;
            }
            case MESSAGE_AUDIO: {
                String url = ((IMessage.Audio) message.content).url;
                message.setUploading(true);
                if (isLocalPath(url)) {
                    PeerOutbox.getInstance().uploadAudio(mQueue, message, url);
                } else {
                    PeerOutbox.getInstance().uploadAudio(message);
                }
                break;
            }
            // Text and other types are sent straight to IMService again with their original UUID.
            default:
                sendToIMService(message);
                break;
        }
    }

    private boolean isLocalPath(String url) {
        // A path starting with "/" counts as local; a URL with a scheme, or an empty value, does
        // not.
        return !TextUtils.isEmpty(url) && url.startsWith("/");
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    /*********************** ViewIMInput.IMInputListener ***********************/

    @Override
    public void onSend(String message) {
        // 只有空白的内容不发送
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(message.trim())) {
            return;
        }
        sendTextMessage(message);
        // The input is cleared only after a send, so blank text stays in the box.
        layInput.clearEditText();
    }

    @Override
    public boolean onPressToSpeakTouch(View v, MotionEvent event) {
        // Returns the recorder's result for whether the touch was consumed.
        return layVoiceRecorder.onPressToSpeakBtnTouch(v, event, this);
    }

    @Override
    public void onTakePicClick() {
        SelectPicUtils.openCamera(mActivity);
    }

    @Override
    public void onSelectPicClick() {
        SelectPicUtils.selectPic(mActivity, false);
    }

    /*********************** ViewIMMessagesList.MessageListClickListener ***********************/

    @Override
    public void onAvatarClick(IMessage msg) {
        // 点击头像查看该用户的健身日记
        ActivityDiary.redirectToActivity(mActivity, (int) msg.sender);
    }

    @Override
    public void onTouch() {
        // Any touch on the message list hides the keyboard and the bottom panels.
        layInput.hideKeyboard();
        layInput.hideBottomViews();
    }

    @Override
    public void resend(IMessage msg) {
        resendMessage(msg);
    }

    /*********************** ViewIMVoiceRecorder.IMVoiceRecorderCallback ***********************/

    @Override
    public void startRecord() {
        // 录音前停止正在播放的语音
        layMessages.startRecordVoice();
    }

    @Override
    public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
        // The recorded file path and length go straight into a voice message that is stored, shown
        // and uploaded.
        sendAudioMessage(voiceFilePath, voiceTimeLength);
    }
}
