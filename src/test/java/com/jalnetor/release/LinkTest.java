/*
 * Tests account linking for a guest, driving it the way the game does. Most tests first log in
 * through the login form's Play Now button. They then start linking either through a
 * TplGameSdkSupport wrapper or through GameSDK.linkAccount with a LoginMode, and fill the link
 * form. Afterwards they check the server's accounts, the session state, log lines and toasts. The
 * recorder listener writes each link outcome into linkEvents so tests can wait on it. The last two
 * tests cover the welcome banner: for a guest it offers a link button and hides itself after a
 * delay, while for a named account it has none.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.tplsdk.utils.GameSDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import account.dialog.LinkAccountDialog;
import account.dialog.LoginDialog;
import account.dialog.WelcomeDialog;
import callback.AccountLinkListener;
import model.LoginMode;
import res.StringRes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Linking a guest account and the welcome banner's link button (PLAN.md jobs 4 and 5). */
public class LinkTest extends GameHarness {
    /**
     * Outcomes from recorder in arrival order, so index 0 is the first one. JUnit 4 builds a fresh
     * test instance per test method, so the list starts empty in each test.
     */
    private final List<String> linkEvents = new ArrayList<>();

    /**
     * Records "success" or "error: " plus the exception's message, the exact strings the
     * assertions compare against.
     */
    private final AccountLinkListener recorder = new AccountLinkListener() {
        @Override
        public void onSuccess() {
            linkEvents.add("success");
        }

        @Override
        public void onError(Exception e) {
            linkEvents.add("error: " + e.getMessage());
        }
    };

    /**
     * Logs in as the device's guest and returns its name, so tests can later check whether that
     * guest account survived. ShadowDialog.reset runs after the login so dialogs from it drop out
     * of Robolectric's dialog tracking before the step under test.
     */
    private String playNow() throws Exception {
        GameSDK.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        tap(withText(shown(LoginDialog.class), text(StringRes.btn_play_now)));
        waitFor(() -> logged("Login success"));
        ShadowDialog.reset();
        return GameSDK.getUserName();
    }

    /**
     * Waits for the link form, types into the three fields found by hint text and taps the link
     * button. It returns the form so callers can read field errors. A form kept open after
     * rejected input can be filled again by calling this a second time.
     */
    private LinkAccountDialog fill(String username, String password, String confirm) throws Exception {
        waitFor(() -> shown(LinkAccountDialog.class) != null);
        LinkAccountDialog form = shown(LinkAccountDialog.class);
        withHint(form, text(StringRes.hintNewUsername)).setText(username);
        withHint(form, text(StringRes.hintPassword)).setText(password);
        withHint(form, text(StringRes.hintConfirmPassword)).setText(confirm);
        tap(withText(form, text(StringRes.buttonLinkAccount)));
        return form;
    }

    @Test
    public void autoLoginLinksTheGuestAndLogsInWithTheNewAccount() throws Exception {
        String guest = playNow();
        TplGameSdkSupport.linkAccountGameSDKAutoLogin();
        fill("chi_le", "chi-pass-3", "chi-pass-3");

        // In AUTO_LOGIN mode a link is followed by a login under the new name rather than the
        // guest's.
        waitFor(() -> logged("Login success: userId=1000 username=chi_le"));
        assertTrue(server.hasAccount("chi_le"));
        // After linking, the guest's name no longer exists on the server and only the new name
        // does.
        assertFalse(server.hasAccount(guest));
        assertFalse(GameSDK.isGuest());
        assertEquals("chi_le", GameSDK.getUserName());
        assertNull(shown(LinkAccountDialog.class));
    }

    @Test
    public void logoutModeLinksThenLogsOut() throws Exception {
        playNow();
        TplGameSdkSupport.linkAccountGameSDKLogout();
        fill("chi_le", "chi-pass-3", "chi-pass-3");

        // Logout mode reports the link through the "Logout: true" line instead of a login.
        waitFor(() -> logged("Logout: true"));
        assertTrue(server.hasAccount("chi_le"));
        assertFalse(GameSDK.isUserLoggedIn());
    }

