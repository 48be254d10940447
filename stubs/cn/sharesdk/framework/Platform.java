// Stand-in for ShareSDK's Platform (cn.sharesdk.framework), written from this project's callers
// (App.logout, ActivityEntryLogin, ActivityEntryBindWechat, DialogShare and the share screens).
// No sign-in or share service stands behind it. A platform holds an authorised account only after
// a test gives it one with setAccount(...); removeAccount clears it. Every action reports to the
// listener that is set when the report runs, posted to the main looper:
//   showUser  - with an account: onComplete(ACTION_USER_INFOR, copy of the account's user data);
//               without one: onError(ACTION_USER_INFOR, ...), as when no client app can sign in.
//   share     - with an account: onComplete(ACTION_SHARE, empty map) when the params hold what
//               their share type needs, else onError; without an account: onError(ACTION_SHARE, ...).
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    /** Action codes passed to the listener. */
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile PlatformActionListener mListener;
    private volatile HashMap<String, Object> mAccount;
    private boolean mSSODisabled;

    protected Platform() {
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** True while the platform holds an authorised account. */
    public boolean isAuthValid() {
        return mAccount != null;
    }

    /**
     * For tests only: gives the platform an authorised account whose user data showUser reports.
     * A null map clears the account.
     */
    public void setAccount(HashMap<String, Object> userInfo) {
        mAccount = userInfo == null ? null : new HashMap<>(userInfo);
    }

    /**
     * The removeCookie argument is ignored here, whereas in ShareSDK passing true also clears the
     * platform's sign-in cookies.
     */
    public void removeAccount(boolean removeCookie) {
        mAccount = null;
    }

    /** Kept only; true disables sign-in through the platform's client app. */
    public void SSOSetting(boolean disabled) {
        mSSODisabled = disabled;
    }

    /** Asks for the user data of an account; null means the signed-in account itself. */
    public void showUser(String account) {
        // With no account this stub posts an error at once, whereas ShareSDK first starts
        // authorisation and reports the user data after it succeeds.
        final HashMap<String, Object> data = mAccount;
        if (data == null) {
            reportError(ACTION_USER_INFOR, new IllegalStateException(getName() + ": no authorised account"));
        } else {
            reportComplete(ACTION_USER_INFOR, new HashMap<>(data));
        }
    }

    public void share(ShareParams params) {
        if (mAccount == null) {
            reportError(ACTION_SHARE, new IllegalStateException(getName() + ": no authorised account"));
            return;
        }
        String problem = params == null ? "no share params" : params.check();
        if (problem != null) {
            reportError(ACTION_SHARE, new IllegalArgumentException(getName() + ": " + problem));
            return;
        }
        reportComplete(ACTION_SHARE, new HashMap<String, Object>());
    }

    private void reportComplete(final int action, final HashMap<String, Object> result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener listener = mListener;
                if (listener != null) {
                    listener.onComplete(Platform.this, action, result);
                }
            }
        });
    }

    private void reportError(final int action, final Throwable throwable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener listener = mListener;
                if (listener != null) {
                    listener.onError(Platform.this, action, throwable);
                }
            }
        });
    }

    /**
     * What to share. With no share type set the text and/or image are shared.
     */
    public static class ShareParams {
        private int mShareType;
        private String mTitle;
        private String mText;
        private String mUrl;
        private String mImageUrl;
        private String mImagePath;
        private Bitmap mImageData;

        public void setShareType(int shareType) {
            mShareType = shareType;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }

        public void setImagePath(String imagePath) {
            mImagePath = imagePath;
        }

        public void setImageData(Bitmap imageData) {
            mImageData = imageData;
        }

        /** Null when the params hold what their type needs, else what is missing. */
        String check() {
            boolean hasImage = mImageData != null || !TextUtils.isEmpty(mImagePath) || !TextUtils.isEmpty(mImageUrl);
            switch (mShareType) {
                case SHARE_TEXT:
                    return TextUtils.isEmpty(mText) ? "no text to share" : null;
                case SHARE_IMAGE:
                    return hasImage ? null : "no image to share";
                case SHARE_WEBPAGE:
                    return TextUtils.isEmpty(mUrl) ? "no url to share" : null;
                default:
                    return hasImage || !TextUtils.isEmpty(mText) ? null : "nothing to share";
            }
        }
    }
}
