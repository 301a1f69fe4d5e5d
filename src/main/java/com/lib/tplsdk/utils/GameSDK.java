/*
 * Static entry point for a game SDK on Android: it keeps the current Activity and a few UI
 * switches in static fields, opens the account, loading, welcome and web dialogs on that
 * Activity's UI thread, and builds the service URLs the dialogs call. sdkInit must run first,
 * because nearly every method reads the static activity. Login events from the login and register
 * dialogs go through delegateCallback to whichever listener setupCallback last stored. Web pages
 * open through an SSO path: a cached single-use code is preferred, otherwise one is fetched with
 * the refresh token, and with neither the plain URL opens. Base URLs come from AppConfig
 * overrides, from the oauth host, or from fixed defaults, in that order.
 */
package com.lib.tplsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import account.dialog.DeleteAccountDialog;
import account.dialog.InfoDialog;
import account.dialog.LinkAccountDialog;
import account.dialog.LoadingDialog;
import account.dialog.LoginDialog;
import account.dialog.RegisterDialog;
import account.dialog.SessionClient;
import account.dialog.WelcomeDialog;

import app.util.AppConfig;
import app.util.AuthHelper;

import res.StringRes;

import callback.AccountLinkListener;
import callback.InitListener;
import callback.LoginListener;
import callback.PaymentListener;
import callback.ResultCallback;

import model.LoginMode;
import model.PaymentItem;

public class GameSDK {
    private static final String logTag = "GameSDK";
    /**
     * Set only by sdkInit and shared by every method and dialog here; dialogs are always built
     * against this Activity.
     */
    public static Activity activity = null;
    /**
     * Null until setupCallback runs; while null, events sent through delegateCallback and the
     * logout notice are dropped.
     */
    static LoginListener callback = null;
    /**
     * Public switches assigned by the setters below; the defaults shown apply until a setter is
     * called.
     */
    public static boolean keepLoginSession = true;
    public static boolean showLinkAccountButton = true;
    public static boolean showPlayNowButton = true;
    public static boolean showRegisterButton = true;
    public static boolean loginCancelOutside = false;
    /**
     * Built lazily by showLogin and showRegister and then reused; sdkInit drops both when it
     * receives a different Activity.
     */
    public static LoginDialog mDialogLogin = null;
    public static RegisterDialog mDialogRegister = null;
    // Forwards every event to the callback registered through setupCallback
    static LoginListener delegateCallback = new LoginListener() {
        @Override
        public void onError(String message) {
            // The field is read at the moment each event fires, so a listener set after a dialog
            // was built still receives that dialog's events.
            LoginListener loginListener = GameSDK.callback;
            if (loginListener != null) {
                loginListener.onError(message);
            }
        }

        @Override
        public void onLogout(boolean success) {
            LoginListener loginListener = GameSDK.callback;
            if (loginListener != null) {
                loginListener.onLogout(success);
            }
        }

        @Override
        public void onLoginSuccess(String userId, String username, String accessToken, Long expiresAt) {
            LoginListener loginListener = GameSDK.callback;
            if (loginListener != null) {
                loginListener.onLoginSuccess(userId, username, accessToken, expiresAt);
            }
        }
    };
    /**
     * Taken from LoadingDialog.getInstance on first use and shared by both showLoading overloads
     * and hideLoading.
     */
    private static LoadingDialog loadingDialog = null;

    private static String resolveServiceUrl(String subdomain, String defaultUrl) {
        String oauthBaseUrl = AppConfig.oauthBaseUrl;
        if (oauthBaseUrl != null) {
            if (!oauthBaseUrl.equals("https://oauth.sdk.example") && oauthBaseUrl.startsWith("https://oauth.")) {
                return oauthBaseUrl.replaceFirst("https://oauth\\.", "https://" + subdomain + ".");
            }
        }
        return defaultUrl;
    }

