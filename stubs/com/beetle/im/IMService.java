/*
 * Stand-in for the IM SDK's com.beetle.im.IMService, written from this app's callers (IMUtils,
 * PeerOutbox, ViewIMMessagesList, BaseActivity, ActivityPushMessageTransitional,
 * ActivityMembershipLocation). Only the members they use.
 *
 * It talks to the stand-in relay server.ChatRelay (stubs/server) with that relay's line
 * protocol: on start it connects, on its own thread, to the host and port given by setHost and
 * signs in with the token (AUTH <token> <deviceId> <syncKey>); the system properties im.host and
 * im.port, when set, take precedence over setHost (defaults 127.0.0.1 and 9500). Incoming
 * messages go to the PeerMessageHandler (which passes them on to the peer observers) and their
 * sync key to the SyncKeyHandler; a sent message is acknowledged on the relay's ACK and fails
 * when the relay is unreachable or the connection drops first. All callbacks to the app run on
 * the main looper. A dropped connection is retried every few seconds while started and in the
 * foreground; entering the background closes it.
 */
package com.beetle.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class IMService {
    private static final String TAG = "IMService";

    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 9500;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int RECONNECT_DELAY_S = 3;

    private static final int STATE_UNCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static IMService sInstance;

    public static IMService getInstance() {
        if (sInstance == null) {
            sInstance = new IMService();
        }
        return sInstance;
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Writes to the socket (in order) and the delayed reconnects, off the main thread. */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "IMService-io");
            t.setDaemon(true);
            return t;
        }
    });

    private String mHost;
    private int mPort;
    private String mToken = "";
    private String mDeviceID = "";
    private PeerMessageHandler mPeerMessageHandler;
    private SyncKeyHandler mSyncKeyHandler;
    private GroupNotificationObserver mGroupNotificationObserver;
    private final ArrayList<PeerMessageObserver> mPeerObservers = new ArrayList<>();
    private boolean mReceiverRegistered;

    // Connection state, guarded by this.
    private boolean mStarted;
    private boolean mForeground = true;
    private int mState = STATE_UNCONNECTED;
    /** Bumped by every connect and disconnect: a connection thread of an older one gives up. */
    private int mGeneration;
    private Socket mSocket;
    private OutputStream mOut;
    private ScheduledFuture<?> mReconnect;
    /** Messages sent and not yet acknowledged, by uuid. */
    private final Map<String, IMMessage> mSending = new LinkedHashMap<>();
    /** Messages sent while connecting, written once signed in. */
    private final List<IMMessage> mQueued = new ArrayList<>();

    private IMService() {
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID == null ? "" : deviceID;
    }

    public synchronized void setHost(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public synchronized void setToken(String token) {
        mToken = token == null ? "" : token;
    }

    public void setPeerMessageHandler(PeerMessageHandler handler) {
        mPeerMessageHandler = handler;
    }

    public void setSyncKeyHandler(SyncKeyHandler handler) {
        mSyncKeyHandler = handler;
    }

    public void setGroupNotificationObserver(GroupNotificationObserver observer) {
        mGroupNotificationObserver = observer;
    }

    public void addPeerObserver(PeerMessageObserver observer) {
        if (!mPeerObservers.contains(observer)) {
            mPeerObservers.add(observer);
        }
    }

    public void removePeerObserver(PeerMessageObserver observer) {
        mPeerObservers.remove(observer);
    }

    /** Reconnects at once when the network comes back, rather than at the next retry. */
    public void registerConnectivityChangeReceiver(Context context) {
        if (mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = true;
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connect();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void start() {
        mStarted = true;
        connect();
    }

    public void stop() {
        synchronized (this) {
            mStarted = false;
        }
        disconnect();
    }

    public void enterForeground() {
        synchronized (this) {
            mForeground = true;
        }
        connect();
    }

    public void enterBackground() {
        synchronized (this) {
            mForeground = false;
        }
        disconnect();
    }

    /** True while the message with this uuid waits for the relay's acknowledgement. */
    public synchronized boolean isPeerMessageSending(String uuid) {
        return mSending.containsKey(uuid);
    }

    public void sendPeerMessage(IMMessage msg) {
        synchronized (this) {
            if (mStarted && mState == STATE_CONNECTED) {
                mSending.put(msg.uuid, msg);
                write(mGeneration, messageLine(msg));
                return;
            }
            if (mStarted && mState == STATE_CONNECTING) {
                mSending.put(msg.uuid, msg);
                mQueued.add(msg);
                return;
            }
        }
        Log.i(TAG, "not connected, message failed: " + msg.uuid);
        final String uuid = msg.uuid;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyFailure(uuid);
            }
        });
    }

    /** A message that came another way (a push): handled like one from the relay. */
    public void handleIMMessage(IMMessage msg) {
        deliver(msg);
    }

    private boolean deliver(IMMessage msg) {
        List<PeerMessageObserver> observers = new ArrayList<>(mPeerObservers);
        if (mPeerMessageHandler != null) {
            return mPeerMessageHandler.handleMessage(msg, observers);
        }
        for (PeerMessageObserver ob : observers) {
            ob.onPeerMessage(msg);
        }
        return true;
    }

    private void notifyAck(String uuid) {
        if (mPeerMessageHandler != null) {
            mPeerMessageHandler.handleMessageACK(uuid);
        }
        for (PeerMessageObserver ob : new ArrayList<>(mPeerObservers)) {
            ob.onPeerMessageACK(uuid);
        }
    }

    private void notifyFailure(String uuid) {
        if (mPeerMessageHandler != null) {
            mPeerMessageHandler.handleMessageFailure(uuid);
        }
        for (PeerMessageObserver ob : new ArrayList<>(mPeerObservers)) {
            ob.onPeerMessageFailure(uuid);
        }
    }

    private void postFailures(final List<String> uuids) {
        if (uuids.isEmpty()) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String uuid : uuids) {
                    notifyFailure(uuid);
                }
            }
        });
    }

    // ---- connection ----

    private synchronized void connect() {
        if (!mStarted || !mForeground || mState != STATE_UNCONNECTED || TextUtils.isEmpty(mToken)) {
            return;
        }
        if (mReconnect != null) {
            mReconnect.cancel(false);
            mReconnect = null;
        }
        mState = STATE_CONNECTING;
        final int generation = ++mGeneration;
        String propertyHost = System.getProperty("im.host");
        final String host = !TextUtils.isEmpty(propertyHost) ? propertyHost
                : (!TextUtils.isEmpty(mHost) ? mHost : DEFAULT_HOST);
        Integer propertyPort = Integer.getInteger("im.port");
        final int port = propertyPort != null ? propertyPort : (mPort > 0 ? mPort : DEFAULT_PORT);
        final String token = mToken;
        final String deviceID = mDeviceID;
        final SyncKeyHandler syncKeyHandler = mSyncKeyHandler;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(generation, host, port, token, deviceID, syncKeyHandler);
            }
        }, "IMService-connection");
        t.setDaemon(true);
        t.start();
    }

    private void runConnection(int generation, String host, int port, String token, String deviceID,
                               SyncKeyHandler syncKeyHandler) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                if (generation != mGeneration) {
                    return;
                }
                mSocket = socket;
                mOut = out;
            }
            long syncKey = syncKeyHandler != null ? syncKeyHandler.getSyncKey() : 0;
            out.write(("AUTH " + enc(token) + " " + enc(deviceID) + " " + syncKey + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null || !line.startsWith("OK")) {
                throw new IOException("sign-in refused: " + line);
            }
            synchronized (this) {
                if (generation != mGeneration) {
                    return;
                }
                mState = STATE_CONNECTED;
                for (IMMessage msg : mQueued) {
                    write(generation, messageLine(msg));
                }
                mQueued.clear();
            }
            Log.i(TAG, "connected to " + host + ":" + port);
            while ((line = in.readLine()) != null) {
                received(line);
            }
        } catch (IOException e) {
            Log.i(TAG, "connection to " + host + ":" + port + " ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing
            }
            connectionEnded(generation);
        }
    }

    /** One line from the relay, on the connection thread. */
    private void received(String line) {
        String[] f = line.split(" ", -1);
        if (("ACK".equals(f[0]) || "NACK".equals(f[0])) && f.length >= 2) {
            final String uuid = dec(f[1]);
            final boolean ack = "ACK".equals(f[0]);
            synchronized (this) {
                mSending.remove(uuid);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ack) {
                        notifyAck(uuid);
                    } else {
                        notifyFailure(uuid);
                    }
                }
            });
        } else if ("MSG".equals(f[0]) && f.length >= 7) {
            final long syncKey;
            final IMMessage msg = new IMMessage();
            try {
                syncKey = Long.parseLong(f[1]);
                msg.uuid = dec(f[2]);
                msg.sender = Long.parseLong(f[3]);
                msg.receiver = Long.parseLong(f[4]);
                msg.timestamp = (int) Long.parseLong(f[5]);
                msg.content = dec(f[6]);
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad message line: " + line);
                return;
            }
            if (TextUtils.isEmpty(msg.uuid)) {
                msg.refreshUUID();
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean handled = deliver(msg);
                    if (handled && mSyncKeyHandler != null && syncKey > mSyncKeyHandler.getSyncKey()) {
                        mSyncKeyHandler.saveSyncKey(syncKey);
                    }
                }
            });
        } else if ("NOTIFY".equals(f[0]) && f.length >= 2) {
            final String data = dec(f[1]);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mGroupNotificationObserver != null) {
                        mGroupNotificationObserver.onNotification(data);
                    }
                }
            });
        }
    }

    /** Writes one line on the io thread; a write error closes the connection. */
    private void write(final int generation, final String line) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream out;
                synchronized (IMService.this) {
                    if (generation != mGeneration || mOut == null) {
                        return;
                    }
                    out = mOut;
                }
                try {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    closeSocket(generation);
                }
            }
        });
    }

    private synchronized void closeSocket(int generation) {
        if (generation == mGeneration && mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
                // the connection thread ends and cleans up
            }
        }
    }

    /** The connection thread of this generation ended: pending messages fail, retry later. */
    private void connectionEnded(int generation) {
        List<String> failed;
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            failed = dropConnection();
            if (mStarted && mForeground) {
                mReconnect = mExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, RECONNECT_DELAY_S, TimeUnit.SECONDS);
            }
        }
        postFailures(failed);
    }

    /** Closes the connection at once (stop, background); pending messages fail. */
    private void disconnect() {
        List<String> failed;
        synchronized (this) {
            mGeneration++;
            if (mReconnect != null) {
                mReconnect.cancel(false);
                mReconnect = null;
            }
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException ignored) {
                    // closing
                }
            }
            failed = dropConnection();
        }
        postFailures(failed);
    }

    /** Called holding the lock: forgets the connection, returns the uuids still waiting. */
    private List<String> dropConnection() {
        mState = STATE_UNCONNECTED;
        mSocket = null;
        mOut = null;
        List<String> failed = new ArrayList<>(mSending.keySet());
        mSending.clear();
        mQueued.clear();
        return failed;
    }

    private static String messageLine(IMMessage msg) {
        return "MSG " + enc(msg.uuid) + " " + msg.sender + " " + msg.receiver + " " + msg.timestamp
                + " " + enc(msg.content);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
