/*
 * Tests the login form as the game drives it, through the TplGameSdkSupport flags and showLogin or
 * through GameSDK directly, against the harness's account server. Tests type into fields found by
 * hint text and tap views found by label. They then check the server's per-endpoint call counts,
 * the AppActivity log, toasts and what AuthHelper saved on the device. A login request carries a
 * generation number: it is positive while pending and -1 once answered or timed out. Repeated
 * showLogin calls within a second are ignored. Some tests rewrite the server settings and re-run
 * init before opening the form, so the rebuilt form follows the new features.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lib.tplsdk.utils.GameSDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import account.dialog.LoginDialog;
import account.dialog.RegisterDialog;
import account.dialog.WelcomeDialog;
import app.util.AppConfig;
import app.util.AuthHelper;
import callback.LoginListener;
import res.StringRes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The login screen (PLAN.md job 2), through TplGameSdkSupport and GameSDK as the game calls them. */
public class LoginTest extends GameHarness {

    /**
     * Turns on both optional buttons before showing the form; without these flags neither Play Now
     * nor Register appears, as the flags test shows.
     */
    private LoginDialog openFromGame() throws Exception {
        TplGameSdkSupport.setShowPlayNowButton(true);
        TplGameSdkSupport.setShowRegisterButton(true);
        TplGameSdkSupport.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        return shown(LoginDialog.class);
    }

    @Test
    public void passwordLoginReachesTheGameAndShowsTheWelcomeBanner() throws Exception {
        server.addAccount("alice", "secret99");
        LoginDialog form = openFromGame();
        // A positive generation marks the pending request. Once the login succeeds it returns to
        // -1, and the absence of the "without an active request" line shows that the success was
        // matched to it.
        int generation = TplGameSdkSupport.getActiveLoginRequestGeneration();
        assertTrue(generation > 0);
        withHint(form, text(StringRes.hint_username)).setText("alice");
        withHint(form, text(StringRes.hint_password)).setText("secret99");
        tap(withText(form, text(StringRes.btn_login)));

        waitFor(() -> logged("Login success: userId=1000 username=alice"));
        assertFalse(logged("Login without an active request"));
        assertEquals(-1, TplGameSdkSupport.getActiveLoginRequestGeneration());
        assertFalse(form.isShowing());
        waitFor(() -> shown(WelcomeDialog.class) != null);
        assertNotNull(withText(shown(WelcomeDialog.class), "Xin chào: alice"));
        // The username is also persisted on the device.
        assertEquals("alice", AuthHelper.getUsername(activity));
    }

    @Test
    public void refusedPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        server.addAccount("alice", "secret99");
        // A wrong password reaches the server once. The server's message is toasted, nothing is
        // saved and the form stays up.
        loginWithPassword("alice", "wrong-pass");
        waitFor(() -> server.calls("login") == 1);
        settle();

