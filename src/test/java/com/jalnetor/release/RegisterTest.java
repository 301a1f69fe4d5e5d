/*
 * Tests the register form, opened with GameSDK.showRegister and filled field by field against the
 * harness's server, whose settings decide which fields appear. A successful registration logs the
 * new account in and stores its tokens. Server refusals come back as field errors or toasts. When
 * settings require it, a phone OTP must be sent and entered first, with a resend countdown and a
 * server-side cooldown. Client-side checks stop invalid forms before any request. Settings changes
 * take effect only after writeSettings and init, before the form is opened.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.tplsdk.utils.GameSDK;

import account.dialog.InfoDialog;
import account.dialog.RegisterDialog;
import account.dialog.WelcomeDialog;
import app.util.AuthHelper;
import res.StringRes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Register (PLAN.md job 3), through GameSDK.showRegister, the form filled as a player would. */
public class RegisterTest extends GameHarness {

    private RegisterDialog open() throws Exception {
        GameSDK.showRegister();
        waitFor(() -> shown(RegisterDialog.class) != null);
        return shown(RegisterDialog.class);
    }

    /**
     * The full-name field is missing when settings disable it, hence the null check; the other
     * three fields are expected to be present.
     */
    private void fill(RegisterDialog form, String fullName, String username, String password, String confirm) {
        EditText fullNameField = withHint(form, text(StringRes.hint_fullname));
        if (fullNameField != null) {
            fullNameField.setText(fullName);
        }
        withHint(form, text(StringRes.hint_username)).setText(username);
        withHint(form, text(StringRes.hint_password)).setText(password);
        withHint(form, text(StringRes.hint_confirm_password)).setText(confirm);
    }

    /**
     * Finds the submit button by its label; the cast assumes that view is a Button.
     */
    private Button submit(RegisterDialog form) {
        return (Button) withText(form, text(StringRes.btn_register));
    }

    /**
     * Turns on the phone field and the OTP requirement, then re-runs init so the next form opened
     * is built from them. It must be called before open.
     */
    private void useOtpConfig() throws Exception {
        JSONObject settings = settings();
        settings.getJSONObject("fields").put("phone_enabled", true).put("phone_otp_required", true);
        writeSettings(settings);
        init("7");
    }

    @Test
    public void newUsernameRegistersAndLogsIn() throws Exception {
        RegisterDialog form = open();
        fill(form, "Nguyễn Văn An", "an_nguyen", "an-pass-9", "an-pass-9");
        tap(submit(form));

        waitFor(() -> logged("Login success: userId=1000 username=an_nguyen"));
        assertTrue(server.hasAccount("an_nguyen"));
        assertEquals("an_nguyen", AuthHelper.getUsername(activity));
        // Both tokens are stored after registration, not just the name.
        assertFalse(AuthHelper.getAccessToken(activity).isEmpty());
        assertFalse(AuthHelper.getRefreshToken(activity).isEmpty());
        assertFalse(GameSDK.isGuest());
        waitFor(() -> shown(WelcomeDialog.class) != null);
        assertFalse(form.isShowing());

        // Clearing the log limits the token check to what happens from the second showRegister on.
        ShadowLog.clear();
        GameSDK.showRegister();
        settle();
        // Once logged in, showRegister does not bring the form back.
        assertFalse(form.isShowing());
        String token = AuthHelper.getAccessToken(activity);
        // The access token must not appear in any RegisterDialog log line.
        assertTrue(ShadowLog.getLogsForTag("RegisterDialog").stream().noneMatch(log -> log.msg.contains(token)));
    }

    @Test
    public void takenUsernameGetsTheServersMessageOnItsField() throws Exception {
        server.addAccount("an_nguyen", "other-pass");
        RegisterDialog form = open();
        fill(form, "Nguyễn Văn An", "an_nguyen", "an-pass-9", "an-pass-9");
        tap(submit(form));
        EditText username = withHint(form, text(StringRes.hint_username));
        // The field error is set only after the server replies, so the test waits for it.
        waitFor(() -> username.getError() != null);

        assertEquals("Tên tài khoản đã tồn tại", username.getError().toString());
        assertFalse(GameSDK.isUserLoggedIn());
        assertTrue(form.isShowing());
    }

    @Test
    public void sentOtpLetsTheRegistrationThroughAndAWrongOneIsRefused() throws Exception {
        useOtpConfig();
        RegisterDialog form = open();
        fill(form, "Trần Bình", "binh_tran", "binh-pass-1", "binh-pass-1");
        withHint(form, text(StringRes.hint_phone)).setText("0912345678");
        EditText otp = withHint(form, text(StringRes.hint_otp));
        // The OTP field stays hidden until a code has been sent.
        assertEquals(View.GONE, otp.getVisibility());
        Button sendOtp = (Button) withText(form, text(StringRes.btn_send_otp));

        tap(sendOtp);
        waitFor(() -> otp.getVisibility() == View.VISIBLE);
        assertFalse(sendOtp.isEnabled());
        // One second after sending, the disabled button shows a resend countdown in its label.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(sendOtp.getText().toString().startsWith("Gửi lại ("));

        // Picks a code that surely differs from the one sent: if the server sent "000000", the
        // field gets "111111", otherwise "000000".
        otp.setText("000000".equals(server.otpSentTo("0912345678")) ? "111111" : "000000");
        tap(submit(form));
        // The wrong code is checked by the server: one register call, a toast with its message and
        // no account.
        waitFor(() -> server.calls("register") == 1);
        settle();
        assertEquals("Mã OTP không đúng", ShadowToast.getTextOfLatestToast());
        assertFalse(server.hasAccount("binh_tran"));

        // The code actually sent then lets the same form register and log in.
        otp.setText(server.otpSentTo("0912345678"));
        tap(submit(form));
        waitFor(() -> logged("Login success: userId=1000 username=binh_tran"));
        assertTrue(server.hasAccount("binh_tran"));
    }

