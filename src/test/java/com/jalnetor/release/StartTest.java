/*
 * Exercises SDK start-up against the account server. init validates the game version, reads the
 * config endpoint and applies its fields, features and environment to AppConfig and GameSDK, and
 * falls back to production when the server cannot be reached. Other tests read the session back
 * through GameSDK and TplGameSdkSupport after login. The last two check that the loading and login
 * dialogs belong to the activity that is currently live.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.widget.ImageView;

import com.lib.tplsdk.utils.GameSDK;

import account.dialog.LoadingDialog;
import account.dialog.LoginDialog;
import app.util.AppConfig;
import app.util.AuthHelper;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Start and init, session queries and the loading indicator (PLAN.md jobs 1, 10, 11). */
public class StartTest extends GameHarness {

    @Test
    public void initAppliesServerConfigAndEnvironment() throws Exception {
        JSONObject settings = settings();
        settings.getJSONObject("fields").put("email_enabled", true).put("phone_enabled", true)
                .put("phone_otp_required", true).put("identity_card_enabled", true)
                .put("full_name_enabled", false).put("dob_enabled", true).put("min_registration_age", 16);
        settings.getJSONObject("features").put("quickplay_enabled", false).put("register_enabled", false);
        // Every address points at a dev host, but sso_url ends in a slash and support_url uses
        // http, so the assertions below show how each is cleaned or refused.
        settings.put("environment", new JSONObject().put("url", "https://oauth.dev.gamesdk.example").put("is_dev", true)
                .put("sso_url", "https://id.dev.gamesdk.example/").put("payment_url", "https://pay.dev.gamesdk.example")
                .put("support_url", "http://support.dev.gamesdk.example"));
        writeSettings(settings);

        assertEquals("success", init("7"));

        assertTrue(AppConfig.showEmail && AppConfig.requirePhone && AppConfig.requireOtp && AppConfig.requireIdentityCard);
        assertFalse(AppConfig.requireFullName);
        assertTrue(AppConfig.requireDob);
        assertEquals(16, AppConfig.minAge);
        assertFalse(AppConfig.quickplayEnabled || AppConfig.registerEnabled);
        assertTrue(AuthHelper.isDevEnvironmentActive());
        assertEquals("https://id.dev.gamesdk.example", GameSDK.getSsoBaseUrl());
        assertEquals("https://pay.dev.gamesdk.example", GameSDK.getPaymentBaseUrl());
        // Only https addresses are taken; the support page stays on its default.
        assertEquals("https://support.sdk.example", GameSDK.getSupportBaseUrl());
        // The dev host is used only once the player ticks it on the login form.
        assertEquals("https://oauth.gamesdk.example", AppConfig.oauthBaseUrl);
        assertEquals("demo_game", AppConfig.gameCode);
    }

    @Test
    public void versionThatIsNotDigitsOnlyIsRejected() throws Exception {
        // The config count is taken before init, so an unchanged count proves the version was
        // refused before any request reached the server.
        int configCalls = server.calls("config");
        assertEquals("error: Game version is required: digits-only like \"123\"", init("1.0"));
        assertEquals(configCalls, server.calls("config"));
    }

    @Test
    public void unreachableServerFallsBackToProduction() throws Exception {
        // Dev mode, its hosts and the stored dev checkbox are all set before the server stops, so
        // each assertion afterwards shows a value that init reset when the config request failed.
        AppConfig.isDev = true;
        AppConfig.devUrl = "https://oauth.dev.gamesdk.example";
        AppConfig.ssoBaseUrl = "https://id.dev.gamesdk.example";
        AuthHelper.saveDevEnvChecked(activity, true);
        stopAccountServer();

        // init still reports success with no server to answer.
        assertEquals("success", init("7"));

        assertFalse(AppConfig.isDev);
        assertEquals("", AppConfig.ssoBaseUrl);
        assertEquals("https://oauth.gamesdk.example", AppConfig.oauthBaseUrl);
        assertFalse(AuthHelper.isDevEnvChecked(activity));
    }

    @Test
    public void sessionQueriesAnswerFromTheStoredSession() throws Exception {
        assertFalse(GameSDK.isUserLoggedIn());
        assertEquals("", TplGameSdkSupport.getAccessTokenGameSDK());

        loginAsAlice();

        assertTrue(GameSDK.isUserLoggedIn());
        assertFalse(GameSDK.isGuest());
        assertFalse(TplGameSdkSupport.isGuest());
        assertEquals("alice", GameSDK.getUserName());
        assertEquals("alice", TplGameSdkSupport.getUserNameGameSDK());
        // 1000 is the first user id AccountServer hands out, since nextUserId starts there. The
        // tpl- prefix below matches the tpl_token it builds from the access token.
        assertEquals(Integer.valueOf(1000), GameSDK.getUserId());
        String token = GameSDK.getAccessToken();
        assertFalse(token.isEmpty());
        assertEquals(token, TplGameSdkSupport.getAccessTokenGameSDK());
        assertEquals("tpl-" + token, GameSDK.getTPLAccessToken());
        assertFalse(GameSDK.getDeviceId().isEmpty());
        // With null and empty arguments, resolveLoginCredentials fills id, name and token from the
        // stored session, in that order.
        String[] resolved = TplGameSdkSupport.resolveLoginCredentials(null, "", null);
        assertEquals("1000", resolved[0]);
        assertEquals("alice", resolved[1]);
        assertEquals(token, resolved[2]);
    }

    @Test
    public void loadingShowsItsMessageAndSpinnerUntilHidden() throws Exception {
        GameSDK.showLoading("Đang xử lý...");
        waitFor(() -> shown(LoadingDialog.class) != null);
        LoadingDialog loading = shown(LoadingDialog.class);
        assertNotNull(withText(loading, "Đang xử lý..."));
        ImageView spinner = views(loading, ImageView.class).get(0);
        // The spinner animates while shown, and hideLoading clears the animation as the dialog
        // closes.
        assertNotNull(spinner.getAnimation());

        GameSDK.hideLoading();
        waitFor(() -> !loading.isShowing());
        assertNull(spinner.getAnimation());
    }

    @Test
    public void aRecreatedScreenGetsItsOwnLoadingAndLoginDialogs() throws Exception {
        GameSDK.showLoading();
        GameSDK.hideLoading();
        GameSDK.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        shown(LoginDialog.class).dismiss();

        // A second AppActivity is built before the first finishes, as on a screen recreation.
        // Waiting for a second SDK init success log means the new activity has run its own init.
        AppActivity second = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.finish();
        waitFor(() -> ShadowLog.getLogsForTag("AppActivity").stream().filter(log -> log.msg.equals("SDK init success")).count() == 2);
        GameSDK.showLoading();
        GameSDK.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        // Dialog.getContext wraps the activity in a ContextWrapper, so its base context shows
        // which activity owns each dialog. Both dialogs must belong to the new activity, not the
        // finished first one.
        assertSame(second, ((ContextWrapper) shown(LoadingDialog.class).getContext()).getBaseContext());
        assertSame(second, ((ContextWrapper) shown(LoginDialog.class).getContext()).getBaseContext());
    }
}
