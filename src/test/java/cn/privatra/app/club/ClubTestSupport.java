/*
 * Static helpers for the club tests. They give the Robolectric application context, poll a
 * condition while moving the main looper's clock, and push decoded text into a scan screen.
 */
package cn.privatra.app.club;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import cn.privatra.app.common.activity.BaseActivityScan;

/** Small helpers shared by the club module's tests: the app, the looper clock while waiting, scans. */
public final class ClubTestSupport {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ClubTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Like StandIn.await, but the looper clock moves too, so delayed messages are delivered. */
    public static void awaitClock(Callable<Boolean> condition) throws Exception {
        // The 10-second limit is real wall time. Each pass moves the main looper 50 ms of virtual
        // time, checks the condition, then sleeps 20 ms real time so other threads can progress.
        // An AssertionError is thrown at the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Hands decoded text to a scan screen the way its camera path does once a frame is read. */
    public static void scan(BaseActivityScan screen, String text) throws Exception {
        // The method is looked up on BaseActivityScan itself, so any subclass instance works.
        // setAccessible is needed because the method is not public. Exceptions thrown inside it
        // arrive wrapped in InvocationTargetException.
        Method decoded = BaseActivityScan.class.getDeclaredMethod("onFrameDecoded", String.class);
        decoded.setAccessible(true);
        decoded.invoke(screen, text);
    }
}