    @Test
    public void otpCooldownKeepsTheButtonDisabled() throws Exception {
        useOtpConfig();
        RegisterDialog form = open();
        fill(form, "Trần Bình", "binh_tran", "binh-pass-1", "binh-pass-1");
        withHint(form, text(StringRes.hint_phone)).setText("0912345678");
        tap(withText(form, text(StringRes.btn_send_otp)));
        waitFor(() -> server.otpSentTo("0912345678") != null);
        settle();

        // Resetting the form re-enables the button, so the second send reaches the server and the
        // server's cooldown refuses it.
        form.resetAndShow();
        Button sendOtp = (Button) withText(form, text(StringRes.btn_send_otp));
        assertTrue(sendOtp.isEnabled());
        fill(form, "Trần Bình", "binh_tran", "binh-pass-1", "binh-pass-1");
        withHint(form, text(StringRes.hint_phone)).setText("0912345678");
        tap(sendOtp);
        // Two send-otp calls on the server show that the refusal came from the server, not from
        // the form.
        waitFor(() -> server.calls("phone/send-otp") == 2);
        settle();

        // After the refusal the button is disabled again and the OTP field stays hidden.
        assertFalse(sendOtp.isEnabled());
        assertEquals("Vui lòng đợi trước khi gửi lại mã OTP", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, withHint(form, text(StringRes.hint_otp)).getVisibility());
    }

    @Test
    public void invalidFormsStopBeforeAnyRequest() throws Exception {
        RegisterDialog form = open();
        // Four bad forms in turn: an empty full name, which is toasted, a five-character password,
        // a password rejected as too weak, and a mismatched confirmation. Each of the last three
        // is flagged on its field.
        fill(form, "", "an_nguyen", "an-pass-9", "an-pass-9");
        tap(submit(form));
        assertEquals(text(StringRes.msg_fullname_required), ShadowToast.getTextOfLatestToast());

        fill(form, "Nguyễn Văn An", "an_nguyen", "12345", "12345");
        tap(submit(form));
        assertEquals(text(StringRes.passwordTooShort), withHint(form, text(StringRes.hint_password)).getError().toString());

        fill(form, "Nguyễn Văn An", "an_nguyen", "matkhau", "matkhau");
        tap(submit(form));
        assertEquals(text(StringRes.passwordTooWeak), withHint(form, text(StringRes.hint_password)).getError().toString());

        fill(form, "Nguyễn Văn An", "an_nguyen", "an-pass-9", "an-pass-8");
        tap(submit(form));
        assertEquals(text(StringRes.msg_passwords_not_match), withHint(form, text(StringRes.hint_confirm_password)).getError().toString());
        // Lets pending work run, so zero register calls means none of the four forms sent a
        // request.
        settle();
        assertEquals(0, server.calls("register"));
    }

    @Test
    public void theFormFollowsTheServersFieldFlags() throws Exception {
        // Under the default settings, full name is the only optional field shown.
        RegisterDialog form = open();
        assertNotNull(withHint(form, text(StringRes.hint_fullname)));
        assertNull(withHint(form, text(StringRes.hint_phone)));
        assertNull(withHint(form, text(StringRes.hint_email)));
        assertNull(withHint(form, text(StringRes.hint_select_dob)));
        assertNull(withHint(form, text(StringRes.hint_select_birth_year)));
        assertNull(withHint(form, text(StringRes.hint_identity_card)));
        form.dismiss();

        JSONObject settings = settings();
        // Disabling full name and enabling email and identity card changes the form. A minimum age
        // of 18 brings in the birth-year picker.
        settings.getJSONObject("fields").put("full_name_enabled", false).put("email_enabled", true)
                .put("identity_card_enabled", true).put("min_registration_age", 18);
        writeSettings(settings);
        init("7");
        form = open();
        assertNull(withHint(form, text(StringRes.hint_fullname)));
        assertNotNull(withHint(form, text(StringRes.hint_email)));
        assertNotNull(withHint(form, text(StringRes.hint_identity_card)));
        assertNotNull(withHint(form, text(StringRes.hint_select_birth_year)));
    }

    @Test
    public void termsLinkOpensTheTermsPage() throws Exception {
        RegisterDialog form = open();
        TextView terms = withText(form, text(StringRes.text_terms_agree));
        Spanned spanned = (Spanned) terms.getText();
        // Invokes the first clickable span of the terms text the way a tap on the link would.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(terms);
        waitFor(() -> shown(InfoDialog.class) != null);

        WebView page = views(shown(InfoDialog.class), WebView.class).get(0);
        // The info dialog's WebView loads the terms URL.
        assertEquals(text(StringRes.terms_url), shadowOf(page).getLastLoadedUrl());
    }
}