    @Test
    public void noneModeLinksAndKeepsTheSession() throws Exception {
        playNow();
        GameSDK.linkAccount(recorder, LoginMode.NONE);
        fill("chi_le", "chi-pass-3", "chi-pass-3");

        waitFor(() -> linkEvents.contains("success"));
        assertTrue(server.hasAccount("chi_le"));
        assertTrue(GameSDK.isUserLoggedIn());
        // Exactly one login request over the whole test, the Play Now one, shows that NONE mode
        // links without logging in again.
        assertEquals(1, server.calls("quickplay") + server.calls("login"));
        assertEquals(text(StringRes.msgLinkSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyGuestsCanLink() throws Exception {
        // Alice is a named account, so linking is refused through the listener and no form opens.
        // The reset keeps her login's dialogs out of the later null check.
        loginAsAlice();
        ShadowDialog.reset();
        GameSDK.linkAccount(recorder, LoginMode.AUTO_LOGIN);
        waitFor(() -> !linkEvents.isEmpty());

        assertEquals("error: User is not guest", linkEvents.get(0));
        assertNull(shown(LinkAccountDialog.class));
    }

    @Test
    public void emptyFieldsAndMismatchedPasswordsSendNothing() throws Exception {
        playNow();
        GameSDK.linkAccount(recorder, LoginMode.NONE);
        // Empty username, then empty confirmation, then mismatched passwords: each is caught on
        // the form, with the error put on the field concerned.
        LinkAccountDialog form = fill("", "chi-pass-3", "chi-pass-3");
        assertEquals(text(StringRes.errorUsernameRequired), withHint(form, text(StringRes.hintNewUsername)).getError().toString());

        form = fill("chi_le", "chi-pass-3", "");
        assertEquals(text(StringRes.errorConfirmPasswordRequired), withHint(form, text(StringRes.hintConfirmPassword)).getError().toString());

        form = fill("chi_le", "chi-pass-3", "chi-pass-4");
        assertEquals(text(StringRes.errorPasswordMismatch), withHint(form, text(StringRes.hintConfirmPassword)).getError().toString());
        // Lets pending work run first, so a zero count of link-account calls really means no
        // request went out.
        settle();
        assertEquals(0, server.calls("link-account"));
        assertTrue(form.isShowing());
    }

    @Test
    public void takenUsernameShowsTheServersMessageAndReportsAnError() throws Exception {
        // The name is registered on the server before linking, so linking the guest to it must
        // collide.
        server.addAccount("alice", "secret99");
        String guest = playNow();
        GameSDK.linkAccount(recorder, LoginMode.AUTO_LOGIN);
        fill("alice", "chi-pass-3", "chi-pass-3");

        waitFor(() -> !linkEvents.isEmpty());
        // The server's message reaches both the listener and the toast, and the guest session and
        // name stay as they were.
        assertEquals("error: Tên tài khoản đã tồn tại", linkEvents.get(0));
        settle();
        assertEquals("Tên tài khoản đã tồn tại", ShadowToast.getTextOfLatestToast());
        assertTrue(GameSDK.isGuest());
        assertEquals(guest, GameSDK.getUserName());
    }

    @Test
    public void welcomeBannerOfAGuestOpensTheLinkFormAndSlidesAway() throws Exception {
        playNow();
        GameSDK.showWelcome();
        waitFor(() -> shown(WelcomeDialog.class) != null);
        WelcomeDialog banner = shown(WelcomeDialog.class);
        tap(withText(banner, text(StringRes.linkAccount)));
        waitFor(() -> shown(LinkAccountDialog.class) != null);

        GameSDK.showWelcome();
        // Waits for a banner instance other than the first, because the earlier banner may still
        // be tracked.
        waitFor(() -> shown(WelcomeDialog.class) != null && shown(WelcomeDialog.class) != banner);
        WelcomeDialog second = shown(WelcomeDialog.class);
        // Advancing the main looper by 2.5 seconds is enough for the banner to hide on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(second.isShowing());
    }

    @Test
    public void welcomeBannerOfANamedAccountHasNoLinkButtonAndGoesAtOnceWithAClosingScreen() throws Exception {
        loginAsAlice();
        waitFor(() -> shown(WelcomeDialog.class) != null);
        WelcomeDialog banner = shown(WelcomeDialog.class);
        assertNotNull(withText(banner, "Xin chào: alice"));
        assertNull(withText(banner, text(StringRes.linkAccount)));

        // Finishing the activity before dismissing checks that the banner still closes at once
        // while the screen is going away.
        activity.finish();
        banner.dismiss();
        assertFalse(banner.isShowing());
    }
}
