/*
 * Keeps an ordered registry of live activities in one shared stack, where the last entry is the
 * current screen. Entries are added and removed only through addActivity and removeActivity. The
 * finish helpers just call finish(), so the stack shrinks later, when those removals happen. Every
 * finish loop walks a copy of the stack, so removals during the walk cannot disturb it.
 * finishAllActivitiesUntilHome either reuses a surviving home page or starts a new one from the
 * current activity.
 */
package cn.privatra.app;

import android.app.Activity;

import cn.privatra.app.entry.activity.ActivityEntryLogin;
import cn.privatra.app.home.activity.ActivityHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 应用内存活 Activity 的登记表<br/>
 * BaseActivity 在 onCreate 时登记、onDestroy 时移除，栈顶（最后一个）为当前 Activity。
 * 只应在主线程使用。
 */
public class ActivitiesContainer {
    private static ActivitiesContainer instance;

    private final Stack<Activity> mActivityStack = new Stack<>();

    private ActivitiesContainer() {
    }

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot each build a
     * separate stack.
     */
    public static synchronized ActivitiesContainer getInstance() {
        if (instance == null) {
            instance = new ActivitiesContainer();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Null and already-registered activities are ignored, so each activity appears at most
        // once.
        if (activity != null && !mActivityStack.contains(activity)) {
            mActivityStack.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        mActivityStack.remove(activity);
    }

    /**
     * 当前（最后登记的）Activity，没有时返回 null
     */
    public Activity getCurrentActivity() {
        if (mActivityStack.isEmpty()) {
            return null;
        }
        return mActivityStack.lastElement();
    }

    /**
     * 按登记顺序排列的 Activity 列表，最后一个为当前 Activity。
     * 返回的是栈本身，遍历时结束 Activity 不会改变它（移除发生在 onDestroy）。
     */
    public List<Activity> getActivityStack() {
        return mActivityStack;
    }

    public boolean isInStack(Activity activity) {
        return mActivityStack.contains(activity);
    }

    /**
     * 结束指定类的所有 Activity
     */
    public void finishSpecialActivities(Class<? extends Activity> cls) {
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            // Exact class comparison: subclasses of cls are left running.
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }

    /**
     * 结束所有 Activity
     */
    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            activity.finish();
        }
    }

    /**
     * 结束首页以外的所有 Activity，并让首页切换到指定页；首页不在栈中时打开首页
     *
     * @param pageIndex 首页的页面序号
     */
    public void finishAllActivitiesUntilHome(int pageIndex) {
        ActivityHome home = null;
        // Taken before finishing: a finishing Activity can still start the home page.
        Activity current = getCurrentActivity();
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            // A home page that is already finishing is finished again rather than kept. If several
            // live home pages exist, all are kept and the last one in stack order is switched.
            if (activity instanceof ActivityHome && !activity.isFinishing()) {
                home = (ActivityHome) activity;
            } else {
                activity.finish();
            }
        }
        if (home != null) {
            home.switchToPosition(pageIndex);
        } else {
            // With an empty stack, the application object serves as the context for starting the
            // home page.
            ActivityHome.redirectToActivity(current != null ? current : App.getInstance());
        }
    }

    /**
     * 结束登录页以外的所有 Activity（登录页由调用方先行打开）
     */
    public void finishAllActivitiesUntilLoginPage() {
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            if (!(activity instanceof ActivityEntryLogin)) {
                activity.finish();
            }
        }
    }
}
