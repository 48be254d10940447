/*
 * Stores instant-messaging messages in a per-user SQLite table and reads them back as IMessage
 * objects or per-peer IMConversation summaries. init builds the table name from the user id and
 * creates the table. Most calls post their work to mHandler, so it runs later on that handler's
 * thread, and reads hand their results to callbacks. Until init has set mTableName, every public
 * method returns early, and the callback versions pass back an empty list. getContentValues and
 * getItemFromCursorRow convert between messages and rows, storing the flags as 1 or 0 and deriving
 * the peer id and isSent from the current user id.
 */
package cn.privatra.app.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import cn.privatra.app.common.db.DBHelper;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.im.model.IMConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * IM 消息 数据库工具类
 */
public class IMDBUtils {
    private final String TAG = "IMDBUtils";

    /**
     * init appends the current user id and the SPUtils dev-server value to this prefix, so each
     * user and each server setting gets its own table.
     */
    private final String TABLE_NAME_PREFIX = "tb_im_messages_v1_";
    private final String COL_UUID = "uuid";
    private final String COL_TO_ID = "to_id";
    private final String COL_SENDER = "sender";
    private final String COL_RECEIVER = "receiver";
    private final String COL_TIMESTAMP = "timestamp";
    private final String COL_CONTENT = "content";
    private final String COL_FAILURE = "failure";
    private final String COL_ACK = "ack";
    private final String COL_READ = "read";
    private final String COL_LISTENED = "listened";

    /**
     * The %s is filled with the table name by checkTableExist. The column order here is the index
     * order that getItemFromCursorRow reads, from uuid at 0 to listened at 9, so adding or
     * reordering columns means changing both.
     */
    private final String SQL_CREATE_TABLE = " CREATE TABLE IF NOT EXISTS %s ("
            + COL_UUID + " CHAR(36) PRIMARY KEY ,"
            + COL_TO_ID + " INT ,"
            + COL_SENDER + " INT ,"
            + COL_RECEIVER + " INT ,"
            + COL_TIMESTAMP + " INT ,"
            + COL_CONTENT + " TEXT ,"
            + COL_FAILURE + " INT ,"
            + COL_ACK + " INT ,"
            + COL_READ + " INT ,"
            + COL_LISTENED + " INT "
            + " )  ";

    private long mCurrentId;
    /**
     * Stays null until init runs, and every public method checks it before touching the database.
     */
    private String mTableName;

    /**
     * Created on the first call. mHandler is built along with the instance, so that first call's
     * thread must have a Looper, and it becomes the thread where all posted work runs.
     */
    public static IMDBUtils getInstance() {
        if (sInstance == null) {
            sInstance = new IMDBUtils();
        }

        return sInstance;
    }

    private static IMDBUtils sInstance;

    private IMDBUtils() {
    }

    private SQLiteDatabase getWritableDatabase() {
        return DBHelper.getInstance().getWritableDatabase();
    }

    private SQLiteDatabase getReadableDatabase() {
        return DBHelper.getInstance().getReadableDatabase();
    }

    /**
     * Must run before any other call. Calling it again with another id moves all later operations
     * to that user's table and creates the table if needed.
     */
    public void init(long currentId) {
        mCurrentId = currentId;
        mTableName = TABLE_NAME_PREFIX + mCurrentId + SPUtils.getInstance().getIsDevServer();

        checkTableExist(); // 判断该表是否创建
    }

    private Handler mHandler = new Handler();

    /**
     * Runs synchronously on the caller's thread and returns true when at least one row has this
     * uuid.
     */
    private boolean isExists(String uuid) {
        SQLiteDatabase db = getReadableDatabase();

        String where = COL_UUID + " = ?";
        Cursor cursor = db.query(mTableName, null, where, new String[]{String.valueOf(uuid)}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            DBHelper.close(db, cursor);
        }
    }

    public void insertIfNotExists(final IMessage message) {
        if (mTableName == null) {
            return;
        }

        // The check runs on the handler thread. insertMessage then posts again, so the row is
        // written in a later handler turn than the check.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isExists(message.getUUID())) {
                    return;
                }

