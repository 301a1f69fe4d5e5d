/*
 * Runs the login card. The constructor sizes the window, calls migrateSingleAccount and builds
 * every view once. Callers enter through loginWithSavedSession, which either tries the stored
 * token or falls back to showForm. The login button, play-now and the token path all meet in
 * postLogin, which posts signed JSON, shows the loading overlay and returns to the main thread
 * through mainHandler for onLoginResponse. A good reply is stored by saveSession and remembered
 * for password logins; the listener is then told, the card closes and the welcome screen opens. A
 * bad reply shows a toast, or for a token login clears the session and reopens the form.
 */
package account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lib.tplsdk.utils.GameSDK;

import java.io.IOException;
import java.util.List;

import res.DrawableRes;
import res.StringRes;

import app.util.AppConfig;
import app.util.AuthHelper;

import callback.LoginListener;

import model.ApiResponse;
import model.LoginData;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen: a stored session, a username and password, "play now" as a guest, the
 * accounts remembered on the device, and the way to the register form.
 */
public class LoginDialog extends Dialog {

    /**
     * Log tag used for the reply body and parse errors.
     */
    private final String tag = LoginDialog.class.getSimpleName();
    private final Context context;
    private final LoginListener listener;
    /**
     * Network callbacks post their UI work here, since a plain Context offers no runOnUiThread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hidden whenever no remembered account is listed.
     */
    private LinearLayout savedAccountsSection;
    private LinearLayout savedAccountsList;
    private EditText usernameInput;
    private EditText passwordInput;
    private ImageView passwordToggle;
    /**
     * clearForm resets this together with the masked transformation and the "off" icon, so the
     * three never disagree.
     */
    private boolean passwordVisible = false;
    private Button playNowButton;
    private Button registerButton;
    /**
     * Computed in the constructor before buildView reads it in setLayout; a later
     * computeDialogWidth call does not resize the window by itself.
     */
    private int dialogWidth;

    public LoginDialog(Context context, LoginListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        computeDialogWidth(AppConfig.screenWidth, AppConfig.screenHeight);
        // Runs before the saved-account list is first loaded by showForm.
        AuthHelper.migrateSingleAccount(context);
        buildView();
    }

    /**
     * With keepLoginSession and a stored access token the player is logged in by that token;
     * a refused token clears the session and shows the form. Otherwise the form shows.
     */
    public void loginWithSavedSession() {
        String token = AuthHelper.getAccessToken(context);
        // When either the keep-session flag is off or there is no token, no request is made.
        if (!GameSDK.keepLoginSession || TextUtils.isEmpty(token)) {
            showForm();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", token);
            params.put("game_code", AppConfig.gameCode);
        } catch (JSONException e) {
            showForm();
            return;
        }
        // With a null password nothing is remembered. The stored guest flag is passed on, so a
        // guest stays a guest, and byToken is true.
        postLogin(GameSDK.getUrlLoginByAccessToken(), params, null, AuthHelper.isGuest(context), true);
    }

    private void showForm() {
        // Each showing starts from empty fields, with no leftover errors and the password masked.
        clearForm();
        loadSavedAccountRows();
        // Each button appears only when both the SDK flag and the config flag allow it.
        playNowButton.setVisibility(GameSDK.showPlayNowButton && AppConfig.quickplayEnabled ? View.VISIBLE : View.GONE);
        registerButton.setVisibility(GameSDK.showRegisterButton && AppConfig.registerEnabled ? View.VISIBLE : View.GONE);
        // Outside-touch cancelling follows GameSDK.loginCancelOutside on every showing.
        setCanceledOnTouchOutside(GameSDK.loginCancelOutside);
        if (!isShowing()) {
            show();
        }
    }

    private void clearForm() {
        usernameInput.setText("");
        usernameInput.setError(null);
        passwordInput.setText("");
        passwordInput.setError(null);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordToggle.setImageResource(DrawableRes.iconVisibilityOff);
        passwordVisible = false;
    }

