// Stand-in for ShareSDK's PlatformActionListener (cn.sharesdk.framework), written from this
// project's many implementations (login, bind and share screens): the outcome of a platform action.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    /** The action succeeded; for a user request the map holds the account's user data. */
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
