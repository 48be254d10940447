/*
 * Stand-in for the IM server that the IM SDK (com.beetle.im, itself replaced by the stand-in in
 * stubs/com/beetle/im) connects to with the host, port and token that IMUtils.register gives it.
 *
 * Line protocol over TCP, UTF-8, one command per line, fields separated by one space; text fields
 * (token, device id, uuid, content, data) are URL-encoded (java.net.URLEncoder, UTF-8):
 *   client -> relay
 *     AUTH <token> <deviceId> <syncKey>     sign in; the relay answers OK <uid> or ERR <reason>
 *                                           (and closes), then sends every stored message for the
 *                                           user whose syncKey is greater than the one given
 *     MSG <uuid> <sender> <receiver> <timestamp> <content>
 *                                           a peer message; answered ACK <uuid> once stored and
 *                                           handed to the receiver's connections, NACK <uuid>
 *                                           when malformed or sent before AUTH
 *     NOTIFY <receiver> <data>              a group notification for a user's open connections;
 *                                           answered NOTIFIED <count of connections reached>
 *   relay -> client
 *     MSG <syncKey> <uuid> <sender> <receiver> <timestamp> <content>
 *     NOTIFY <data>
 * The token names the user: <data folder>/im/tokens.properties (token=uid, re-read at each AUTH)
 * or, failing that, a token made only of digits is the uid itself. The sender of a message is the
 * signed-in user; a timestamp of 0 is replaced by the relay's time (seconds). Messages are kept
 * in memory for the relay's life, with syncKeys that rise across restarts (based on the clock),
 * so a user gets what was sent while away at the next AUTH.
 * AUTH, MSG and NOTIFY are written to the request log (server "im").
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ChatRelay {
    private final File mDataDir;
    private final RequestLog mLog;
    private ServerSocket mServer;
    private volatile boolean mClosed;

    private final Map<Long, List<Conn>> mOnline = new HashMap<>();
    private final Map<Long, List<String[]>> mInbox = new HashMap<>();
    private final List<Conn> mConns = new ArrayList<>();
    private long mLastSyncKey;

    public ChatRelay(File dataDir, RequestLog log) {
        mDataDir = dataDir;
        mLog = log;
    }

    public void start(String bindAddress, int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void close() {
        mClosed = true;
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException ignored) {
            // closing
        }
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(mConns);
        }
        for (Conn c : all) {
            c.close();
        }
    }

    private void acceptLoop() {
        while (!mClosed) {
            try {
                final Socket s = mServer.accept();
                final Conn c = new Conn(s);
                synchronized (this) {
                    mConns.add(c);
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.run();
                    }
                }, "relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!mClosed) {
                    System.err.println("relay accept: " + e);
                }
            }
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The uid a token stands for, or null. */
    private Long uidOf(String token) {
        File f = new File(new File(mDataDir, "im"), "tokens.properties");
        if (f.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                String v = p.getProperty(token);
                if (v != null) {
                    return Long.parseLong(v.trim());
                }
            } catch (IOException | NumberFormatException e) {
                System.err.println("relay tokens: " + e);
            }
        }
        if (token.matches("[0-9]{1,18}")) {
            return Long.parseLong(token);
        }
        return null;
    }

    private synchronized long nextSyncKey() {
        mLastSyncKey = Math.max(mLastSyncKey + 1, System.currentTimeMillis());
        return mLastSyncKey;
    }

    private class Conn {
        private final Socket mSocket;
        private OutputStream mOut;
        private Long mUid;

        Conn(Socket socket) {
            mSocket = socket;
        }

        synchronized void send(String line) {
            try {
                mOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                mOut.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
                // closing
            }
        }

        void run() {
            try {
                mOut = mSocket.getOutputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        handle(line.split(" ", -1));
                    }
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                close();
                synchronized (ChatRelay.this) {
                    mConns.remove(this);
                    if (mUid != null && mOnline.containsKey(mUid)) {
                        mOnline.get(mUid).remove(this);
                    }
                }
            }
        }

        private void handle(String[] f) {
            String cmd = f[0];
            Map<String, Object> fields = new LinkedHashMap<>();
            if ("AUTH".equals(cmd) && f.length >= 2) {
                String token = dec(f[1]);
                Long uid = uidOf(token);
                long syncKey = 0;
                try {
                    syncKey = f.length >= 4 ? Long.parseLong(f[3]) : 0;
                } catch (NumberFormatException ignored) {
                    // no sync key: everything stored
                }
                fields.put("token", token);
                fields.put("deviceId", f.length >= 3 ? dec(f[2]) : "");
                fields.put("syncKey", String.valueOf(syncKey));
                fields.put("uid", uid == null ? "" : String.valueOf(uid));
                mLog.append("im", "AUTH", "", "/auth", "", uid == null ? 401 : 200, fields, null);
                if (uid == null) {
                    send("ERR unknown-token");
                    close();
                    return;
                }
                List<String[]> pending = new ArrayList<>();
                synchronized (ChatRelay.this) {
                    if (mUid != null && mOnline.containsKey(mUid)) {
                        mOnline.get(mUid).remove(this);
                    }
                    mUid = uid;
                    if (!mOnline.containsKey(uid)) {
                        mOnline.put(uid, new ArrayList<Conn>());
                    }
                    mOnline.get(uid).add(this);
                    List<String[]> box = mInbox.get(uid);
                    if (box != null) {
                        for (String[] m : box) {
                            if (Long.parseLong(m[0]) > syncKey) {
                                pending.add(m);
                            }
                        }
                    }
                }
                send("OK " + uid);
                for (String[] m : pending) {
                    send(messageLine(m));
                }
            } else if ("MSG".equals(cmd)) {
                String uuid = f.length >= 2 ? f[1] : "";
                if (mUid == null || f.length < 6) {
                    send("NACK " + uuid);
                    return;
                }
                long receiver;
                long timestamp;
                try {
                    receiver = Long.parseLong(f[3]);
                    timestamp = Long.parseLong(f[4]);
                } catch (NumberFormatException e) {
                    send("NACK " + uuid);
                    return;
                }
                // PeerOutbox sends image and audio messages without a time: the relay stamps them
                if (timestamp == 0) {
                    timestamp = System.currentTimeMillis() / 1000;
                }
                String[] m = {"", uuid, String.valueOf(mUid), String.valueOf(receiver),
                        String.valueOf(timestamp), f[5]};
                fields.put("uuid", dec(uuid));
                fields.put("sender", String.valueOf(mUid));
                fields.put("receiver", String.valueOf(receiver));
                fields.put("timestamp", m[4]);
                fields.put("content", dec(f[5]));
                List<Conn> targets;
                synchronized (ChatRelay.this) {
                    m[0] = String.valueOf(nextSyncKey());
                    if (!mInbox.containsKey(receiver)) {
                        mInbox.put(receiver, new ArrayList<String[]>());
                    }
                    mInbox.get(receiver).add(m);
                    List<Conn> online = mOnline.get(receiver);
                    targets = online == null ? new ArrayList<Conn>() : new ArrayList<>(online);
                }
                mLog.append("im", "MSG", "", "/peer", "", 200, fields, null);
                for (Conn c : targets) {
                    c.send(messageLine(m));
                }
                send("ACK " + uuid);
            } else if ("NOTIFY".equals(cmd) && f.length >= 3) {
                List<Conn> targets;
                long receiver;
                try {
                    receiver = Long.parseLong(f[1]);
                } catch (NumberFormatException e) {
                    send("NOTIFIED 0");
                    return;
                }
                synchronized (ChatRelay.this) {
                    List<Conn> online = mOnline.get(receiver);
                    targets = online == null ? new ArrayList<Conn>() : new ArrayList<>(online);
                }
                fields.put("receiver", String.valueOf(receiver));
                fields.put("data", dec(f[2]));
                mLog.append("im", "NOTIFY", "", "/notify", "", 200, fields, null);
                for (Conn c : targets) {
                    c.send("NOTIFY " + f[2]);
                }
                send("NOTIFIED " + targets.size());
            } else {
                send("ERR unknown-command");
            }
        }

        /** m = {syncKey, uuid, sender, receiver, timestamp, content}, the text fields still encoded. */
        private String messageLine(String[] m) {
            return "MSG " + m[0] + " " + m[1] + " " + m[2] + " " + m[3] + " " + m[4] + " " + m[5];
        }
    }
}