                insertMessage(message);
            }
        });
    }

    public void insertMessage(final IMessage message) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = getContentValues(message);
                SQLiteDatabase db = getWritableDatabase();
                // insert returns the new row id, or -1 on error, for example a uuid that is
                // already the primary key of another row. The value is only logged.
                long row = db.insert(mTableName, null, cv);
                Log.e(TAG, "insertMessage: " + row);
            }
        });
    }

    public void removeMessage(final String UUID) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getWritableDatabase();
                int row = db.delete(mTableName, COL_UUID + " = ?", new String[]{String.valueOf(UUID)});
                Log.e(TAG, "removeMessage: " + row);
            }
        });
    }

    public void updateMessage(final IMessage message) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = getContentValues(message);
                SQLiteDatabase db = getWritableDatabase();
                db.update(mTableName, cv, COL_UUID + " = ?", new String[]{String.valueOf(message.getUUID())});
            }
        });
    }

    public void getMessage(final String UUID, final GetMessageCallBack callBack) {
        if (mTableName == null) {
            callBack.getMessage(new ArrayList<IMessage>());
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getReadableDatabase();
                ArrayList<IMessage> dst = new ArrayList<>();

                Cursor cursor = db.query(mTableName, null, COL_UUID + " = ?", new String[]{String.valueOf(UUID)}, null, null, null);
                try {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        dst.add(getItemFromCursorRow(cursor));
                    }
                } finally {
                    DBHelper.close(db, cursor);
                    // The callback runs in finally, after the close, so it fires with an empty
                    // list when no row matches and with one message otherwise.
                    callBack.getMessage(dst);
                }
            }
        });
    }

    public void getMessages(final long toId, final int toTime, final int count, final GetMessageCallBack callBack) {
        if (mTableName == null) {
            callBack.getMessage(new ArrayList<IMessage>());
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getReadableDatabase();

                ArrayList<IMessage> dst = new ArrayList<>();

                // Matches messages in either direction with the peer. toId is concatenated into
                // the SQL as a number.
                StringBuilder selection = new StringBuilder("( " + COL_RECEIVER + " = " + toId + " OR " + COL_SENDER + " = " + toId + " )");
                // A toTime of 0 means there is no upper time bound.
                if (toTime != 0) {
                    selection.append(" AND ").append(COL_TIMESTAMP).append(" <= ").append(toTime);
                }

                // LIMIT is attached to the ORDER BY clause. For example, toTime 1000 and count 20
                // give up to 20 rows with timestamp at most 1000, newest first.
                String orderBy = COL_TIMESTAMP + " DESC LIMIT " + count;

                Cursor cursor = db.query(mTableName, null, selection.toString(), null, null, null, orderBy);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            dst.add(getItemFromCursorRow(cursor));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // The callback fires from finally, before the close, so it still gets the rows
                    // read so far if reading throws.
                    callBack.getMessage(dst);
                    DBHelper.close(db, cursor);
                }
            }
        });

    }

    public void getAllConversations(final GetConversationsCallBack callBack) {
        if (mTableName == null) {
            callBack.getConversations(new ArrayList<IMConversation>());
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<IMConversation> dst = new ArrayList<>();

                SQLiteDatabase db = getReadableDatabase();

                // Sorting by to_id and then timestamp keeps each peer's messages next to each
                // other and in time order, which the grouping loop depends on.
                Cursor cursor = db.query(mTableName, null, null, null, null, null, COL_TO_ID + " , " + COL_TIMESTAMP);
                try {
                    List<IMessage> messages = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        messages.add(getItemFromCursorRow(cursor));
                    }

                    IMConversation currentConversation = new IMConversation();
                    for (IMessage message : messages) {
                        // The peer is the receiver for messages the current user sent and the
                        // sender for messages they received, so both directions group under one
                        // id.
                        long toId = message.isSent ? message.receiver : message.sender; // 统一将 toId 赋值为 会话 左侧的用户 ID
                        // A change of peer from the previous message closes the current
                        // conversation and starts a new one. For example, peers 5, 5, 7 switch at
                        // the first 5 and again at 7.
                        if (currentConversation.toId != toId) { // 如果数据表记录中的用户 ID 与 当前记录中的用户 ID ，表示从记录中随意两个会话的分界线
                            dst.add(currentConversation); // 将当前会话添加到 Java 列表中

                            currentConversation = new IMConversation(); // 开启新的会话
                            currentConversation.toId = toId;
                        }

                        // Overwritten on each pass, so with rows in ascending timestamp it ends as
                        // the peer's latest message.
                        currentConversation.lastMessage = message;
                        // Only received messages that are not yet read count as unread.
                        if (!message.isSent && !message.isRead()) {
                            currentConversation.unreadCount++;
                        }
                    }

                    dst.add(currentConversation); // 处理完之后，将当前会话也添加至 Java 列表中
                } finally {
                    callBack.getConversations(dst);
                    DBHelper.close(db, cursor);
                }
            }
        });
    }

    public void deleteMessages(final long toId) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getWritableDatabase();
                // Removes the messages in both directions with that peer.
                db.delete(mTableName, COL_RECEIVER + " = " + toId + " OR " + COL_SENDER + " = " + toId, null);
            }
        });
    }

    /**
     * Unlike most methods here, this one runs synchronously on the caller's thread and returns the
     * count directly.
     */
    public int getUnreadMessagesCount() {
        if (mTableName == null) {
            return 0;
        }

        SQLiteDatabase db = getReadableDatabase();

        // 我收到的未读消息
        String selection = COL_RECEIVER + " = " + mCurrentId + " AND " + COL_READ + " = 0";
        // The ordering has no effect on the count returned.
        String orderBy = COL_SENDER + " , " + COL_TIMESTAMP;

        Cursor cursor = db.query(mTableName, null, selection, null, null, null, orderBy);

        try {
            return cursor.getCount();
        } finally {
            DBHelper.close(db, cursor);
        }
    }

    public void changeMessageFailureStatus(final String uuid, final boolean isFailure) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                // A Boolean in ContentValues is stored as 1 or 0, which getItemFromCursorRow reads
                // back by comparing with 1.
                cv.put(COL_FAILURE, isFailure);

                SQLiteDatabase db = getWritableDatabase();
                db.update(mTableName, cv, COL_UUID + " = ?", new String[]{String.valueOf(uuid)});
            }
        });
    }

    public void changeMessageAckStatus(final String uuid, final boolean isAck) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put(COL_ACK, isAck);

                SQLiteDatabase db = getWritableDatabase();
                db.update(mTableName, cv, COL_UUID + " = ?", new String[]{String.valueOf(uuid)});
            }
        });
    }

    public void changeMessageListenedStatus(final String uuid, final boolean isListened) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put(COL_LISTENED, isListened);

                SQLiteDatabase db = getWritableDatabase();
                db.update(mTableName, cv, COL_UUID + " = ?", new String[]{String.valueOf(uuid)});
            }
        });
    }

    public void changeMessageReadStatus(final long toId) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put(COL_READ, true);

                SQLiteDatabase db = getWritableDatabase();
                // Marks every message whose sender is toId as read. Messages the current user sent
                // to toId are left as they are.
                db.update(mTableName, cv, COL_SENDER + " = " + toId, null);
            }
        });
    }

    public void updateMessageContentUrl(final IMessage.MessageContent content) {
        if (mTableName == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                // Only the content column changes, in the row whose uuid matches the content's
                // uuid.
                cv.put(COL_CONTENT, content.getRaw());

                SQLiteDatabase db = getWritableDatabase();
                db.update(mTableName, cv, COL_UUID + " = ?", new String[]{String.valueOf(content.getUUID())});
            }
        });
    }

    private ContentValues getContentValues(IMessage message) {
        ContentValues cv = new ContentValues();

        cv.put(COL_UUID, message.getUUID());
        // to_id holds the peer. With current user 10, a message from 10 to 20 and one from 20 to
        // 10 both store 20.
        cv.put(COL_TO_ID, (message.sender != mCurrentId) ? message.sender : message.receiver);
        cv.put(COL_SENDER, message.sender);
        cv.put(COL_RECEIVER, message.receiver);
        cv.put(COL_TIMESTAMP, message.timestamp);
        cv.put(COL_CONTENT, message.content.getRaw());

        cv.put(COL_FAILURE, (message.isFailure() ? 1 : 0));
        cv.put(COL_ACK, (message.isAck() ? 1 : 0));
        cv.put(COL_READ, (message.isRead() ? 1 : 0));
        cv.put(COL_LISTENED, (message.isListened() ? 1 : 0));

        return cv;
    }

    /**
     * Reads by column position, so the cursor must come from a query that returns all columns in
     * table order, as the null projections here do.
     */
    private IMessage getItemFromCursorRow(Cursor cursor) {
        IMessage message = new IMessage();

        message.sender = cursor.getInt(2);
        message.receiver = cursor.getInt(3);
        message.timestamp = cursor.getInt(4);
        message.setContent(cursor.getString(5));

        message.setFailure(cursor.getInt(6) == 1);
        message.setAck(cursor.getInt(7) == 1);
        message.setRead(cursor.getInt(8) == 1);
        message.setListened(cursor.getInt(9) == 1);

        // isSent is not stored in the table. It is true when the sender is the current user.
        message.isSent = (message.sender == mCurrentId);

        return message;
    }

    private void checkTableExist() {
        if (mTableName == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        // 查询表是否存在
        boolean tableExists = false;
        // The count of matching sqlite_master entries is 1 if the table exists and 0 if it does
        // not.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", mTableName});
        try {
            if (cursor.moveToFirst()) {
                tableExists = (cursor.getInt(0) > 0);
            }
        } finally {
            // Only the cursor is closed, because the database is still used by execSQL below.
            cursor.close();
        }

        if (!tableExists) { // 未创建该表，则创建
            db.execSQL(String.format(SQL_CREATE_TABLE, mTableName));
        }
    }

    /**
     * Called on the handler thread, or directly on the caller's thread when init has not run yet.
     */
    public interface GetMessageCallBack {
        void getMessage(ArrayList<IMessage> list);
    }

    public interface GetConversationsCallBack {
        void getConversations(List<IMConversation> list);
    }
}