        assertEquals("Tên tài khoản hoặc mật khẩu không đúng", ShadowToast.getTextOfLatestToast());
        assertFalse(GameSDK.isUserLoggedIn());
        assertTrue(AuthHelper.loadSavedAccounts(activity).isEmpty());
        assertNotNull(shown(LoginDialog.class));
    }

    @Test
    public void emptyFieldsSendNothing() throws Exception {
        loginWithPassword("", "secret99");
        LoginDialog form = shown(LoginDialog.class);
        assertEquals(text(StringRes.msg_username_required), withHint(form, text(StringRes.hint_username)).getError());

        withHint(form, text(StringRes.hint_username)).setText("alice");
        // A password of a single space counts as missing, just like the empty username before it,
        // and neither attempt reaches the server.
        withHint(form, text(StringRes.hint_password)).setText(" ");
        tap(withText(form, text(StringRes.btn_login)));
        assertEquals(text(StringRes.msg_password_required), withHint(form, text(StringRes.hint_password)).getError());
        settle();
        assertEquals(0, server.calls("login"));
    }

    @Test
    public void playNowLogsInAsTheDevicesGuest() throws Exception {
        // Play Now creates or uses a server account named with the guest_ prefix, and both layers
        // report the same device id.
        tap(withText(openFromGame(), text(StringRes.btn_play_now)));
        waitFor(() -> logged("Login success"));

        assertTrue(TplGameSdkSupport.isGuest());
        assertTrue(GameSDK.getUserName().startsWith("guest_"));
        assertTrue(server.hasAccount(GameSDK.getUserName()));
        assertEquals(AuthHelper.getDeviceId(activity), GameSDK.getDeviceId());
    }

    @Test
    public void storedTokenLogsInWithoutTheFormAndARefusedOneShowsIt() throws Exception {
        loginAsAlice();
        ShadowDialog.reset();
        // The count is taken first so the next step can prove exactly one token request was made.
        int logins = server.calls("token");

        GameSDK.showLogin();
        waitFor(() -> server.calls("token") == logins + 1);
        waitFor(() -> shown(WelcomeDialog.class) != null);
        assertNull(shown(LoginDialog.class));
        // Two success lines: one from the password login and one from the stored token, with no
        // form in between.
        assertEquals(2, countLogged("Login success: userId=1000 username=alice"));

        // Overwrites the stored access token with one the server refuses. The form then appears,
        // the session is dropped and the stored username becomes empty.
        AuthHelper.saveAccessToken(activity, "revoked-token");
        GameSDK.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        assertFalse(GameSDK.isUserLoggedIn());
        assertEquals("", AuthHelper.getUsername(activity));
    }

    @Test
    public void withoutKeepLoginSessionTheFormShowsDespiteAToken() throws Exception {
        loginAsAlice();
        TplGameSdkSupport.setKeepLoginSession(false);
        openFromGame();
        // The one login call comes from loginAsAlice. With keep-session off, no token login is
        // tried even though a token is stored.
        assertEquals(1, server.calls("login"));
        assertEquals(0, server.calls("token"));
    }

    @Test
    public void rememberedAccountsAreListedPickedAndRemoved() throws Exception {
        server.addAccount("bob", "bobpass1");
        // Without keep-session the second showLogin shows the form instead of silently logging
        // alice back in.
        GameSDK.keepLoginSession = false;
        loginAsAlice();
        // Three idle seconds get past the window in which a repeated showLogin is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        loginWithPassword("bob", "bobpass1");
        waitFor(() -> logged("Login success: userId=1000 username=bob"));
        // Only the last account stays unless multi-account is on.
        List<?> saved = AuthHelper.loadSavedAccounts(activity);
        assertEquals(1, saved.size());
        // Each saved entry is a String array with the username at index 0.
        assertEquals("bob", ((String[]) saved.get(0))[0]);

        GameSDK.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        LoginDialog form = shown(LoginDialog.class);
        // Tapping a saved name fills both fields, so the password is remembered along with the
        // name.
        tap(withText(form, "bob"));
        assertEquals("bob", withHint(form, text(StringRes.hint_username)).getText().toString());
        assertEquals("bobpass1", withHint(form, text(StringRes.hint_password)).getText().toString());

        View remove = null;
        // Finds the remove icon by its content description; if several matched, the last one would
        // be kept.
        for (ImageView icon : views(form, ImageView.class)) {
            if (text(StringRes.btn_remove_account).equals(String.valueOf(icon.getContentDescription()))) {
                remove = icon;
            }
        }
        tap(remove);
        assertTrue(AuthHelper.loadSavedAccounts(activity).isEmpty());
        // With the only entry removed, storage is empty and the saved-accounts label is gone from
        // the form.
        assertNull(withText(form, text(StringRes.label_saved_accounts)));
    }

    @Test
    public void multiAccountKeepsEveryAccount() throws Exception {
        AuthHelper.setMultiAccountEnabled(activity, true);
        server.addAccount("bob", "bobpass1");
        GameSDK.keepLoginSession = false;
        loginAsAlice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        loginWithPassword("bob", "bobpass1");
        waitFor(() -> logged("Login success: userId=1000 username=bob"));
        // With multi-account on, both alice and bob stay saved.
        assertEquals(2, AuthHelper.loadSavedAccounts(activity).size());
    }

    @Test
    public void aCallbackTheGameSetsAfterTheFormIsMadeGetsTheLogin() throws Exception {
        server.addAccount("alice", "secret99");
        List<String> events = new ArrayList<>();
        GameSDK.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        // The listener is replaced after the form already exists, yet it still receives the login,
        // so the form does not hold on to the listener that existed when it was built.
        GameSDK.setupCallback(new LoginListener() {
            @Override
            public void onError(String message) {
                events.add("error: " + message);
            }

            @Override
            public void onLogout(boolean success) {
                events.add("logout");
            }

            @Override
            public void onLoginSuccess(String userId, String username, String accessToken, Long expiresAt) {
                events.add(username);
            }
        });
        loginWithPassword("alice", "secret99");
        waitFor(() -> !events.isEmpty());
        assertEquals("alice", events.get(0));
    }

    @Test
    public void aTitleWithoutTheColouredWordIsLeftPlain() {
        // When the word is absent, colorSubstring returns the text unchanged.
        assertEquals("Game", AuthHelper.colorSubstring("Game", "ID").toString());
    }

    @Test
    public void registerButtonOpensTheRegisterForm() throws Exception {
        LoginDialog form = openFromGame();
        tap(withText(form, text(StringRes.btn_register)));
        waitFor(() -> shown(RegisterDialog.class) != null);
        assertFalse(form.isShowing());
    }

    @Test
    public void playNowAndRegisterFollowTheGamesFlagsAndTheServersFeatures() throws Exception {
        // Opened without the game flags, the form has neither optional button and is not
        // cancelable by an outside touch.
        TplGameSdkSupport.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        LoginDialog form = shown(LoginDialog.class);
        assertNull(withText(form, text(StringRes.btn_play_now)));
        assertNull(withText(form, text(StringRes.btn_register)));
        assertFalse(shadowOf(form).isCancelableOnTouchOutside());
        form.dismiss();

        // With quickplay disabled by the server, Play Now stays hidden even though openFromGame
        // asks for it, while Register still follows the game flag. The two idle seconds let the
        // repeat guard lapse.
        AppConfig.quickplayEnabled = false;
        TplGameSdkSupport.setLoginCancelOutside(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        form = openFromGame();
        assertNull(withText(form, text(StringRes.btn_play_now)));
        assertNotNull(withText(form, text(StringRes.btn_register)));
        assertTrue(shadowOf(form).isCancelableOnTouchOutside());
    }

    @Test
    public void secondShowLoginWithinASecondIsIgnored() throws Exception {
        LoginDialog form = openFromGame();
        int generation = TplGameSdkSupport.getActiveLoginRequestGeneration();
        // The request is dismissed and asked for again within the same second. The form is not
        // shown again and the pending generation is unchanged.
        form.dismiss();
        TplGameSdkSupport.showLogin();
        settle();
        assertFalse(form.isShowing());
        assertEquals(generation, TplGameSdkSupport.getActiveLoginRequestGeneration());

        // After the 30 s timeout the request is no longer active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(-1, TplGameSdkSupport.getActiveLoginRequestGeneration());
    }

    @Test
    public void devEnvironmentCheckBoxReopensTheFormOnTheDevServer() throws Exception {
        JSONObject settings = settings();
        // A dev environment in the settings, followed by re-init, makes the form offer its
        // dev-server check box; the first CheckBox in the form is that box.
        settings.put("environment", new JSONObject().put("url", "https://oauth.dev.gamesdk.example").put("is_dev", true));
        writeSettings(settings);
        init("7");
        LoginDialog form = openFromGame();
        CheckBox devEnv = views(form, CheckBox.class).get(0);
        assertFalse(devEnv.isChecked());

        // Ticking the box rebuilds the form as a new instance. It persists the choice, switches
        // oauthBaseUrl to the dev URL and starts the new form with the box ticked.
        devEnv.setChecked(true);
        waitFor(() -> shown(LoginDialog.class) != null && shown(LoginDialog.class) != form);
        assertTrue(AuthHelper.isDevEnvChecked(activity));
        assertEquals("https://oauth.dev.gamesdk.example", AppConfig.oauthBaseUrl);
        assertTrue(views(shown(LoginDialog.class), CheckBox.class).get(0).isChecked());
    }

    /**
     * Counts AppActivity log entries that start with the message, so lines carrying more detail
     * after it still count.
     */
    private static long countLogged(String message) {
        return ShadowLog.getLogsForTag("AppActivity").stream()
                .filter(log -> log.msg.startsWith(message)).count();
    }
}