    /**
     * Chooses among three routes: a valid cached SSO code is used at once; with no refresh token
     * the target opens without SSO; otherwise a new code is requested and the page opens only if
     * that succeeds.
     */
    public static void showWebViewWithSso(final String targetUrl) {
        if (activity == null) {
            Log.e(logTag, "Activity is null. Please initialize SDK first.");
            return;
        }
        if (targetUrl == null || targetUrl.isEmpty()) {
            Log.e(logTag, "showWebViewWithSso: targetUrl is empty.");
            return;
        }
        boolean hasValidSsoCode = AuthHelper.hasValidSsoCode(activity);
        Log.d(logTag, "showWebViewWithSso|target=" + targetUrl + "|ssoValid=" + hasValidSsoCode);
        if (hasValidSsoCode) {
            String ssoCode = AuthHelper.getSsoCode(activity);
            // Clearing the code before use means a later call will not find it cached and must
            // fetch a fresh one.
            AuthHelper.clearSsoCode(activity);
            openWebView(buildMobileSsoUrl(ssoCode, targetUrl));
            return;
        }
        String refreshToken = AuthHelper.getRefreshToken(activity);
        if (refreshToken == null || refreshToken.isEmpty()) {
            openWebView(targetUrl);
            return;
        }
        // The spinner stays up while the refresh runs; each callback below hides it first.
        showLoading(activity.getString(StringRes.LOADING_REFRESHING_SESSION));
        // A false return means no refresh was started (getSsoCode reports this as a refresh
        // already in progress), so the spinner is hidden here because no callback of this request
        // will hide it.
        if (!AuthHelper.refreshSsoCode(activity, new ResultCallback() {
            @Override
            public void onError(String msg) {
                GameSDK.hideLoading();
                Log.e(GameSDK.logTag, "showWebViewWithSso refresh failed: " + msg);
                AuthHelper.showToast(GameSDK.activity, GameSDK.activity.getString(StringRes.SSO_ERROR_MESSAGE));
                // On failure the stored session is cleared and no page is opened.
                AuthHelper.clearSession(GameSDK.activity);
            }

            @Override
            public void onSuccess(final String ssoCode) {
                GameSDK.hideLoading();
                AuthHelper.clearSsoCode(GameSDK.activity);
                GameSDK.openWebView(GameSDK.buildMobileSsoUrl(ssoCode, targetUrl));
            }
        })) {
            hideLoading();
        }
    }

    private static String buildMobileSsoUrl(String ssoCode, String targetUrl) {
        try {
            String encodedUrl = URLEncoder.encode(targetUrl, "UTF-8");
            String redirectParam = URLEncoder.encode("/redirect?url=" + encodedUrl, "UTF-8");
            String encodedSsoCode = URLEncoder.encode(ssoCode, "UTF-8");
            return getSsoBaseUrl() + "/mobile-sso?sso_code=" + encodedSsoCode + "&redirect=" + redirectParam;
        } catch (UnsupportedEncodingException e) {
            Log.e(logTag, "buildMobileSsoUrl encode error: " + e.getMessage());
            return targetUrl;
        }
    }

