/*
 * Connects native game code to GameSDK, reporting some results back through native methods. Static
 * setters store login-screen options, and applyLoginConfig pushes them to the SDK each time
 * showLogin presents the form. showLogin ignores repeat calls within one second and tracks one
 * outstanding login request with a generation counter. A login callback claims the request by
 * passing getActiveLoginRequestGeneration's value to consumeLoginCallback, and a 30-second timer
 * drops a request nobody claimed. The other methods wrap single SDK calls (account data, linking,
 * SSO code, deletion, logout, web views), catch and log exceptions, and run UI work on
 * AppActivity's UI thread.
 */
package com.jalnetor.release;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lib.tplsdk.utils.GameSDK;

import org.cocos2dx.cpp.AppActivity;

import callback.AccountLinkListener;
import callback.ResultCallback;
import model.LoginMode;

public class TplGameSdkSupport {
    private static final String TAG = "TplGameSdkSupport";
    /**
     * Any showLogin within 1000 ms of the previous presentation is ignored.
     */
    private static final long LOGIN_PRESENTATION_DEBOUNCE_MS = 1000L;
    private static final int LOGIN_REQUEST_TIMEOUT_MS = 30000;
    /**
     * Increased on every new request, cancel and consume, so a generation captured earlier stops
     * matching once the request it belonged to has ended.
     */
    private static int loginRequestGeneration;
    private static long lastLoginPresentationTime;
    private static boolean loginRequestActive;

    /**
     * volatile so that values written on one thread are seen by applyLoginConfig when it runs on
     * the UI thread inside showLogin.
     */
    private static volatile boolean keepLoginSession = false;
    private static volatile boolean loginCancelOutside = false;
    private static volatile boolean showLinkAccountButton = false;
    private static volatile boolean showPlayNowButton = false;
    private static volatile boolean showRegisterButton = false;

    /**
     * Implemented in native code; receives the outcome of getSsoCode.
     */
    private static native void handleSsoCodeResult(boolean success, String message);
    private static native void handleDeleteAccountCallback(boolean success);

    public static void setKeepLoginSession(boolean value) {
        keepLoginSession = value;
    }

    public static void setLoginCancelOutside(boolean value) {
        loginCancelOutside = value;
    }

    public static void setShowLinkAccountButton(boolean value) {
        showLinkAccountButton = value;
    }

    public static void setShowPlayNowButton(boolean value) {
        showPlayNowButton = value;
    }

    public static void setShowRegisterButton(boolean value) {
        showRegisterButton = value;
    }

    /**
     * Setter calls take effect only when this runs, which showLogin does before every
     * presentation.
     */
    public static void applyLoginConfig() {
        GameSDK.setKeepLoginSession(keepLoginSession);
        GameSDK.setLoginCancelOutside(loginCancelOutside);
        GameSDK.setShowLinkAccountButton(showLinkAccountButton);
        GameSDK.setShowPlayNowButton(showPlayNowButton);
        GameSDK.setShowRegisterButton(showRegisterButton);
    }

