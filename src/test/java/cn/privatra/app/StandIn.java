/*
 * Manages a separate server process, started once per JVM, and the DATA directory shared with it.
 * Tests write answer files under DATA named by request path and read requests back from
 * requests.jsonl in the same directory. start also wipes the app's preferences, database rows,
 * activity stack and static caches, so each test begins like a fresh install. await and
 * awaitRequest idle the paused main looper until a condition holds or until Volley has no
 * outstanding work. That is how a test knows the app has handled every answer.
 */
package cn.privatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import cn.privatra.app.common.db.DBHelper;
import cn.privatra.app.common.util.LanguageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.UserCacheUtils;
import cn.sharesdk.framework.ShareSDK;

/**
 * Test side of stubs/server: starts server.StandInServer once per JVM as a separate process (stopped
 * by its handle when the JVM exits), writes the answers the backend is to give and reads back what
 * the app sent. Settings come from surefire's argLine (pom.xml, standin.settings).
 */
public final class StandIn {
    /**
     * Handle for this class copy only; it is null in a sandbox that did not start the server,
     * which is why start also checks a system property.
     */
    private static Process process;
    /**
     * Passed to the server as its first argument; answers and the request log are exchanged
     * through files here.
     */
    public static final File DATA = new File(System.getProperty("standin.data", "target/standin-data"));

    private StandIn() {
    }

