/*
 * Builds the home message tab from two sources: a JSON message-center payload that the hosting
 * ActivityHome holds and refreshes, and conversations read asynchronously from the local IM
 * database. On creation it uses the activity's cached payload if there is one; otherwise it draws
 * empty-state rows and waits for the activity to push data through setMessageCenterData.
 * Pull-to-refresh asks the activity to reload, and setMessageCenterData is the only place that
 * stops the spinner. Notice, comment, like and conversation rows all use one item layout read
 * through ViewHolder. Each clickable row keeps its model in the view tag, so the shared listeners
 * can read it back.
 */
package cn.privatra.app.home.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.UserCacheUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.activity.ActivityNotificationList;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.im.db.IMDBUtils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.model.IMConversation;
import cn.privatra.app.im.model.ItemIMHistoryLiked;
import cn.privatra.app.im.model.ItemIMHistoryMoments;
import cn.privatra.app.im.model.ItemIMHistoryNotify;
import cn.privatra.app.moments.activity.ActivityMomentsHistory;
import cn.privatra.app.moments.activity.ActivityMomentsLikedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页-消息：俱乐部通知、圈子评论、圈子点赞，以及本地保存的 IM 会话
 * <p>
 * 通知、评论与点赞由 ActivityHome 从服务器获取后通过 setMessageCenterData 交给本页面；
 * 会话来自 IMDBUtils，按最后一条消息的时间倒序。
 */
