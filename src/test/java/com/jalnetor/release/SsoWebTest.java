/*
 * Checks how the SDK hands out SSO codes and builds web page addresses against the account server
 * it runs with. A cached code is given once, and later requests refresh it through the
 * refresh-token endpoint. Pages open in an InfoDialog, and the tests read back the URL loaded into
 * its WebView. openedPage gives each test the URL actually loaded, mobileSso builds the one
 * expected, and server.calls counts prove how many refreshes were sent.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lib.tplsdk.utils.GameSDK;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import account.dialog.InfoDialog;
import app.util.AppConfig;
import app.util.AuthHelper;
import callback.PaymentListener;
import callback.ResultCallback;
import model.PaymentItem;
import res.StringRes;
import standin.ShadowTplGameSdkSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SSO codes, web pages and payment (PLAN.md jobs 8, 9 and 12). */
public class SsoWebTest extends GameHarness {

    /**
     * Waits for an InfoDialog, takes the URL last loaded into its first WebView, then clears
     * Robolectric's record of shown dialogs. Tests call it once per page opened and expect each
     * call to see the dialog opened after the previous one.
     */
    private String openedPage() throws Exception {
        waitFor(() -> shown(InfoDialog.class) != null);
        String url = shadowOf(views(shown(InfoDialog.class), WebView.class).get(0)).getLastLoadedUrl();
        ShadowDialog.reset();
        return url;
    }

    private static String mobileSso(String ssoBase, String code, String target) throws Exception {
        return ssoBase + "/mobile-sso?sso_code=" + code + "&redirect="
                + URLEncoder.encode("/redirect?url=" + URLEncoder.encode(target, "UTF-8"), "UTF-8");
    }

    @Test
    public void cachedSsoCodeIsGivenOnceThenRefreshed() throws Exception {
        loginAsAlice();
        String cached = AuthHelper.getSsoCode(activity);
        assertFalse(cached.isEmpty());

        TplGameSdkSupport.getSsoCode();
        waitFor(() -> ShadowTplGameSdkSupport.received.size() == 1);
        // The first request after login receives the cached code unchanged.
        assertEquals("handleSsoCodeResult(true, " + cached + ")", ShadowTplGameSdkSupport.received.get(0));

        List<String> results = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                results.add("code " + result);
            }

            @Override
            public void onError(String error) {
                results.add("error " + error);
            }
        };
        // AccountServer.answer is synchronized on the server object, so holding its monitor here
        // keeps the refresh request blocked inside the server.
        synchronized (server) { // the stand-in answers nothing until both calls are made
            GameSDK.getSsoCode(callback);
            GameSDK.getSsoCode(callback);
        }
        waitFor(() -> results.size() == 2);
        // The refusal of the second call arrives before the first call's refreshed code. Only one
        // refresh-token request reaches the server, so a refresh already underway is not started
        // twice.
        assertEquals("error SSO refresh already in progress", results.get(0));
        assertTrue(results.get(1).startsWith("code "));
        assertNotEquals("code " + cached, results.get(1));
        assertEquals(1, server.calls("refresh-token"));
    }

    @Test
    public void withoutASessionTheGameGetsTheSsoError() throws Exception {
        TplGameSdkSupport.getSsoCode();
        waitFor(() -> !ShadowTplGameSdkSupport.received.isEmpty());
        assertEquals("handleSsoCodeResult(false, " + text(StringRes.SSO_ERROR_MESSAGE) + ")",
                ShadowTplGameSdkSupport.received.get(0));
    }

    @Test
    public void supportPageOpensThroughMobileSsoOnlyWithASession() throws Exception {
        // With no session the support page opens at its plain address; once logged in, it is
        // wrapped in mobile-sso with the stored code.
        TplGameSdkSupport.showWebViewSupport();
        assertEquals("https://support.sdk.example", openedPage());

        loginAsAlice();
        String code = AuthHelper.getSsoCode(activity);
        TplGameSdkSupport.showWebViewSupport();
        assertEquals(mobileSso("https://id.gamesdk.example", code, "https://support.sdk.example"), openedPage());

        // The code is used up: the next page refreshes it first.
        TplGameSdkSupport.showWebViewID();
        String page = openedPage();
        assertEquals(1, server.calls("refresh-token"));
        assertTrue(page.startsWith("https://id.gamesdk.example/mobile-sso?sso_code="));
        // Each server session carries a new random code, so the old one must not appear in the
        // page address.
        assertFalse(page.contains(code));
    }

    @Test
    public void theServersEnvironmentMovesThePages() throws Exception {
        JSONObject settings = settings();
        settings.put("environment", new JSONObject().put("url", "https://oauth.dev.gamesdk.example").put("is_dev", true)
                .put("sso_url", "https://id.dev.gamesdk.example").put("payment_url", "https://pay.dev.gamesdk.example")
                .put("support_url", "https://help.dev.gamesdk.example"));
        writeSettings(settings);
        init("7");

        // Payment and support addresses come from the server's environment block, and a set gameId
        // is appended as game_id. showWebViewID sends the player to the SSO host itself through
        // mobile-sso.
        GameSDK.showWebViewPayment();
        assertEquals("https://pay.dev.gamesdk.example", openedPage());
        AppConfig.gameId = "42";
        GameSDK.showWebViewPayment();
        assertEquals("https://pay.dev.gamesdk.example?game_id=42", openedPage());
        GameSDK.showWebViewSupport();
        assertEquals("https://help.dev.gamesdk.example", openedPage());

        loginAsAlice();
        String code = AuthHelper.getSsoCode(activity);
        GameSDK.showWebViewID();
        assertEquals(mobileSso("https://id.dev.gamesdk.example", code, "https://id.dev.gamesdk.example"), openedPage());
    }

    @Test
    public void refusedRefreshShowsTheSsoErrorAndClearsTheSession() throws Exception {
        loginAsAlice();
        AuthHelper.clearSsoCode(activity);
        // The server issues random UUID refresh tokens, so this value matches no account and
        // refresh-token answers INVALID_REFRESH_TOKEN. Clearing the SSO code first is what forces
        // the refresh.
        AuthHelper.saveRefreshToken(activity, "revoked-refresh-token");

        GameSDK.showWebViewWithSso("https://id.gamesdk.example/profile");
        waitFor(() -> server.calls("refresh-token") == 1);
        waitFor(() -> !GameSDK.isUserLoggedIn());
        assertEquals(text(StringRes.SSO_ERROR_MESSAGE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentReportsItsError() {
        List<String> errors = new ArrayList<>();
        GameSDK.payment(new PaymentItem(), new PaymentListener() {
            @Override
            public void onError(String message) {
                errors.add(message);
            }
        });
        // errors is read without waiting, so the test expects onError to run before payment
        // returns.
        assertEquals("GameItemIAPObject is null.", errors.get(0));
    }
}
