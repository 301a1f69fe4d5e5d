/*
 * Base class for the Robolectric tests. Before each test it puts the SDK's static state back to
 * fixed values, writes the server settings to a temp file, starts an AccountServer on that file,
 * builds AppActivity and waits until the activity logs init success. Helpers then drive the UI as
 * a player would: they find dialogs and views by class, visible text or hint, tap with a gap
 * between taps, and poll the main looper until a condition holds. The server is stopped after each
 * test unless the test already stopped it.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.tplsdk.utils.GameSDK;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import account.dialog.LoadingDialog;
import account.dialog.LoginDialog;
import app.util.AppConfig;
import app.util.AuthHelper;
import callback.InitListener;
import okhttp3.OkHttpClient;
import res.StringRes;
import standin.AccountServer;
import standin.ShadowTplGameSdkSupport;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the account server stand-in and the game's activity, as a player's device would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    protected AccountServer server;
    protected AppActivity activity;
    protected Path settingsFile;
    private boolean serverRunning;
    /**
     * Static, so tap spacing carries across tests; with 0 the first tap computes a negative wait
     * and does not sleep.
     */
    private static long lastTap;

    @Before
    public void launchGame() throws Exception {
        // Puts private statics back by reflection, so each test starts from the same login and
        // dialog state.
        reset(TplGameSdkSupport.class, "lastLoginPresentationTime", Long.MIN_VALUE / 2);
        reset(TplGameSdkSupport.class, "loginRequestActive", false);
        reset(GameSDK.class, "loadingDialog", null);
        reset(LoadingDialog.class, "instance", null);
        ((OkHttpClient) get(AuthHelper.class, "httpClient")).connectionPool().evictAll();
        TplGameSdkSupport.setKeepLoginSession(false);
        TplGameSdkSupport.setLoginCancelOutside(false);
        TplGameSdkSupport.setShowLinkAccountButton(false);
        TplGameSdkSupport.setShowPlayNowButton(false);
        TplGameSdkSupport.setShowRegisterButton(false);
        GameSDK.mDialogLogin = null;
        GameSDK.mDialogRegister = null;
        GameSDK.keepLoginSession = true;
        GameSDK.showLinkAccountButton = true;
        GameSDK.showPlayNowButton = true;
        GameSDK.showRegisterButton = true;
        GameSDK.loginCancelOutside = false;
        AppConfig.gameId = "";
        // Empties what the shadow recorded in earlier tests.
        ShadowTplGameSdkSupport.received.clear();

        // A new temp file per test; the server is given this path, not the JSON itself.
        settingsFile = Files.createTempFile("account-server", ".json");
        writeSettings(settings());
        server = new AccountServer(settingsFile);
        server.start();
        serverRunning = true;
        // setup() drives the activity through create, start and resume, so onCreate calls sdkInit
        // here.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // If init never logs success, waitFor's assertion fails after 15 seconds.
        waitFor(() -> logged("SDK init success"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stopServer() {
        stopAccountServer();
    }

    protected void stopAccountServer() {
        // The flag lets a test stop the server early; the @After call then does nothing.
        if (serverRunning) {
            server.stop();
            serverRunning = false;
        }
    }

    /** The stand-in's config: only full name among the optional fields, every feature on. */
    protected static JSONObject settings() throws Exception {
        // A new object each call, so a test can edit its copy and pass it to writeSettings.
        return new JSONObject("{\"fields\": {\"email_enabled\": false, \"phone_enabled\": false,"
                + " \"phone_otp_required\": false, \"identity_card_enabled\": false, \"full_name_enabled\": true,"
                + " \"dob_enabled\": false, \"min_registration_age\": 0},"
                + " \"features\": {\"quickplay_enabled\": true, \"register_enabled\": true}}");
    }

    protected void writeSettings(JSONObject settings) throws Exception {
        // Replaces the file's whole contents as UTF-8.
        Files.write(settingsFile, settings.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs GameSDK.sdkInit again, as the game does at start, and tells how it ended. */
    protected String init(String version) throws Exception {
        // A one-element array lets the anonymous listener store the outcome that the lambda below
        // reads.
        String[] result = {null};
        GameSDK.sdkInit(activity, version, new InitListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onError(Exception e) {
                result[0] = "error: " + e.getMessage();
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of real time; the looper is idled before the first check and
        // after every 50 ms sleep, so replies posted to the main thread get run.
        long deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met at the last moment passes and a
        // timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Waits until the server has answered every request sent so far and the answers are handled. */
    protected static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep and a looper idle, about half a second of real time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the game's activity logged of the SDK's events. */
    protected static boolean logged(String message) {
        // A prefix match, so "Login success" matches the full line with the user id and name.
        return ShadowLog.getLogsForTag("AppActivity").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    protected String text(int resId) {
        return activity.getString(resId);
    }

    /** The newest dialog of that class that is showing, or null. */
    protected static <T extends Dialog> T shown(Class<T> type) {
        // Walked from the newest entry so the latest dialog wins; the isShowing check skips
        // dialogs that were shown and then dismissed.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first with the parent first, so a matching root is included.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    protected static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        // Starts at the window's decor view, so the dialog's whole view tree is searched.
        return views(dialog.getWindow().getDecorView(), type);
    }

    /** The shown view whose text is exactly that, or null. */
    protected static TextView withText(Dialog dialog, String text) {
        for (TextView view : views(dialog, TextView.class)) {
            // An exact match on the current text; hidden views with the same text are skipped.
            if (text.equals(view.getText().toString()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    protected static EditText withHint(Dialog dialog, String hint) {
        for (EditText view : views(dialog, EditText.class)) {
            // Unlike withText, visibility is not checked; views without a hint are skipped and the
            // first match in tree order wins.
            if (view.getHint() != null && hint.equals(view.getHint().toString())) {
                return view;
            }
        }
        return null;
    }

    /** A tap, a second after the last one, as the dialogs ignore taps that come faster. */
    protected static void tap(View view) throws InterruptedException {
        // E.g. a tap 300 ms after the last one sleeps 750 ms, keeping taps at least 1050 ms apart.
        long wait = lastTap + 1050 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        // Recorded before the click, so the time spent handling it counts toward the next gap.
        lastTap = System.currentTimeMillis();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login form filled and sent, as a player would. */
    protected void loginWithPassword(String username, String password) throws Exception {
        GameSDK.showLogin();
        waitFor(() -> shown(LoginDialog.class) != null);
        Dialog form = shown(LoginDialog.class);
        // Fields are found by hint and the button by its label, all through StringRes; a missing
        // one fails with a NullPointerException.
        withHint(form, text(StringRes.hint_username)).setText(username);
        withHint(form, text(StringRes.hint_password)).setText(password);
        tap(withText(form, text(StringRes.btn_login)));
    }

    /** A named account the stand-in holds, logged in through the login form. */
    protected void loginAsAlice() throws Exception {
        // The account must exist on the server before the form is sent.
        server.addAccount("alice", "secret99");
        loginWithPassword("alice", "secret99");
        // Success is judged by AppActivity's log line, not by the dialog closing.
        waitFor(() -> logged("Login success"));
    }

    /**
     * Static fields only: null is passed as the target.
     */
    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