public class FragmentHomeMessage extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * A non-null value marks that onCreateView has run; setMessageCenterData and
     * refreshConversations check it before touching any view.
     */
    private View mView;
    private ActivityHome mActivity;

    private SwipeRefreshLayout swipeMessage;
    private LinearLayout layNotify;
    private View layMoments;
    private View layLiked;
    private LinearLayout layConversations;

    /**
     * Starts as an empty list, so a redraw before any payload arrives adds no notice rows instead
     * of failing; each successful parse replaces the whole list.
     */
    private List<ItemIMHistoryNotify> mNotifyItems = new ArrayList<>();
    /**
     * Stays null until the first successful parse; the drawing code treats null, or a time of 0,
     * as no activity yet.
     */
    private ItemIMHistoryMoments mMomentsItem;
    private ItemIMHistoryLiked mLikedItem;

    /**
     * 消息中心数据中所有未读数之和：圈子评论、点赞与各条通知
     */
    public static int getUnreadCount(JSONObject data) throws JSONException {
        // Parses the same three parts as setMessageCenterData, but a malformed payload throws to
        // the caller instead of being logged. For example, 2 comments, 1 like and notices with 3
        // and 0 unread give 6.
        int count = ItemIMHistoryMoments.parseItem(data).unreadCount + ItemIMHistoryLiked.parseItem(data).unreadCount;
        for (ItemIMHistoryNotify notify : ItemIMHistoryNotify.parseList(data)) {
            count += notify.unreadCount;
        }
        return count;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent is passed, so layout params on the XML root are not applied; the lint warning
        // for this is suppressed.
        mView = inflater.inflate(R.layout.fragment_home_message, null);
        // The cast requires the host to be ActivityHome; any other host throws ClassCastException
        // here.
        mActivity = (ActivityHome) getActivity();
        initView();
        initListener();
        // Must run after initView and initListener, because binding writes into the rows those
        // steps create.
        bindData();
        return mView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // show/hide transactions do not rerun onCreateView, so conversations are reloaded here to
        // pick up messages that arrived while hidden; message-center data is not reloaded here.
        if (!hidden) {
            refreshConversations();
        }
    }

    @SuppressLint("InflateParams")
    private void initView() {
        TitleView layTitle = (TitleView) mView.findViewById(R.id.lay_title);
        layTitle.setTitle(R.string.txt_home_message_title);

        swipeMessage = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_home_message);
        swipeMessage.setColorSchemeColors(Constant.BASE_COLOR_1);

        layNotify = (LinearLayout) mView.findViewById(R.id.lay_home_message_notify);
        // 圈子评论与点赞两行和通知、会话使用同一个条目布局
        LinearLayout layClub = (LinearLayout) mView.findViewById(R.id.lay_home_message_club);
        // Both rows are inflated once and rebound in place by refreshMessageCenter, so the click
        // listeners set in initListener stay attached.
        layMoments = LayoutInflater.from(mActivity).inflate(R.layout.item_home_message, null);
        layLiked = LayoutInflater.from(mActivity).inflate(R.layout.item_home_message, null);
        layClub.addView(layMoments);
        layClub.addView(layLiked);
        layConversations = (LinearLayout) mView.findViewById(R.id.lay_home_message_conversations);
    }

    private void initListener() {
        swipeMessage.setOnRefreshListener(this);
        layMoments.setOnClickListener(this);
        layLiked.setOnClickListener(this);
    }

    private void bindData() {
        // The activity may already have fetched a payload before this fragment was created.
        JSONObject data = mActivity.getMessageCenterData();
        if (data != null) {
            setMessageCenterData(data);
        } else {
            // With no payload yet, this draws the empty-state texts from the initial fields.
            refreshMessageCenter();
        }
        refreshConversations();
    }

    /**
     * 重新获取消息中心数据（结果经 ActivityHome 回到 setMessageCenterData）并刷新会话
     */
    @Override
    public void onRefresh() {
        mActivity.getMomentsUnreadCountFromServer();
        // Conversations reload in parallel; finishing this load does not stop the refresh spinner.
        refreshConversations();
    }

    /**
     * 显示消息中心数据；数据格式不对时保留原来的显示
     */
    public void setMessageCenterData(JSONObject data) {
        // The activity may call this before the view exists; the parsed fields are still kept, and
        // the mView check below skips drawing.
        if (swipeMessage != null) {
            swipeMessage.setRefreshing(false);
        }
        try {
            // The parses run in order, so if a later one throws, the fields already assigned stay
            // replaced, but nothing is redrawn.
            mNotifyItems = ItemIMHistoryNotify.parseList(data);
            mMomentsItem = ItemIMHistoryMoments.parseItem(data);
            mLikedItem = ItemIMHistoryLiked.parseItem(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (mView != null) {
            refreshMessageCenter();
        }
    }

    @SuppressLint("InflateParams")
    private void refreshMessageCenter() {
        // Old notice rows are removed first so repeated calls do not stack duplicates.
        layNotify.removeAllViews();
        for (ItemIMHistoryNotify item : mNotifyItems) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_home_message, null);
            ViewHolder holder = new ViewHolder(view);
            ImageUtils.loadImage(mActivity, item.logo, holder.ivAvatar, R.drawable.default_img);
            holder.tvName.setText(item.title);
            holder.tvContent.setText(item.content);
            holder.tvTime.setVisibility(View.GONE);
            holder.tvUnread.setCount(item.unreadCount);

            // mNotifyClickListener reads this tag back to get the notice's title, type and club
            // id.
            view.setTag(item);
            view.setOnClickListener(mNotifyClickListener);
            layNotify.addView(view);
        }

        // 圈子属于俱乐部，没有俱乐部时不显示评论和点赞
        boolean hasClub = SPUtils.getInstance().getCurrentClubId() != 0;
        layMoments.setVisibility(hasClub ? View.VISIBLE : View.GONE);
        layLiked.setVisibility(hasClub ? View.VISIBLE : View.GONE);

        // A new holder only looks up the children of the reused row again; it costs no new
        // inflation.
        ViewHolder momentsHolder = new ViewHolder(layMoments);
        momentsHolder.ivAvatar.setImageResource(R.drawable.ic_home_message_moments);
        momentsHolder.tvName.setText(R.string.txt_home_message_moments);
        // A time of 0 counts as no comments yet. The else branch resets the time and badge so
        // values from an earlier payload do not remain.
        if (mMomentsItem != null && mMomentsItem.time != 0) {
            // isRecomment picks the reply wording over the comment wording; userName fills the
            // string's placeholder.
            momentsHolder.tvContent.setText(getString(mMomentsItem.isRecomment ?
                    R.string.txt_home_message_moments_recomment : R.string.txt_home_message_moments_comment, mMomentsItem.userName));
            // This time is passed to formatTime as milliseconds as received, unlike conversation
            // timestamps, which are seconds.
            momentsHolder.tvTime.setText(formatTime(mMomentsItem.time));
            momentsHolder.tvUnread.setCount(mMomentsItem.unreadCount);
        } else {
            momentsHolder.tvContent.setText(R.string.txt_home_message_moments_empty);
            momentsHolder.tvTime.setText("");
            momentsHolder.tvUnread.setCount(0);
        }

        ViewHolder likedHolder = new ViewHolder(layLiked);
        likedHolder.ivAvatar.setImageResource(R.drawable.ic_home_message_liked);
        likedHolder.tvName.setText(R.string.txt_home_message_liked);
        if (mLikedItem != null && mLikedItem.time != 0) {
            // totalCount is turned into a String to fill the second placeholder of the format
            // string.
            likedHolder.tvContent.setText(getString(R.string.txt_home_message_liked_content,
                    mLikedItem.userName, String.valueOf(mLikedItem.totalCount)));
            likedHolder.tvTime.setText(formatTime(mLikedItem.time));
            likedHolder.tvUnread.setCount(mLikedItem.unreadCount);
        } else {
            likedHolder.tvContent.setText(R.string.txt_home_message_liked_empty);
            likedHolder.tvTime.setText("");
            likedHolder.tvUnread.setCount(0);
        }
    }

    /**
     * 从本地数据库重新读取会话列表
     */
    public void refreshConversations() {
        // Without a view there is nowhere to show results, so no database query is started.
        if (mView == null) {
            return;
        }
        IMDBUtils.getInstance().getAllConversations(new IMDBUtils.GetConversationsCallBack() {
            @Override
            public void getConversations(List<IMConversation> list) {
                // The callback can arrive after the fragment is detached; getString and similar
                // calls would then throw IllegalStateException.
                if (mView == null || !isAdded()) {
                    return;
                }
                // 分组时会带出没有消息的空会话，去掉后按最后一条消息时间倒序
                List<IMConversation> conversations = new ArrayList<>();
                for (IMConversation conversation : list) {
                    if (conversation.lastMessage != null) {
                        conversations.add(conversation);
                    }
                }
                // Newest first: timestamps 1800 and 1700 sort as 1800, then 1700. Integer.compare
                // avoids the overflow that subtracting could cause.
                Collections.sort(conversations, new Comparator<IMConversation>() {
                    @Override
                    public int compare(IMConversation o1, IMConversation o2) {
                        return Integer.compare(o2.lastMessage.timestamp, o1.lastMessage.timestamp);
                    }
                });
                showConversations(conversations);
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showConversations(List<IMConversation> conversations) {
        layConversations.removeAllViews();
        for (IMConversation conversation : conversations) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_home_message, null);
            ViewHolder holder = new ViewHolder(view);

            String userId = String.valueOf(conversation.toId);
            // A placeholder avatar and the raw numeric id are set first, then UserCacheUtils is
            // asked to fill in the real avatar and name.
            holder.ivAvatar.setImageResource(R.drawable.default_avatar);
            UserCacheUtils.setUserAvatar(userId, holder.ivAvatar);
            holder.tvName.setText(userId);
            UserCacheUtils.setUserName(userId, holder.tvName, null);
            holder.tvContent.setText(getMessageSummary(conversation.lastMessage));
            // Timestamps are stored as int seconds; multiplying by 1000L in long avoids int
            // overflow (1,700,000,000 × 1000 does not fit in an int).
            holder.tvTime.setText(formatTime(conversation.lastMessage.timestamp * 1000L));
            holder.tvUnread.setCount(conversation.unreadCount);

            view.setTag(conversation);
            view.setOnClickListener(mConversationClickListener);
            view.setOnLongClickListener(mConversationLongClickListener);
            layConversations.addView(view);
        }
    }

    /**
     * Text messages show their body, images and voice show a fixed label, and other types show
     * nothing. message must not be null; the conversation filter guarantees this.
     */
    private CharSequence getMessageSummary(IMessage message) {
        switch (message.content.getType()) {
            case MESSAGE_TEXT:
                return ((IMessage.Text) message.content).text;
            case MESSAGE_IMAGE:
                return getString(R.string.txt_im_notify_msg_image);
            case MESSAGE_AUDIO:
                return getString(R.string.txt_im_notify_msg_voice);
            default:
                return "";
        }
    }

    /**
     * 今天的显示时间，其余显示日期
     */
    private String formatTime(long millis) {
        // Only today's items show HH:mm. Older ones show MM-dd without a year, so items from
        // different years with the same month and day look alike.
        if (DateUtils.daysFromToday(millis) == 0) {
            return DateUtils.formatDate(millis, "HH:mm");
        }
        return DateUtils.formatDate(millis, "MM-dd");
    }

    private void showDeleteConversationDialog(final IMConversation conversation) {
        DialogUtils.createConfirmDialog(mActivity, getString(R.string.txt_home_message_delete_conversation),
                new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        // Deletes the stored messages for this peer, then reloads. A conversation
                        // left without a last message is dropped by the filter in
                        // refreshConversations.
                        IMDBUtils.getInstance().deleteMessages(conversation.toId);
                        refreshConversations();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        if (v == layMoments) {
            ActivityMomentsHistory.redirectToActivity(mActivity);
        } else if (v == layLiked) {
            // The liked list receives the unread count, or 0 when no payload has been parsed yet.
            ActivityMomentsLikedList.redirectToActivity(mActivity, mLikedItem == null ? 0 : mLikedItem.unreadCount);
        }
    }

    private View.OnClickListener mNotifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemIMHistoryNotify item = (ItemIMHistoryNotify) v.getTag();
            // Opens the notice list with the title, type and club id of the tapped notice.
            ActivityNotificationList.redirectToActivity(mActivity, item.title, item.type, item.clubId);
        }
    };

    private View.OnClickListener mConversationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IMConversation conversation = (IMConversation) v.getTag();
            ActivityIM.redirectToActivity(mActivity, conversation.toId);
        }
    };

    private View.OnLongClickListener mConversationLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            showDeleteConversationDialog((IMConversation) v.getTag());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };

    /**
     * Holds the child views of one item_home_message row; it is built fresh each time rather than
     * stored in a tag, because the tag holds the model.
     */
    private static class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
        BadgeView tvUnread;

        ViewHolder(View view) {
            ivAvatar = (ImageView) view.findViewById(R.id.iv_home_message_item_avatar);
            tvName = (TextView) view.findViewById(R.id.tv_home_message_item_name);
            tvContent = (TextView) view.findViewById(R.id.tv_home_message_item_content);
            tvTime = (TextView) view.findViewById(R.id.tv_home_message_item_time);
            tvUnread = (BadgeView) view.findViewById(R.id.tv_home_message_item_unread);
        }
    }
}