    private static void openWebView(final String url) {
        // The code is masked up to the next &, so other query parameters still show in the log.
        Log.d(logTag, "openWebView|" + url.replaceAll("sso_code=[^&]+", "sso_code=***"));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InfoDialog dialog = new InfoDialog(GameSDK.activity, 99);
                dialog.loadUrl(url);
                dialog.show();
            }
        });
    }

    /**
     * The checks run in order (version, then Activity), and the listener gets onError for the
     * first one that fails. The version is stored before the Activity check, so a call rejected
     * for its context still updates AppConfig.gameVersion. onSuccess is reached only through the
     * completion passed to fetchSdkConfig.
     */
    public static void sdkInit(Context context, String gameVersion, InitListener initListener) {
        if (!setGameVersion(gameVersion)) {
            if (initListener != null) {
                initListener.onError(new IllegalArgumentException("Game version is required: digits-only like \"123\""));
            }
            return;
        }
        if (!(context instanceof Activity)) {
            if (initListener != null) {
                initListener.onError(new IllegalArgumentException("Activity is required"));
            }
            return;
        }
        // Comparison is by reference; calling again with the same Activity keeps the cached
        // dialogs.
        if (activity != context) {
            // Dialogs made for an earlier screen can't be shown on this one
            mDialogLogin = null;
            mDialogRegister = null;
            loadingDialog = null;
        }
        activity = (Activity) context;
        AuthHelper.loadServiceConfig(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Screen size is recorded in pixels of the current display metrics before the config
        // request starts.
        AppConfig.screenWidth = dm.widthPixels;
        AppConfig.screenHeight = dm.heightPixels;
        AuthHelper.fetchSdkConfig(context, () -> GameSDK.notifySuccess(initListener));
    }

    /**
     * Accepts only a whole string of one or more ASCII digits: "123" passes, while null, "", "1.2"
     * and "v1" are rejected and leave the stored version unchanged.
     */
    public static boolean setGameVersion(String gameVersion) {
        Log.e(logTag, "setGameVersion|" + gameVersion);
        if (gameVersion == null || !gameVersion.matches("\\d+")) {
            Log.e(logTag, "setGameVersion rejected: expected digits-only like \"123\"");
            return false;
        }
        AppConfig.gameVersion = gameVersion;
        return true;
    }

    public static void setKeepLoginSession(boolean value) {
        Log.e(logTag, "setKeepLoginSession|" + value);
        keepLoginSession = value;
    }

    public static void setLoginCancelOutside(boolean value) {
        Log.e(logTag, "setLoginCancelOutside|" + value);
        loginCancelOutside = value;
    }

    public static void setShowLinkAccountButton(boolean value) {
        Log.e(logTag, "setShowLinkAccountButton|" + value);
        showLinkAccountButton = value;
    }

    public static void setShowPlayNowButton(boolean value) {
        Log.e(logTag, "setShowPlayNowButton|" + value);
        showPlayNowButton = value;
    }

    public static void setShowRegisterButton(boolean value) {
        Log.e(logTag, "setShowRegisterButton|" + value);
        showRegisterButton = value;
    }

    private static void notifySuccess(InitListener initListener) {
        if (initListener != null) {
            initListener.onSuccess();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding of login events and the logout
     * notice.
     */
    public static void setupCallback(LoginListener loginListener) {
        callback = loginListener;
    }

    /**
     * A new dialog is built on each call and shown from the UI thread; deleteAccount requires
     * sdkInit to have set activity.
     */
    public static void deleteAccount(AccountLinkListener accountLinkListener, boolean shouldLogout) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeleteAccountDialog dialog = new DeleteAccountDialog(GameSDK.activity, accountLinkListener, shouldLogout);
                dialog.resetAndShow();
            }
        });
    }

    /**
     * Does nothing if the dialog was never created or is already hidden; the check runs on the UI
     * thread, like showLoading's work.
     */
    public static void hideLoading() {
        Activity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (GameSDK.loadingDialog != null && GameSDK.loadingDialog.isShowing()) {
                        GameSDK.loadingDialog.dismiss();
                    }
                }
            });
        }
    }

    public static boolean isGuest() {
        return AuthHelper.isGuest(activity);
    }

    /**
     * Logged in means only that a non-empty access token is stored; expiry is not checked here.
     */
    public static boolean isUserLoggedIn() {
        if (activity == null) {
            Log.e(logTag, "Main SDK context is NULL. Are you missing call configure?");
            return false;
        }
        String token = AuthHelper.getAccessToken(activity);
        return token != null && !token.isEmpty();
    }

    /**
     * The guest check and the dialog both run on the UI thread. The dialog receives the listener
     * stored in callback at this moment, not delegateCallback.
     */
    public static void linkAccount(AccountLinkListener accountLinkListener, LoginMode loginMode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only guest accounts can be linked
                if (GameSDK.isGuest()) {
                    new LinkAccountDialog(GameSDK.activity, GameSDK.callback, accountLinkListener, loginMode).resetAndShow();
                } else {
                    accountLinkListener.onError(new Exception("User is not guest"));
                }
            }
        });
    }

    /**
     * onLogout(true) is sent only through the completion that SessionClient.logoutSession invokes.
     */
    public static void logout() {
        SessionClient.logoutSession(activity, () -> {
            LoginListener loginListener = GameSDK.callback;
            if (loginListener != null) {
                loginListener.onLogout(true);
            }
        });
    }

    public static void payment(PaymentItem paymentItem, PaymentListener paymentListener) {
        if (activity == null) {
            Log.e(logTag, "Activity is null. Please initialize SDK first.");
            if (paymentListener != null) {
                paymentListener.onError("Activity is null. Please initialize SDK first.");
            }
            return;
        }
        Log.e(logTag, "GameItemIAPObject is null.");
        if (paymentListener != null) {
            paymentListener.onError("GameItemIAPObject is null.");
        }
    }

    /**
     * Reuses the one loading dialog and updates its text even when it is already showing, so a
     * second call just changes the message.
     */
    public static void showLoading(final String message) {
        Activity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (GameSDK.loadingDialog == null) {
                        GameSDK.loadingDialog = LoadingDialog.getInstance(GameSDK.activity);
                    }
                    GameSDK.loadingDialog.setMessage(message);
                    if (!GameSDK.loadingDialog.isShowing()) {
                        GameSDK.loadingDialog.show();
                    }
                }
            });
        }
    }

    /**
     * The cached dialog is reused across calls, and its loginWithSavedSession decides what is
     * shown.
     */
    public static void showLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameSDK.mDialogLogin == null) {
                    GameSDK.mDialogLogin = new LoginDialog(GameSDK.activity, GameSDK.delegateCallback);
                }
                GameSDK.mDialogLogin.loginWithSavedSession();
            }
        });
    }

    public static void showRegister() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameSDK.mDialogRegister == null) {
                    GameSDK.mDialogRegister = new RegisterDialog(GameSDK.activity, GameSDK.delegateCallback);
                }
                GameSDK.mDialogRegister.resetAndShow();
            }
        });
    }

    /**
     * Unlike openWebView, this builds and shows the dialog on the calling thread rather than
     * posting to the UI thread.
     */
    public static void showWebView(String url) {
        InfoDialog infoDialog = new InfoDialog(activity, 99);
        infoDialog.loadUrl(url);
        infoDialog.show();
    }

    public static void showWebViewID() {
        showWebViewWithSso(getSsoBaseUrl());
    }

    public static void showWebViewPayment() {
        String base = getPaymentBaseUrl();
        if (AppConfig.gameId != null && !AppConfig.gameId.isEmpty()) {
            base = base + "?game_id=" + AppConfig.gameId;
        }
        Log.d(logTag, "showWebViewPayment|" + base);
        showWebViewWithSso(base);
    }

    private static boolean isNonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Precedence: a non-empty AppConfig override, then a host derived from the oauth base, then
     * the fixed default.
     */
    public static String getPaymentBaseUrl() {
        if (isNonEmpty(AppConfig.paymentBaseUrl)) {
            return AppConfig.paymentBaseUrl;
        }
        return resolveServiceUrl("payment", "https://pay.sdk.example");
    }

    public static String getSsoBaseUrl() {
        if (isNonEmpty(AppConfig.ssoBaseUrl)) {
            return AppConfig.ssoBaseUrl;
        }
        return resolveServiceUrl("id", "https://id.sdk.example");
    }

    /**
     * No host is derived here; without an override the fixed support address is used.
     */
    public static String getSupportBaseUrl() {
        if (isNonEmpty(AppConfig.supportBaseUrl)) {
            return AppConfig.supportBaseUrl;
        }
        return "https://support.sdk.example";
    }

    public static void showWebViewSupport() {
        showWebViewWithSso(getSupportBaseUrl());
    }

    /**
     * The stored username is read at call time and may be null if none is saved.
     */
    public static void showWelcome() {
        showWelcome(getUserName());
    }

    public static void showWelcome(final String name) {
        Activity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WelcomeDialog welcomeDialog = new WelcomeDialog(GameSDK.activity, name);
                    welcomeDialog.show();
                }
            });
        }
    }

    /**
     * A null callback makes this return silently. The cached-code, missing-token and
     * refresh-not-started results are posted to the UI thread. Refresh results are passed on from
     * whatever thread AuthHelper calls them on.
     */
    public static void getSsoCode(ResultCallback resultCallback) {
        if (resultCallback == null) {
            return;
        }
        Activity currentActivity = activity;
        if (currentActivity == null) {
            Log.e(logTag, "Activity is null. Please initialize SDK first.");
            resultCallback.onError("Activity is null. Please initialize SDK first.");
            return;
        }
        if (AuthHelper.hasValidSsoCode(currentActivity)) {
            String cachedSsoCode = AuthHelper.getSsoCode(activity);
            AuthHelper.clearSsoCode(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultCallback.onSuccess(cachedSsoCode);
                }
            });
            return;
        }

        String refreshToken = AuthHelper.getRefreshToken(activity);
        if (refreshToken == null || refreshToken.isEmpty()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultCallback.onError(GameSDK.activity.getString(StringRes.SSO_ERROR_MESSAGE));
                }
            });
            return;
        }
        if (!AuthHelper.refreshSsoCode(activity, new ResultCallback() {
            @Override
            public void onError(String msg) {
                resultCallback.onError(msg);
            }

            @Override
            public void onSuccess(String ssoCode) {
                // The cached copy is cleared so the same code is not handed out again by a later
                // call.
                AuthHelper.clearSsoCode(activity);
                resultCallback.onSuccess(ssoCode);
            }
        })) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultCallback.onError("SSO refresh already in progress");
                }
            });
        }
    }

    public static String getUserName() {
        return AuthHelper.getUsername(activity);
    }

    public static Integer getUserId() {
        return AuthHelper.getUserId(activity);
    }

    public static String getDeviceId() {
        return AuthHelper.getCachedAndroidId(activity);
    }

    public static String getAccessToken() {
        return AuthHelper.getAccessToken(activity);
    }

    public static String getTPLAccessToken() {
        return AuthHelper.getTplToken(activity);
    }

    /**
     * Same as showLoading(String) but leaves whatever message the shared dialog last had.
     */
    public static void showLoading() {
        Activity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (GameSDK.loadingDialog == null) {
                        GameSDK.loadingDialog = LoadingDialog.getInstance(GameSDK.activity);
                    }
                    if (!GameSDK.loadingDialog.isShowing()) {
                        GameSDK.loadingDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Each endpoint getter joins a fixed path to AppConfig.oauthBaseUrl as it stands when called,
     * so the endpoints follow any later change to that field.
     */
    public static String getUrlRegister() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/register";
    }

    public static String getUrlLogin() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/login";
    }

    public static String getUrlLoginByAccessToken() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/token";
    }

    public static String getUrlLinkAccount() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/link-account";
    }

    public static String getUrlDeleteAccount() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/delete-account";
    }

    public static String getUrlRefreshToken() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/refresh-token";
    }

    public static String getUrlSendOtp() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/phone/send-otp";
    }

    /**
     * Unlike the others, the payment endpoint is a fixed address not derived from the oauth base.
     */
    public static String getUrlPayment() {
        return "https://iap.sdk.example/sdk/v1/payment";
    }

    public static String getUrlQuickPlay() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/quickplay";
    }

    public static String getUrlLogout() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/logout";
    }

    public static String getUrlSdkConfig() {
        return AppConfig.oauthBaseUrl + "/oauth/v1/sdk/config";
    }
}