    public static void showLogin() {
        runOnUiThreadSafe("showLogin", () -> {
            long now = SystemClock.elapsedRealtime();
            // elapsedRealtime is monotonic: with a previous presentation at 5000 and now 5600, the
            // difference 600 is below 1000 and the call is dropped, while 6200 passes.
            if (now - lastLoginPresentationTime < LOGIN_PRESENTATION_DEBOUNCE_MS) {
                return;
            }
            lastLoginPresentationTime = now;
            applyLoginConfig();
            // An already active request is shown again without a new generation or timer, so the
            // pending callback's generation still matches.
            if (loginRequestActive) {
                try {
                    GameSDK.showLogin();
                } catch (Exception e) {
                    Log.e(TAG, "Error re-presenting login form", e);
                }
                return;
            }
            // Captured so that the timer below acts only on this request and not on a later one.
            final int generation = ++loginRequestGeneration;
            loginRequestActive = true;
            try {
                GameSDK.showLogin();
            } catch (Exception e) {
                // A failed show must not leave a request marked active that no callback will ever
                // claim.
                cancelLoginRequest();
                Log.e(TAG, "Error during showLogin", e);
                return;
            }
            // For example, if request 3 is consumed, the generation becomes 4 and this check
            // fails, doing nothing; if it is never consumed, the request is cleared after 30000
            // ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (loginRequestActive && loginRequestGeneration == generation) {
                    Log.w(TAG, "Login request timed out generation=" + generation);
                    loginRequestActive = false;
                }
            }, LOGIN_REQUEST_TIMEOUT_MS);
        });
    }

    public static void cancelLoginRequest() {
        // Increasing the generation makes captured generations and pending timers stale.
        loginRequestGeneration++;
        loginRequestActive = false;
    }

    public static int getActiveLoginRequestGeneration() {
        // -1 means no request is open; callers hand the returned value to consumeLoginCallback.
        return loginRequestActive ? loginRequestGeneration : -1;
    }

    /**
     * Lets each request be claimed once: with request 5 active, consume(5) returns true and moves
     * to generation 6, inactive, so a duplicate consume(5) returns false.
     */
    public static boolean consumeLoginCallback(int generation) {
        if (!loginRequestActive || loginRequestGeneration != generation) {
            return false;
        }
        loginRequestGeneration++;
        loginRequestActive = false;
        return true;
    }

    public static boolean isGuest() {
        try {
            return GameSDK.isGuest();
        } catch (Exception e) {
            Log.e(TAG, "Error calling GameSDK.isGuest()", e);
            return false;
        }
    }

    public static String getUserNameGameSDK() {
        try {
            String userName = safeString(GameSDK.getUserName());
            // A null or empty name falls back to the numeric user id; the result stays empty if
            // the id is null as well.
            if (userName.isEmpty()) {
                Integer userId = GameSDK.getUserId();
                if (userId != null) {
                    userName = String.valueOf(userId);
                }
            }
            return userName;
        } catch (Exception e) {
            Log.e(TAG, "Error calling GameSDK.getUserName()", e);
            return "";
        }
    }

    public static String getAccessTokenGameSDK() {
        try {
            return safeString(GameSDK.getAccessToken());
        } catch (Exception e) {
            Log.e(TAG, "Error calling GameSDK.getAccessToken()", e);
            return "";
        }
    }

    public static void linkAccountGameSDK(int action) {
        try {
            LoginMode mode;
            // 1 selects auto login, 2 logout, and 0 or any other value NONE.
            switch (action) {
                case 1:
                    mode = LoginMode.AUTO_LOGIN;
                    break;
                case 2:
                    mode = LoginMode.LOGOUT;
                    break;
                case 0:
                default:
                    mode = LoginMode.NONE;
                    break;
            }
            // Success is ignored and errors are only logged; nothing is reported to native code.
            GameSDK.linkAccount(new AccountLinkListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Link account failed", e);
                }
            }, mode);
        } catch (Exception e) {
            Log.e(TAG, "Error calling GameSDK.linkAccount()", e);
        }
    }

    public static void linkAccountGameSDKNone() {
        linkAccountGameSDK(0);
    }

    public static void linkAccountGameSDKAutoLogin() {
        linkAccountGameSDK(1);
    }

    public static void linkAccountGameSDKLogout() {
        linkAccountGameSDK(2);
    }

    public static void showWebViewSupport() {
        Activity activity = AppActivity.getInstance();
        // Without an activity nothing is shown; the failure is only logged.
        if (activity == null) {
            Log.e(TAG, "Cannot show Support WebView: AppActivity is not available");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                GameSDK.showWebViewSupport();
            } catch (Exception e) {
                Log.e(TAG, "Error calling GameSDK.showWebViewSupport()", e);
            }
        });
    }

    public static void showWebViewID() {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.e(TAG, "Cannot show WebView ID: AppActivity is not available");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                GameSDK.showWebViewID();
            } catch (Exception e) {
                Log.e(TAG, "Error calling GameSDK.showWebViewID()", e);
            }
        });
    }

    public static void getSsoCode() {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            // Reported as a failure so native code still gets a result when no activity exists.
            handleSsoCodeResult(false, "AppActivity is not available");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                GameSDK.getSsoCode(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        handleSsoCodeResult(true, result != null ? result : "");
                    }

                    @Override
                    public void onError(String error) {
                        handleSsoCodeResult(false, error != null ? error : "Failed to get SSO code");
                    }
                });
            } catch (Exception e) {
                // An exception thrown at call time is reported with its message, or the default
                // text when the message is null.
                handleSsoCodeResult(false, e.getMessage() != null ? e.getMessage() : "Failed to get SSO code");
                Log.e(TAG, "Error calling GameSDK.getSsoCode()", e);
            }
        });
    }

    public static void deleteAccountGameSDK() {
        try {
            GameSDK.deleteAccount(new AccountLinkListener() {
                @Override
                public void onSuccess() {
                    handleDeleteAccountCallback(true);
                }

                @Override
                public void onError(Exception e) {
                    handleDeleteAccountCallback(false);
                    Log.e(TAG, "Delete account failed", e);
                }
            }, true);
        } catch (Exception e) {
            // An exception thrown at call time is reported to native code as a failure, the same
            // as an SDK error.
            handleDeleteAccountCallback(false);
            Log.e(TAG, "Error calling GameSDK.deleteAccount()", e);
        }
    }

    public static void logoutGameSDK() {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.e(TAG, "Cannot logout: AppActivity is not available");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // Cancelling first means no later login callback can claim a request started
                // before logout.
                cancelLoginRequest();
                GameSDK.logout();
            } catch (Exception e) {
                Log.e(TAG, "Error calling GameSDK.logout()", e);
            }
        });
    }

    /**
     * Returns {id, userName, token}, filling each null or empty argument from GameSDK; if the SDK
     * throws, values already resolved are kept. Example: ("", null, "t") with an SDK name of ""
     * and id 42 gives {"42", "42", "t"}.
     */
    public static String[] resolveLoginCredentials(String id, String userName, String token) {
        String resolvedUserId = safeString(id);
        String resolvedUserName = safeString(userName);
        String resolvedToken = safeString(token);

        try {
            if (resolvedUserName.isEmpty()) {
                resolvedUserName = safeString(GameSDK.getUserName());
            }
            if (resolvedToken.isEmpty()) {
                resolvedToken = safeString(GameSDK.getAccessToken());
            }
            if (resolvedUserId.isEmpty()) {
                Integer userId = GameSDK.getUserId();
                if (userId != null) {
                    resolvedUserId = String.valueOf(userId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to resolve login credentials from GameSDK", e);
        }

        // The id stands in for the name even when the SDK lookup above threw.
        if (resolvedUserName.isEmpty() && !resolvedUserId.isEmpty()) {
            resolvedUserName = resolvedUserId;
        }

        return new String[]{resolvedUserId, resolvedUserName, resolvedToken};
    }

    private static String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * The caller returns at once while the action runs later on the UI thread; a missing activity
     * or an exception from the action is logged with the operation name.
     */
    private static void runOnUiThreadSafe(String operation, Runnable action) {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.e(TAG, "Cannot " + operation + ": AppActivity is not available");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                action.run();
            } catch (Exception e) {
                Log.e(TAG, "Error during " + operation, e);
            }
        });
    }
}