    private void onLoginClick(View v) {
        AuthHelper.hideKeyboard(context, getCurrentFocus());
        // A true result from requireField stops the login. Username is checked first, so only its
        // error shows when both fields are empty.
        if (AuthHelper.requireField(context, usernameInput, StringRes.errorUsernameRequired)) {
            return;
        }
        if (AuthHelper.requireField(context, passwordInput, StringRes.errorPasswordRequired)) {
            return;
        }
        String username = usernameInput.getText().toString().trim();
        // The trimmed password is both sent and, on success, saved.
        String password = passwordInput.getText().toString().trim();
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            params.put("game_code", AppConfig.gameCode);
        } catch (JSONException e) {
            return;
        }
        // Passing the password marks this as the only path that remembers the account.
        postLogin(GameSDK.getUrlLogin(), params, password, false, false);
    }

    private void onPlayNowClick(View v) {
        JSONObject params = new JSONObject();
        try {
            // Guest login by device id: guest is true and no password is passed, so nothing is
            // remembered.
            params.put("device_id", AuthHelper.getDeviceId(context));
            params.put("game_code", AppConfig.gameCode);
        } catch (JSONException e) {
            return;
        }
        postLogin(GameSDK.getUrlQuickPlay(), params, null, true, false);
    }

    private void onRegisterClick(View v) {
        // Closes this card before the register form opens.
        dismiss();
        GameSDK.showRegister();
    }

    /**
     * The choice is saved first. After the SDK config is fetched again, the card closes and
     * GameSDK.showLogin opens a fresh login card.
     */
    private void onDevEnvChanged(boolean checked) {
        AuthHelper.saveDevEnvChecked(context, checked);
        GameSDK.showLoading();
        AuthHelper.fetchSdkConfigAndNotify(context, () -> {
            GameSDK.hideLoading();
            dismiss();
            GameSDK.showLogin();
        });
    }

    /**
     * password is set for a username/password login only, so that the account is remembered.
     * byToken marks a login with the stored token: a refusal then clears the session and shows
     * the form instead of the server's message.
     */
    private void postLogin(String url, JSONObject params, String password, boolean guest, boolean byToken) {
        try {
            // Every path below hides this overlay again.
            GameSDK.showLoading(context.getString(StringRes.loading_login));
            AuthHelper.postSignedRequest(context, url, params, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    GameSDK.hideLoading();
                    mainHandler.post(() -> {
                        // A network failure always shows a toast; a token login then also opens
                        // the form, so the player is not left without a screen.
                        AuthHelper.showToastMessage(context, AuthHelper.getNetworkErrorMessage(context, e));
                        if (byToken) {
                            showForm();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    GameSDK.hideLoading();
                    // A missing body becomes an empty string, which goes on to be parsed.
                    String body = response.body() != null ? response.body().string() : "";
                    // The body is logged only after passing through AuthHelper.maskSsoCode.
                    Log.d(tag, AuthHelper.maskSsoCode(body));
                    // optString returns an empty string when the key is absent, so quick-play and
                    // token logins pass "" as username.
                    mainHandler.post(() -> onLoginResponse(body, params.optString("username"), password, guest, byToken));
                }
            });
        } catch (JSONException e) {
            GameSDK.hideLoading();
            AuthHelper.showToastRes(context, StringRes.errorLoginFailed);
        }
    }

    private void onLoginResponse(String body, String username, String password, boolean guest, boolean byToken) {
        // data stays null on a parse failure or a non-success reply, while the message is kept for
        // the toast.
        LoginData data = null;
        String message = null;
        try {
            ApiResponse<LoginData> apiResponse = ApiResponse.parse(body, LoginData.class);
            if (apiResponse.isSuccess()) {
                data = apiResponse.getData();
            }
            message = apiResponse.getMessage();
        } catch (JSONException e) {
            Log.e(tag, "Login reply is not JSON: " + e.getMessage());
        }
        // A reply without a session object counts as a failure even when its status is success.
        if (data == null || data.getSession() == null) {
            // A refused token clears the stored session and shows the form silently, without the
            // server's message.
            if (byToken) {
                AuthHelper.clearSession(context);
                showForm();
                return;
            }
            // When the message is missing or empty, the generic login failure text is shown
            // instead.
            AuthHelper.showToastMessage(context, TextUtils.isEmpty(message) ? context.getString(StringRes.errorLoginFailed) : message);
            return;
        }
        // The session is stored before the listener hears of it, so the stored token and the
        // reported token match.
        saveSession(data, guest);
        // Only password logins are remembered. With multi-account off, keepOnlyAccount keeps just
        // this account.
        if (password != null) {
            AuthHelper.saveAccount(context, username, password);
            if (!AuthHelper.isMultiAccountEnabled(context)) {
                AuthHelper.keepOnlyAccount(context, username);
            }
        }
        if (listener != null) {
            // The numeric user id is passed as a string.
            listener.onLoginSuccess(String.valueOf(data.getUserId()), data.getUsername(), data.getSession().getAccessToken(), data.getSession().getSessionKey());
        }
        AuthHelper.showToastRes(context, StringRes.msgLoginSuccess);
        // The card closes before the welcome screen opens.
        dismiss();
        GameSDK.showWelcome();
    }

    private void saveSession(LoginData data, boolean guest) {
        AuthHelper.saveAccessToken(context, data.getSession().getAccessToken());
        AuthHelper.saveRefreshToken(context, data.getSession().getRefreshToken());
        // The SSO code and its expiry are saved only when the code is non-empty; otherwise the
        // stored values are left untouched.
        if (data.getSession().getSsoCode() != null && !data.getSession().getSsoCode().isEmpty()) {
            AuthHelper.saveSsoCode(context, data.getSession().getSsoCode(), data.getSession().getSsoCodeExpiry());
        }
        AuthHelper.saveUsername(context, data.getUsername());
        AuthHelper.saveUserId(context, data.getUserId());
        // The current user is also mirrored in AppConfig's static fields.
        AppConfig.currentUsername = data.getUsername();
        AppConfig.currentUserId = data.getUserId();
        // loginWithSavedSession reads this flag back on the next token login.
        AuthHelper.setGuest(context, guest);
        // Without a tpl session the previously stored tpl tokens are not touched.
        if (data.getTplSession() != null) {
            AuthHelper.saveTplToken(context, data.getTplSession().getTplToken());
            AuthHelper.saveTplRefreshToken(context, data.getTplSession().getTplRefreshToken());
        }
    }

    /** One row a remembered account: its name fills the form, the close icon forgets it. */
    private void loadSavedAccountRows() {
        // Clearing first lets the remove handler call this again without duplicating rows.
        savedAccountsList.removeAllViews();
        List<?> accounts = AuthHelper.loadSavedAccounts(context);
        for (Object entry : accounts) {
            // Each entry is used as a pair: index 0 is the name and index 1 is the password.
            String[] account = (String[]) entry;
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(AuthHelper.buildFilledDrawable(context));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AuthHelper.dpToPx(32, context));
            rowParams.bottomMargin = AuthHelper.dpToPx(4, context);
            row.setLayoutParams(rowParams);

            TextView name = new TextView(context);
            name.setText(account[0]);
            name.setTextColor(AppConfig.textColor);
            name.setTextSize(11);
            name.setTypeface(AuthHelper.loadFontSecondary(context));
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(AuthHelper.dpToPx(8, context), 0, 0, 0);
            name.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableRes.iconUser, 0, 0, 0);
            name.setCompoundDrawablePadding(AuthHelper.dpToPx(8, context));
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // A tap only fills both fields; the player still presses login.
            name.setOnClickListener(v -> {
                usernameInput.setText(account[0]);
                passwordInput.setText(account[1]);
            });

            ImageView remove = new ImageView(context);
            remove.setImageResource(DrawableRes.iconClose);
            remove.setContentDescription(context.getString(StringRes.btn_remove_account));
            remove.setLayoutParams(new LinearLayout.LayoutParams(AuthHelper.dpToPx(20, context), AuthHelper.dpToPx(20, context)));
            // After forgetting the account the list is rebuilt, and removing the last row hides
            // the whole section.
            remove.setOnClickListener(v -> {
                AuthHelper.removeSavedAccount(context, account[0]);
                loadSavedAccountRows();
            });

            row.addView(name);
            row.addView(remove);
            savedAccountsList.addView(row);
        }
        savedAccountsSection.setVisibility(accounts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void togglePasswordVisibility(View v) {
        passwordVisible = !passwordVisible;
        passwordInput.setTransformationMethod(passwordVisible
                ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        passwordToggle.setImageResource(passwordVisible ? DrawableRes.iconVisibilityOn : DrawableRes.iconVisibilityOff);
        // Keeps the cursor at the end of the text after the transformation changes.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Portrait: the full width capped at 75% of the screen; landscape and tablets: the scaled
     * width capped at 90%; never under 30%.
     */
    public void computeDialogWidth(int screenWidth, int screenHeight) {
        // A square screen counts as portrait. On a 1080×1920 phone that is not a tablet, width
        // 1080 is capped at 810, above the 324 floor, giving 810.
        boolean isPortrait = screenWidth <= screenHeight;
        boolean scaled = AuthHelper.isTablet(context) || !isPortrait;
        // In landscape or on a tablet the width is scaled. On 1920×1080 with a scale factor of 0.5
        // this gives 960, which lies between the 576 floor and the 1728 cap.
        int width = scaled ? (int) (screenWidth * AuthHelper.computeScaleFactor(context)) : screenWidth;
        int maxAllowedWidth = (int) (screenWidth * (isPortrait ? 0.75f : 0.9f));
        dialogWidth = Math.max((int) (screenWidth * 0.3f), Math.min(maxAllowedWidth, width));
    }

    private void buildView() {
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackground(AuthHelper.buildCardDrawable(context));
        int padding = AuthHelper.dpToPx(16, context);
        rootLayout.setPadding(padding, AuthHelper.dpToPx(12, context), padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(AuthHelper.colorSubstring(context.getString(StringRes.app_name), context.getString(StringRes.title_login)));
        titleView.setTextColor(AppConfig.titleColor);
        titleView.setTextSize(18);
        titleView.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, AuthHelper.dpToPx(12, context));
        rootLayout.addView(titleView);

        // The label and an empty list container; loadSavedAccountRows fills the list.
        savedAccountsSection = new LinearLayout(context);
        savedAccountsSection.setOrientation(LinearLayout.VERTICAL);
        savedAccountsSection.addView(createLabel(context.getString(StringRes.label_saved_accounts)));
        savedAccountsList = new LinearLayout(context);
        savedAccountsList.setOrientation(LinearLayout.VERTICAL);
        savedAccountsSection.addView(savedAccountsList);
        rootLayout.addView(savedAccountsSection);

        rootLayout.addView(createLabel(context.getString(StringRes.label_username)));
        usernameInput = createInputField(context.getString(StringRes.hint_username), InputType.TYPE_CLASS_TEXT, DrawableRes.iconUser);
        rootLayout.addView(usernameInput);

        rootLayout.addView(createLabel(context.getString(StringRes.label_password)));
        // The toggle icon is laid over the end of the password field; the field's 32 dp end
        // padding keeps text from running under it.
        RelativeLayout passwordLayout = new RelativeLayout(context);
        passwordInput = createInputField(context.getString(StringRes.hint_password),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, DrawableRes.iconLock);
        // Done on the last field, where createInputField otherwise sets Next.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AuthHelper.dpToPx(32, context)));
        passwordToggle = new ImageView(context);
        passwordToggle.setContentDescription(context.getString(StringRes.toggle_password));
        // Not focusable, so tapping the toggle leaves focus and the keyboard on the password
        // field.
        passwordToggle.setFocusable(false);
        RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(AuthHelper.dpToPx(20, context), AuthHelper.dpToPx(20, context));
        toggleParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        toggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        toggleParams.rightMargin = AuthHelper.dpToPx(8, context);
        passwordToggle.setLayoutParams(toggleParams);
        passwordLayout.addView(passwordInput);
        passwordLayout.addView(passwordToggle);
        rootLayout.addView(passwordLayout);

        // The dev-environment checkbox exists only while AuthHelper.isDevEnvironmentActive is
        // true.
        if (AuthHelper.isDevEnvironmentActive()) {
            CheckBox devEnvCheckBox = new CheckBox(context);
            devEnvCheckBox.setText(context.getString(StringRes.label_dev_env));
            devEnvCheckBox.setTextColor(AppConfig.labelColor);
            devEnvCheckBox.setTextSize(11);
            // Set before the listener is attached, so the initial state does not call
            // onDevEnvChanged.
            devEnvCheckBox.setChecked(AuthHelper.isDevEnvChecked(context));
            devEnvCheckBox.setOnCheckedChangeListener((button, checked) -> onDevEnvChanged(checked));
            rootLayout.addView(devEnvCheckBox);
        }

        Button loginButton = createButton(context.getString(StringRes.btn_login), AuthHelper.buildSolidDrawable(context), Color.WHITE);
        playNowButton = createButton(context.getString(StringRes.btn_play_now), AuthHelper.buildOutlineDrawable(context), AppConfig.buttonTextColor);
        registerButton = createButton(context.getString(StringRes.btn_register), AuthHelper.buildRoundedOutlineDrawable(context), AppConfig.accentColor);
        rootLayout.addView(loginButton);
        rootLayout.addView(playNowButton);
        rootLayout.addView(registerButton);

        // The scroll view keeps the whole form reachable when it is taller than the screen.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rootLayout);
        setContentView(scrollView);
        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        loginButton.setOnClickListener(AuthHelper.throttleClick(this::onLoginClick));
        playNowButton.setOnClickListener(AuthHelper.throttleClick(this::onPlayNowClick));
        registerButton.setOnClickListener(AuthHelper.throttleClick(this::onRegisterClick));
        // Unlike the other buttons, the toggle is not wrapped in throttleClick.
        passwordToggle.setOnClickListener(this::togglePasswordVisibility);
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(AppConfig.labelColor);
        label.setTextSize(11);
        label.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        label.setPadding(0, 0, 0, AuthHelper.dpToPx(4, context));
        return label;
    }

    private EditText createInputField(String hint, int inputType, int iconRes) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setTextSize(11);
        editText.setTypeface(AuthHelper.loadFontSecondary(context));
        editText.setHintTextColor(Color.parseColor("#BBBBBB"));
        editText.setBackground(AuthHelper.buildFilledDrawable(context));
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        editText.setCompoundDrawablePadding(AuthHelper.dpToPx(8, context));
        int padding = AuthHelper.dpToPx(8, context);
        // The wide end padding leaves room for the password toggle icon.
        editText.setPadding(padding, padding, AuthHelper.dpToPx(32, context), padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AuthHelper.dpToPx(32, context));
        params.bottomMargin = AuthHelper.dpToPx(12, context);
        editText.setLayoutParams(params);
        return editText;
    }

    private Button createButton(String text, GradientDrawable background, int textColor) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(textColor);
        button.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        button.setTransformationMethod(null);
        button.setBackground(background);
        // Removes the default button shadow and press elevation so only the given drawable shows.
        button.setElevation(0);
        button.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AuthHelper.dpToPx(40, context));
        params.topMargin = AuthHelper.dpToPx(8, context);
        button.setLayoutParams(params);
        return button;
    }
}