    /**
     * Starts the server (once per JVM) and gives the calling test the app state of a fresh install
     * and a backend that has forgotten earlier tests' answers and requests. Every test's setUp
     * begins with this call.
     */
    public static synchronized void start() throws Exception {
        // Runs on every call, before the already-started check, so each test gets a reset even
        // when the server is up.
        freshApp();
        reset();
        // Robolectric loads this class anew in each sandbox (e.g. a test class with another
        // GraphicsMode), so "already started" is also kept JVM-wide, in a system property.
        if (process != null || System.getProperty("standin.running") != null) {
            return;
        }
        // Happens only on the first start, so files from earlier runs, uploads included, are
        // removed once.
        deleteTree(DATA);
        DATA.mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        // Launches another JVM from this one's java.home; the hosts file, bind address, class path
        // and keystore settings all come from system properties.
        ProcessBuilder pb = new ProcessBuilder(java,
                "-Djdk.net.hosts.file=" + System.getProperty("standin.hosts"),
                "-Dstandin.bind=" + System.getProperty("standin.bind", "127.0.0.1"),
                "-cp", System.getProperty("standin.classes"), "server.StandInServer", DATA.getPath(),
                System.getProperty("standin.keystore"), System.getProperty("standin.storepass"));
        // Merges stderr into stdout so a single reader sees all output and the process cannot
        // block on an unread stream.
        pb.redirectErrorStream(true);
        process = pb.start();
        final Process p = process;
        // Destroys the server when the test JVM exits and waits for it, so the server process does
        // not outlive the run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Blocks until the ready line, echoing the lines before it; reaching end of stream first
        // means the process exited.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("STANDIN READY")) {
                break;
            }
            System.out.println("[standin] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in server did not start");
        }
        // Marks the server as running for every sandbox's copy of this class.
        System.setProperty("standin.running", "true");
        // Keeps reading output on a daemon thread, because a full pipe would stall the server on
        // its next write.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the pipe empty
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * Robolectric gives each test a new Application, but the app's singletons live as long as the
     * sandbox: SPUtils keeps the first test's context (so its preferences), DBHelper that test's
     * database, ActivitiesContainer every activity ever created. Empties them as a new install has them.
     */
    private static void freshApp() throws Exception {
        if (SPUtils.getInstance() == null) {
            return; // no app yet (not a Robolectric test)
        }
        // getSharedPreferences is private in SPUtils, so it is reached by reflection; commit
        // writes synchronously before anything reads the preferences again.
        Method prefs = SPUtils.class.getDeclaredMethod("getSharedPreferences");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.invoke(SPUtils.getInstance())).edit().clear().commit();
        // App.attachBaseContext records the device language in the preferences just emptied
        LanguageUtils.getInstance().init(RuntimeEnvironment.getApplication());

        // page caches (tb_cache), users, reminders and chat messages
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // Lists tables from sqlite_master rather than by name, so every table is emptied;
        // android_metadata and sqlite_ tables are left alone.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String t : tables) {
            if (!t.equals("android_metadata") && !t.startsWith("sqlite_")) {
                // Quoting lets any table name work; only rows are deleted, so the schema stays.
                db.delete("\"" + t + "\"", null, null);
            }
        }

        ActivitiesContainer.getInstance().getActivityStack().clear();
        clearStaticMap(UserCacheUtils.class, "userJsonMap");
        clearStaticMap(ShareSDK.class, "sPlatforms"); // the platforms keep their signed-in accounts
    }

    private static void clearStaticMap(Class<?> cls, String name) throws Exception {
        // Reads a static field (get(null)); the field must hold a Map, or the cast throws
        // ClassCastException.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /** Forgets the answers and the request log of earlier tests (uploads stay). */
    public static void reset() {
        File[] children = DATA.listFiles();
        if (children != null) {
            for (File c : children) {
                // The upyun and im directories are kept; everything else, including the answers
                // and requests.jsonl, is deleted.
                if (!c.getName().equals("upyun") && !c.getName().equals("im")) {
                    deleteTree(c);
                }
            }
        }
    }

    /** Makes the backend answer POST /{path} with the envelope {cn, message, data}. */
    public static void answer(String path, int cn, String message, Object data) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // A null data becomes an empty JSON object, so the envelope always has a data field;
            // put's checked JSONException is rethrown as IOException.
            body.put("cn", cn).put("message", message).put("data", data == null ? new JSONObject() : data);
        } catch (Exception e) {
            throw new IOException(e);
        }
        answerRaw(path, body.toString());
    }

    public static void answerOk(String path, Object data) throws IOException {
        answer(path, 0, "ok", data);
    }

    public static void answerRaw(String path, String body) throws IOException {
        // The path maps to a file under DATA: answer("user/login", ...) writes
        // DATA/user/login.json, creating nested directories first.
        File f = new File(DATA, path + ".json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** Every request logged so far, oldest first. */
    public static List<JSONObject> requests() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        File log = new File(DATA, "requests.jsonl");
        if (log.exists()) {
            // One JSON object per line; blank lines are skipped, and a malformed line throws.
            for (String l : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty()) {
                    list.add(new JSONObject(l));
                }
            }
        }
        return list;
    }

    /** The form fields of the newest request to /{path}, or null when there was none. */
    public static JSONObject lastRequest(String path) throws Exception {
        JSONObject found = null;
        for (JSONObject r : requests()) {
            // Leading slashes are stripped from the logged path before comparing, so pass the path
            // without them; the loop keeps the last match, so the newest request wins.
            if (r.optString("path").replaceAll("^/+", "").equals(path)) {
                found = r.optJSONObject("fields");
                // A request logged without fields still counts and yields an empty object instead
                // of null.
                if (found == null) {
                    found = new JSONObject();
                }
            }
        }
        return found;
    }

    /** Idles the paused main looper until the condition holds (network answers arrive on it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs everything due now on the main looper without moving its clock, so delivered
            // answers are handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Waits until a request to /{path} has been logged and the app's network has gone quiet (every
     * answer handed to the app, the main looper idled after it), and returns the newest form fields.
     */
    public static JSONObject awaitRequest(String path) throws Exception {
        await(() -> lastRequest(path) != null);
        // A one-element array, so the lambda can keep its count between calls.
        final int[] quiet = {0};
        // two looks in a row, the looper idled between them: a delivered answer may send the next request
        await(() -> (quiet[0] = volleyIdle() ? quiet[0] + 1 : 0) >= 2);
        // A final idle handles anything posted after the last look.
        shadowOf(Looper.getMainLooper()).idle();
        return lastRequest(path);
    }

    /**
     * True when every Volley dispatcher thread waits on an empty queue: each request added so far
     * has then been answered and its answer posted to the main looper (a dispatcher posts before
     * it takes the next request).
     */
    private static boolean volleyIdle() throws Exception {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            Field queue;
            // Finds Volley's dispatcher threads by type and reads the private queue field each one
            // takes from.
            if (t instanceof NetworkDispatcher) {
                queue = NetworkDispatcher.class.getDeclaredField("mQueue");
            } else if (t instanceof CacheDispatcher) {
                queue = CacheDispatcher.class.getDeclaredField("mCacheQueue");
            } else {
                continue;
            }
            queue.setAccessible(true);
            boolean waiting = false;
            // A thread counts as waiting when any frame of its stack is a take on a BlockingQueue.
            for (StackTraceElement frame : e.getValue()) {
                waiting |= frame.getMethodName().equals("take") && frame.getClassName().endsWith("BlockingQueue");
            }
            // Busy when a live dispatcher is not parked in take or its queue still holds requests;
            // dead threads are ignored.
            if (t.isAlive() && (!waiting || !((BlockingQueue<?>) queue.get(t)).isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Children are deleted before the directory itself, because File.delete fails on a non-empty
     * directory; a missing file is simply skipped.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
