/*
 * Turns a shared, time-ordered list of messages into chat rows for a ListView. getItemViewType
 * maps each message to one of six row kinds from its content type and direction. getView builds a
 * matching IMRowView subclass only when no recycled view is offered, then rebinds the message and
 * a time label on every call. The time label depends on the previous message in the list, so a
 * row's text can change when messages are inserted before it.
 */
package cn.privatra.app.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.im.db.IMessage;
import cn.privatra.app.im.view.row.IMRowImage;
import cn.privatra.app.im.view.row.IMRowText;
import cn.privatra.app.im.view.row.IMRowView;
import cn.privatra.app.im.view.row.IMRowVoice;

import java.util.List;

/**
 * 聊天消息列表
 * <p>
 * 列表数据与 ViewIMMessagesList 共用同一个 List（按时间升序），由其负责 notifyDataSetChanged。
 * 行视图按 内容类型 × 发送/接收 区分，无法识别的内容用文本行显示。
 */
public class AdapterIMMessagesList extends BaseAdapter {

    // 行类型
    private static final int TYPE_TEXT_SENT = 0;
    /**
     * The six constants must stay a dense 0–5 range, because getViewTypeCount returns 6 and
     * ListView requires every view type to fall below that count.
     */
    private static final int TYPE_TEXT_RECEIVED = 1;
    private static final int TYPE_IMAGE_SENT = 2;
    private static final int TYPE_IMAGE_RECEIVED = 3;
    private static final int TYPE_VOICE_SENT = 4;
    private static final int TYPE_VOICE_RECEIVED = 5;

    /**
     * 与上一条消息相隔超过 5 分钟时显示时间
     */
    private static final int TIME_SHOW_INTERVAL = 5 * 60;

    /**
     * The context is kept only to construct new row views in getView.
     */
    private Context mContext;
    /**
     * The list is held by reference and never copied, so additions made by its owner show up on
     * the next refresh.
     */
    private List<IMessage> mMessages;
    /**
     * The callback is attached once to each newly created row and travels with the row when it is
     * recycled.
     */
    private IMRowView.MessagesListCallback mCallback;

    public AdapterIMMessagesList(Context context, List<IMessage> messages, IMRowView.MessagesListCallback callback) {
        mContext = context;
        mMessages = messages;
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public IMessage getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they are not stable across inserts; hasStableIds stays at the
        // BaseAdapter default.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return (TYPE_TEXT_SENT
        // through TYPE_VOICE_RECEIVED).
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        IMessage message = getItem(position);
        // MESSAGE_TEXT and MESSAGE_UNKNOWN both fall to the default branch, so unknown content
        // uses the text row for its direction.
        switch (message.content.getType()) {
            case MESSAGE_IMAGE:
                return message.isSent ? TYPE_IMAGE_SENT : TYPE_IMAGE_RECEIVED;
            case MESSAGE_AUDIO:
                return message.isSent ? TYPE_VOICE_SENT : TYPE_VOICE_RECEIVED;
            default:
                return message.isSent ? TYPE_TEXT_SENT : TYPE_TEXT_RECEIVED;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IMessage message = getItem(position);

        IMRowView rowView;
        // ListView only offers a convertView created for the same view type, so a recycled view
        // already has the right row class and side, and the cast below holds.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case TYPE_IMAGE_SENT:
                case TYPE_IMAGE_RECEIVED:
                    rowView = new IMRowImage(mContext, message.isSent);
                    break;
                case TYPE_VOICE_SENT:
                case TYPE_VOICE_RECEIVED:
                    rowView = new IMRowVoice(mContext, message.isSent);
                    break;
                default:
                    rowView = new IMRowText(mContext, message.isSent);
                    break;
            }
            // Set only at creation; recycled rows keep the listener they were given when first
            // built.
            rowView.setViewOnClickListener(mCallback);
        } else {
            rowView = (IMRowView) convertView;
        }

        // The message and time are rebound on every call, because a recycled row still shows the
        // previous message.
        rowView.setMessage(message);
        rowView.setTime(getTimeString(position));

        return rowView;
    }

    /**
     * 第一条消息，或与上一条相隔超过 5 分钟的消息显示时间，否则返回空字符串（不显示）
     */
    private String getTimeString(int position) {
        // Gaps are measured against the immediately preceding message, not the last one that
        // showed a time. For example, at 0 s, 240 s and 480 s, only the first shows a time,
        // because each gap is 240 ≤ 300.
        IMessage message = getItem(position);
        if (position > 0) {
            IMessage previous = getItem(position - 1);
            // A gap of exactly 300 seconds still hides the time; 301 seconds shows it.
            if (message.timestamp - previous.timestamp <= TIME_SHOW_INTERVAL) {
                return "";
            }
        }

        // The timestamp is an int number of seconds; multiplying by 1000L widens it to long first,
        // so the millisecond value cannot overflow int.
        long millis = message.timestamp * 1000L;
        int offsetDays = DateUtils.daysFromToday(millis);
        // The format is chosen by distance from now: same day gives "HH:mm", same calendar year
        // gives "MM-dd HH:mm", and anything else gives the full date.
        if (offsetDays == 0) {
            return DateUtils.formatDate(millis, "HH:mm");
        } else if (DateUtils.formatDate(millis, "yyyy").equals(DateUtils.formatDate(System.currentTimeMillis(), "yyyy"))) {
            // Reached when the day differs but the four-digit year string matches the current
            // year's.
            return DateUtils.formatDate(millis, "MM-dd HH:mm");
        } else {
            return DateUtils.formatDate(millis, "yyyy-MM-dd HH:mm");
        }
    }
}
