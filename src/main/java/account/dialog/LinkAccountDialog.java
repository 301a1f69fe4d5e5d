/*
 * Builds a modal form entirely in code and uses it to move the account stored on the device to a
 * new username and password. The constructor sizes the card from the AppConfig screen dimensions,
 * and buildView then assembles the views, keeps the inputs and toggles in fields, wires the
 * listeners and clears the form. Submitting checks the three inputs, then posts a signed request
 * carrying the new credentials and the stored old username. On success the dialog closes and,
 * depending on the LoginMode, logs in with the new credentials, logs out, or only shows a message.
 * AccountLinkListener receives the link result, and LoginListener receives the success of any
 * follow-up login.
 */
package account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.lib.tplsdk.utils.GameSDK;

import java.io.IOException;
import java.util.Objects;

import res.DrawableRes;
import res.StringRes;

import callback.AccountLinkListener;
import callback.LoginListener;

import model.ApiResponse;
import model.LoginData;
import model.LoginMode;

import app.util.AppConfig;
import app.util.AuthHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references between buildView and the click handlers, so listeners can only be
 * attached after the builders have filled these fields.
 */
public class LinkAccountDialog extends Dialog {

    private final String tag = LinkAccountDialog.class.getSimpleName();
    private final Context context;
    /**
     * Notified only by login, which runs after a successful link in AUTO_LOGIN mode; a null
     * listener is skipped there.
     */
    private LoginListener loginListener;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;
    private ImageView closeButton;
    private ImageView passwordToggle;
    private ImageView confirmPasswordToggle;
    private TextView currentUsernameView;
    /**
     * Both flags start false, matching the masked password input type that createPasswordField
     * sets and clearForm restores; each toggle flips its flag together with the field's display.
     */
    private boolean passwordVisible = false;
    private boolean confirmPasswordVisible = false;
    /**
     * Set to the same value as dialogWidth at the end of computeDialogWidth.
     */
    private int width;
    private int dialogWidth;
    /**
     * True when the screen is square or taller than wide; computeDialogWidth uses it to choose the
     * upper width limit.
     */
    private boolean isPortrait;
    /**
     * Replaced by the constructor argument; linkAccount branches on it after a successful link.
     */
    private LoginMode mode = LoginMode.AUTO_LOGIN;
    private AccountLinkListener callback;


    /**
     * The order matters: computeDialogWidth must fill dialogWidth before buildView reads it for
     * the card's layout width.
     */
    public LinkAccountDialog(Context context, LoginListener loginListener, AccountLinkListener callback, LoginMode mode) {
        super(context);
        this.context = context;
        this.loginListener = loginListener;
        this.callback = callback;
        this.mode = mode;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        // A fully transparent window background lets only the rounded card drawn by buildView
        // show, without the default dialog frame.
        colorDrawable.setAlpha(0);
        // Throws a NullPointerException if the dialog has no window.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(colorDrawable);
        computeDialogWidth(AppConfig.screenWidth, AppConfig.screenHeight);
        buildView();
    }

    /**
     * Checks run in field order and stop at the first failure, so at most one error is shown per
     * tap.
     */
    private void submitLink() {
        // Hides the keyboard before checking, so error messages and toasts are not covered by it.
        AuthHelper.hideKeyboard(context, getCurrentFocus());

        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();

        // A true result from requireField ends the submit; the same check is applied to the
        // password and the confirmation below.
        if (AuthHelper.requireField(context, usernameInput, StringRes.errorUsernameRequired)) {
            return;
        }
        if (AuthHelper.requireField(context, passwordInput, StringRes.errorPasswordRequired)) {
            return;
        }

        if (AuthHelper.requireField(context, confirmPasswordInput, StringRes.errorConfirmPasswordRequired)) {
            return;
        }

        // Both values are trimmed before this comparison, so "abc " and "abc" count as equal, and
        // the trimmed password is the one sent to the server.
        if (!password.equals(confirmPassword)) {
            confirmPasswordInput.setError(context.getString(StringRes.errorPasswordMismatch));
            confirmPasswordInput.requestFocus();
            return;
        }

        // Only reached when every field is filled and the two passwords match.
        linkAccount(username, password);
    }

    // Các phương thức xử lý sự kiện click
    private void onCloseClick(View v) {
        dismiss();
    }

    private void onSubmitClick(View v) {
        submitLink();
    }

    private void onPasswordToggleClick(View v) {
        togglePasswordVisibility();
    }

    private void onConfirmToggleClick(View v) {
        toggleConfirmVisibility();
    }

    /**
     * Close and submit are wrapped by AuthHelper.throttleClick, while the two visibility toggles
     * use plain listeners.
     */
    private void setupListeners() {
        // Close button
        closeButton.setOnClickListener(AuthHelper.throttleClick(v -> onCloseClick(v)));

        // Submit button
        submitButton.setOnClickListener(AuthHelper.throttleClick(v -> onSubmitClick(v)));

        // Password toggle
        passwordToggle.setOnClickListener(v -> onPasswordToggleClick(v));

        // Confirm password toggle
        confirmPasswordToggle.setOnClickListener(v -> onConfirmToggleClick(v));
    }

    /**
     * Mirrors togglePasswordVisibility for the confirmation field, with its own flag and icon.
     */
    private void toggleConfirmVisibility() {
        if (confirmPasswordVisible) {
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordToggle.setImageResource(DrawableRes.iconVisibilityOff);
            confirmPasswordVisible = false;
        } else {
            confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordToggle.setImageResource(DrawableRes.iconVisibilityOn);
            confirmPasswordVisible = true;
        }
        // Moves the cursor back to the end of the text after the display method is swapped.
        confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
    }

    /**
     * Swaps between the masked display and plain text, and sets the toggle icon to match. Because
     * the field keeps its password input type, only the on-screen display changes.
     */
    private void togglePasswordVisibility() {
        if (passwordVisible) {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordToggle.setImageResource(DrawableRes.iconVisibilityOff);
            passwordVisible = false;
        } else {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordToggle.setImageResource(DrawableRes.iconVisibilityOn);
            passwordVisible = true;
        }
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Pins the content column to all four sides of the ConstraintLayout, which centres it inside
     * the padded card.
     */
    private void centerLayout(ConstraintLayout rootLayout, LinearLayout layout) {
        ConstraintSet constraintSet = new ConstraintSet();
        // The clone must happen after the column has been added to rootLayout and given an id,
        // because the constraints are keyed by that view id.
        constraintSet.clone(rootLayout);
        constraintSet.connect(layout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraintSet.connect(layout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        constraintSet.connect(layout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraintSet.connect(layout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Signs in with the credentials that were just linked. Every failure path here calls
     * GameSDK.logout, so a failed follow-up login leaves the session cleared rather than half set.
     */
    private void login(String username, String password) {
        // Checked before building the request, so no loading indicator is shown when there is no
        // network.
        if (!AuthHelper.isNetworkAvailable(context)) {
            AuthHelper.showToast(context, context.getString(StringRes.errorNoNetwork));
            GameSDK.logout();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            params.put("game_code", AppConfig.gameCode);
        } catch (JSONException e) {
            GameSDK.logout();
            return;
        }

        // The outer catch covers exceptions thrown while starting the request; errors reported
        // later arrive through onFailure or onResponse.
        try {
            GameSDK.showLoading();
            AuthHelper.postSignedRequest(context, GameSDK.getUrlLogin(), params, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    GameSDK.hideLoading();
                    AuthHelper.showToast(context, AuthHelper.getNetworkErrorMessage(context, e));
                    GameSDK.logout();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    GameSDK.hideLoading();
                    // A missing session in a successful reply is handled like a failure:
                    // GameSDK.logout runs and no token is saved.
                    String strResponse = response.body().string();

                    try {
                        ApiResponse<LoginData> apiResponse = ApiResponse.parse(strResponse, LoginData.class);
                        if (apiResponse.isSuccess()) {
                            LoginData data = apiResponse.getData();
                            // Tokens, username and user id are written to storage and to AppConfig
                            // before the listener is told, so code reacting to onLoginSuccess sees
                            // the new account.
                            if (data != null && data.getSession() != null) {
                                AuthHelper.saveAccessToken(context, data.getSession().getAccessToken());
                                AuthHelper.saveRefreshToken(context, data.getSession().getRefreshToken());
                                // The SSO code and its expiry are saved only when the code is
                                // present and not empty; otherwise any stored value is left as it
                                // is.
                                if (data.getSession().getSsoCode() != null && !data.getSession().getSsoCode().isEmpty()) {
                                    AuthHelper.saveSsoCode(context, data.getSession().getSsoCode(), data.getSession().getSsoCodeExpiry());
                                }
                                AuthHelper.saveUsername(context, data.getUsername());
                                AuthHelper.saveUserId(context, data.getUserId());
                                AppConfig.currentUsername = data.getUsername();
                                AppConfig.currentUserId = data.getUserId();
                                // Marks the account as no longer a guest once the linked
                                // credentials have logged in.
                                AuthHelper.setGuest(context, false);
                                // This extra session block is optional, and its two tokens are
                                // saved only when the reply includes it.
                                if (data.getTplSession() != null) {
                                    AuthHelper.saveTplToken(context, data.getTplSession().getTplToken());
                                    AuthHelper.saveTplRefreshToken(context, data.getTplSession().getTplRefreshToken());
                                }
                                if (loginListener != null) {
                                    // The user id is passed as a string, so a numeric id 42
                                    // reaches the listener as "42".
                                    loginListener.onLoginSuccess(String.valueOf(data.getUserId()), data.getUsername(), data.getSession().getAccessToken(), data.getSession().getSessionKey());
                                }
                                AuthHelper.showToastRes(context, StringRes.msgLoginSuccess);
                            } else {
                                GameSDK.logout();
                            }
                        } else {
                            String message = apiResponse.getMessage();
                            // A blank server message falls back to the generic login-failed text.
                            if (message == null || message.isEmpty()) {
                                message = context.getString(StringRes.errorLoginFailed);
                            }
                            AuthHelper.showToastMessage(context, message);
                            GameSDK.logout();
                        }
                    } catch (Exception e) {
                        AuthHelper.showToastMessage(context, context.getString(StringRes.errorLoginFailed));
                        GameSDK.logout();
                    }
                }
            });
        } catch (Exception e) {
            AuthHelper.showToastMessage(context, context.getString(StringRes.errorLoginFailed));
            GameSDK.hideLoading();
            GameSDK.logout();
        }
    }

    /**
     * Each view is null-checked, so the method also works if it runs before the builders have
     * created the fields. It also resets both toggles to hidden, so the icons and flags match the
     * masked fields.
     */
    private void clearForm() {
        if (usernameInput != null) {
            usernameInput.setText("");
            usernameInput.requestFocus();
        }
        if (passwordInput != null) {
            passwordInput.setText("");
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (passwordToggle != null) {
                passwordToggle.setImageResource(DrawableRes.iconVisibilityOff);
            }
            passwordVisible = false;
        }
        if (confirmPasswordInput != null) {
            confirmPasswordInput.setText("");
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (confirmPasswordToggle != null) {
                confirmPasswordToggle.setImageResource(DrawableRes.iconVisibilityOff);
            }
            confirmPasswordVisible = false;
        }
        // Error markers from a previous validation pass are removed last, after the text has been
        // cleared.
        if (usernameInput != null) usernameInput.setError(null);
        if (passwordInput != null) passwordInput.setError(null);
        if (confirmPasswordInput != null) confirmPasswordInput.setError(null);
        // The current-username label is not refreshed here; it keeps the value read when buildView
        // ran.
        Log.d(tag, "Link account form cleared successfully");
    }

    /**
     * Returns a 160x44 dp pill-shaped button. A true flag gives a filled accent background with
     * white text; false gives a white background with a 1 dp accent outline and
     * AppConfig.buttonTextColor text.
     */
    private Button createButton(String text, boolean isSubmitButton) {
        Button button = new Button(context);
        button.setText(text);
        final float base = 14f;
        button.setTextSize(base);
        button.setPadding(0, 0, 0, 0);
        Typeface primaryTypeface = AuthHelper.loadFontPrimary(context);
        button.setTypeface(primaryTypeface, Typeface.BOLD);
        // Removing the transformation method keeps the label's case as given instead of the
        // button's default all-caps display.
        button.setTransformationMethod(null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AuthHelper.dpToPx(160, context), AuthHelper.dpToPx(44, context));
        button.setLayoutParams(params);

        int radius = AuthHelper.dpToPx(24, context);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(radius);

        if (isSubmitButton) {
            bg.setColor(AppConfig.accentColor);
            button.setTextColor(Color.WHITE);
        } else {
            bg.setColor(Color.WHITE);
            bg.setStroke(AuthHelper.dpToPx(1, context), AppConfig.accentColor);
            button.setTextColor(AppConfig.buttonTextColor);
        }

        button.setBackground(bg);
        // Zero elevation and no state list animator remove the default raised shadow and press
        // animation, so only the flat rounded drawable shows.
        button.setElevation(0);
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * Builds the confirmation label and field. createPasswordField with isConfirm true stores the
     * new views in confirmPasswordInput and confirmPasswordToggle.
     */
    private LinearLayout buildConfirmSection() {
        LinearLayout section = new LinearLayout(context);
        section.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        section.setOrientation(LinearLayout.VERTICAL);

        // The parameters object is read back and changed in place to add the bottom margin, then
        // reapplied.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) section.getLayoutParams();
        params.bottomMargin = AuthHelper.dpToPx(8, context);
        section.setLayoutParams(params);

        section.addView(createLabel(context.getString(StringRes.labelConfirmPassword)));

        RelativeLayout passwordLayout = createPasswordField(context.getString(StringRes.hintConfirmPassword), true);
        section.addView(passwordLayout);

        return section;
    }

    /**
     * Stacks header, current username, new username, password and confirmation in that
     * top-to-bottom order, followed by a centred row holding only the submit button.
     */
    private LinearLayout buildContent() {
        LinearLayout layout = new LinearLayout(context);
        // A generated id is needed because centerLayout constrains this column by its id.
        layout.setId(View.generateViewId());
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(buildHeader());
        layout.addView(buildCurrentUsernameRow());
        layout.addView(buildNewUsernameSection());
        layout.addView(buildPasswordSection());
        layout.addView(buildConfirmSection());

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);

        submitButton = createButton(context.getString(StringRes.buttonLinkAccount), true);
        buttonRow.addView(submitButton);
        layout.addView(buttonRow);
        return layout;
    }

    /**
     * Shows the username currently stored on the device; linkAccount sends the same stored value
     * as username_old.
     */
    private LinearLayout buildCurrentUsernameRow() {
        LinearLayout section = new LinearLayout(context);
        section.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        section.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) section.getLayoutParams();
        params.bottomMargin = AuthHelper.dpToPx(8, context);
        // The negative top margin pulls this row 5 dp up toward the header.
        params.topMargin = AuthHelper.dpToPx(-5, context);
        section.setLayoutParams(params);
        section.addView(createLabel(context.getString(StringRes.labelCurrentUsername)));

        currentUsernameView = new TextView(context);

        // Read once while the view is built, so a username saved later appears only in a newly
        // built dialog.
        String currentUsername = AuthHelper.getUsername(context);
        currentUsernameView.setText(currentUsername);
        currentUsernameView.setTextColor(AppConfig.textColor);
        currentUsernameView.setTextSize(10f);
        Typeface primaryTypeface = AuthHelper.loadFontPrimary(context);
        currentUsernameView.setTypeface(primaryTypeface);
        currentUsernameView.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableRes.iconUser, 0, 0, 0);
        currentUsernameView.setCompoundDrawablePadding(AuthHelper.dpToPx(8, context));
        currentUsernameView.setBackground(AuthHelper.buildFilledDrawable(context));
        currentUsernameView.setPadding(AuthHelper.dpToPx(8, context), AuthHelper.dpToPx(8, context), AuthHelper.dpToPx(8, context), AuthHelper.dpToPx(8, context));
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AuthHelper.dpToPx(32, context));
        currentUsernameView.setLayoutParams(contentParams);
        section.addView(currentUsernameView);
        return section;
    }

    /**
     * Returns a single-line input 32 dp tall with 8 dp inner padding and a 4 dp gap below. Its IME
     * action moves focus to the next field.
     */
    private EditText createInputField(String hint, int inputType) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        final float base = 10f;
        editText.setTextSize(base);
        editText.setHintTextColor(Color.parseColor("#BBBBBB"));
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setSingleLine(true);
        Typeface primaryTypeface = AuthHelper.loadFontPrimary(context);
        editText.setTypeface(primaryTypeface);
        editText.setBackground(AuthHelper.buildFilledDrawable(context));
        editText.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(32, context)
        );
        params.bottomMargin = AuthHelper.dpToPx(4, context);
        editText.setLayoutParams(params);
        int basePadding = AuthHelper.dpToPx(8, context);
        editText.setPadding(basePadding, basePadding, basePadding, basePadding);
        return editText;
    }

    /**
     * The title has zero width with weight 1, so it takes all space left of the 40 dp close button
     * and is centred within that space.
     */
    private LinearLayout buildHeader() {
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setId(View.generateViewId());
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView headerTitle = new TextView(context);
        headerTitle.setId(View.generateViewId());
        headerTitle.setText(context.getString(StringRes.titleLinkAccount));
        headerTitle.setTextColor(AppConfig.textColor);
        final float base = 18f;
        headerTitle.setTextSize(base);
        Typeface primaryTypeface = AuthHelper.loadFontPrimary(context);
        headerTitle.setTypeface(primaryTypeface, Typeface.BOLD);
        headerTitle.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headerTitle.setLayoutParams(titleParams);
        headerLayout.addView(headerTitle);

        closeButton = new ImageView(context);
        closeButton.setImageResource(DrawableRes.iconClose);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setContentDescription(context.getString(StringRes.contentDescriptionClose));
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(AuthHelper.dpToPx(40, context), AuthHelper.dpToPx(40, context));
        // The negative right margin pushes the close icon 10 dp into the card's right padding,
        // closer to the edge.
        closeParams.rightMargin = AuthHelper.dpToPx(-10, context);
        closeButton.setLayoutParams(closeParams);
        headerLayout.addView(closeButton);
        return headerLayout;
    }

    /**
     * Returns a bold 12 sp caption with a 4 dp gap below, placed above each input.
     */
    private TextView createLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(AppConfig.textColor);
        label.setTextSize(12f);
        Typeface primaryTypeface = AuthHelper.loadFontPrimary(context);
        label.setTypeface(primaryTypeface, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = AuthHelper.dpToPx(4, context);
        label.setLayoutParams(params);
        return label;
    }

    /**
     * Builds the new-username label and input and stores the input in usernameInput for submitLink
     * to read.
     */
    private LinearLayout buildNewUsernameSection() {
        LinearLayout section = new LinearLayout(context);
        section.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        section.setOrientation(LinearLayout.VERTICAL);

        section.addView(createLabel(context.getString(StringRes.labelNewUsername)));

        usernameInput = createInputField(context.getString(StringRes.hintNewUsername), InputType.TYPE_CLASS_TEXT);
        usernameInput.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableRes.iconUser, 0, 0, 0);
        usernameInput.setCompoundDrawablePadding(AuthHelper.dpToPx(8, context));
        section.addView(usernameInput);
        return section;
    }

    /**
     * Used as the card background in buildView: white fill, 1 dp border in AppConfig.borderColor
     * and 16 dp corners.
     */
    private GradientDrawable createInputBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(AuthHelper.dpToPx(1, context), AppConfig.borderColor);
        background.setCornerRadius(AuthHelper.dpToPx(16, context));
        return background;
    }

    /**
     * Puts an input and its eye toggle in one 32 dp RelativeLayout. As a side effect it stores
     * both views in either the confirmation fields or the password fields, depending on isConfirm.
     */
    private RelativeLayout createPasswordField(String hint, boolean isConfirm) {
        RelativeLayout passwordLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AuthHelper.dpToPx(32, context));
        layoutParams.bottomMargin = AuthHelper.dpToPx(4, context);
        passwordLayout.setLayoutParams(layoutParams);

        EditText field;
        ImageView toggle;

        if (isConfirm) {
            field = new EditText(context);
            confirmPasswordInput = field;
            toggle = new ImageView(context);
            confirmPasswordToggle = toggle;
        } else {
            field = new EditText(context);
            passwordInput = field;
            toggle = new ImageView(context);
            passwordToggle = toggle;
        }

        field.setId(View.generateViewId());
        field.setHint(hint);
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        field.setSingleLine(true);
        field.setHintTextColor(Color.parseColor("#BBBBBB"));
        // Starts masked; the toggle methods change only the display, not this input type.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setTextSize(10f);
        Typeface primaryTypeface = AuthHelper.loadFontPrimary(context);
        field.setTypeface(primaryTypeface);
        field.setBackground(AuthHelper.buildFilledDrawable(context));
        field.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        field.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableRes.iconLock, 0, 0, 0);
        field.setCompoundDrawablePadding(AuthHelper.dpToPx(8, context));
        int basePadding = AuthHelper.dpToPx(8, context);
        // The 30 dp right padding keeps text clear of the 20 dp toggle, which sits 6 dp from the
        // end (26 dp in total).
        int rightPadding = AuthHelper.dpToPx(30, context);
        field.setPadding(basePadding, basePadding, rightPadding, basePadding);

        toggle.setId(View.generateViewId());
        toggle.setContentDescription("Toggle password visibility");
        toggle.setImageResource(DrawableRes.iconVisibilityOff);
        // The toggle cannot take focus, so the IME next action goes from field to field without
        // stopping on the icon.
        toggle.setFocusable(false);
        toggle.setFocusableInTouchMode(false);

        RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(AuthHelper.dpToPx(20, context), AuthHelper.dpToPx(20, context));
        toggleParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        toggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        toggleParams.rightMargin = AuthHelper.dpToPx(6, context);
        toggle.setLayoutParams(toggleParams);

        passwordLayout.addView(field);
        passwordLayout.addView(toggle);
        return passwordLayout;
    }

    /**
     * Builds the password label and field. createPasswordField with isConfirm false fills
     * passwordInput and passwordToggle.
     */
    private LinearLayout buildPasswordSection() {
        LinearLayout section = new LinearLayout(context);
        section.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        section.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) section.getLayoutParams();
        params.bottomMargin = AuthHelper.dpToPx(4, context);
        section.setLayoutParams(params);

        section.addView(createLabel(context.getString(StringRes.labelPassword)));

        RelativeLayout passwordLayout = createPasswordField(context.getString(StringRes.hintPassword), false);
        section.addView(passwordLayout);
        return section;
    }

    /**
     * Public, so it can also be called directly without the form checks in submitLink. The
     * username and password given here are reused for the automatic login in AUTO_LOGIN mode.
     */
    public void linkAccount(String username, String password) {
        AuthHelper.hideKeyboard(context, getCurrentFocus());

        // Unlike login, a missing network only shows a toast here and does not log out.
        if (!AuthHelper.isNetworkAvailable(context)) {
            AuthHelper.showToast(context, context.getString(StringRes.errorNoNetwork));
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            params.put("game_code", AppConfig.gameCode);
            // The server receives the username stored on the device as the old name, next to the
            // new credentials.
            params.put("username_old", AuthHelper.getUsername(context));
        } catch (JSONException e) {
            // The error format string receives the exception message as its argument.
            AuthHelper.showToast(context, String.format(context.getString(StringRes.errorFormat), e.getMessage()));
            return;
        }

        try {
            GameSDK.showLoading();
            // The outer catch covers exceptions thrown while starting the request; later results
            // come through onFailure or onResponse.
            AuthHelper.postSignedRequest(context, GameSDK.getUrlLinkAccount(), params, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    GameSDK.hideLoading();
                    Log.e("TPLSDK", String.valueOf(e.getMessage()));
                    // A transport failure shows a toast but does not call the AccountLinkListener.
                    AuthHelper.showToast(context, AuthHelper.getNetworkErrorMessage(context, e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    GameSDK.hideLoading();

                    // Reading the body happens outside the inner try, so an IOException here
                    // leaves onResponse with no toast and no callback.
                    String strResponse = response.body().string();
                    // The reply body is logged only after passing through maskSsoCode.
                    Log.d("TPLSDK", AuthHelper.maskSsoCode(strResponse));
                    try {
                        ApiResponse<Object> apiResponse = ApiResponse.parse(strResponse, Object.class);
                        if (apiResponse.isSuccess()) {
                            Log.d(tag, "Link account successful - New username: " + username);

                            // The dialog is dismissed before the mode branch runs, so a follow-up
                            // login or logout happens with the form already closed.
                            dismiss();
                            switch (mode) {
                                case AUTO_LOGIN: {
                                    Log.d(tag, "Mode: AUTO_LOGIN - Auto login with new account");
                                    // Starts a second request with the new credentials, which
                                    // reports through loginListener and its own toasts.
                                    login(username, password);
                                    break;
                                }

                                case LOGOUT: {
                                    Log.d(tag, "Mode: LOGOUT - Clear session and show login");
                                    // Clears the session right after linking, and the success
                                    // toast is shown after the logout call.
                                    GameSDK.logout();
                                    AuthHelper.showToastRes(context, StringRes.msgLinkSuccess);
                                    break;
                                }

                                case NONE: {
                                    Log.d(tag, "Mode: NONE - Do nothing after link");
                                    AuthHelper.showToastRes(context, StringRes.msgLinkSuccess);
                                    break;
                                }
                            }
                            // Called for every mode once the branch has run. In AUTO_LOGIN this
                            // happens after login only starts its request, not after that login
                            // finishes.
                            callback.onSuccess();
                        } else {
                            String errorMessage = apiResponse.getMessage();
                            // A blank server message falls back to the generic link-failed text,
                            // and the same text goes into the exception passed to onError.
                            if (errorMessage == null || errorMessage.isEmpty()) {
                                errorMessage = context.getString(StringRes.errorLinkFailed);
                            }
                            AuthHelper.showToastMessage(context, errorMessage);
                            callback.onError(new Exception(errorMessage));
                        }
                    } catch (Exception e) {
                        callback.onError(e);
                        AuthHelper.showToastMessage(context, context.getString(StringRes.errorLinkFailed));
                    }
                }
            });
        } catch (Exception e) {
            callback.onError(e);
            AuthHelper.showToastMessage(context, context.getString(StringRes.errorLinkFailed));
            GameSDK.hideLoading();
        }
    }

    /**
     * Clears the form first so a reused dialog opens empty and masked. Calling this while the
     * dialog is already visible only clears it.
     */
    public void resetAndShow() {
        clearForm();
        if (!isShowing()) {
            show();
        }
    }

    /**
     * Works out the card width and clamps it to between 30% of the screen width and 75% (portrait)
     * or 90% (landscape). A 1080x1920 portrait phone starts at the full 1080 and is clamped to
     * 810. A landscape 1920x1080 phone whose computeScaleFactor returned 0.5 gets 960, which lies
     * inside the limits of 576 and 1728.
     */
    public void computeDialogWidth(int screenWidth, int screenHeight) {
        isPortrait = screenWidth <= screenHeight;
        float scaleFactor = AuthHelper.computeScaleFactor(context);
        // Tablets always scale by the factor; phones scale only in landscape and use the full
        // screen width in portrait before clamping.
        if (AuthHelper.isTablet(context)) {
            dialogWidth = (int) (screenWidth * scaleFactor);
        } else {
            if (screenWidth > screenHeight) {
                dialogWidth = (int) (screenWidth * scaleFactor);
            } else {
                dialogWidth = screenWidth;
            }
        }
        int maxAllowedWidth = (int) (screenWidth * (isPortrait ? 0.75f : 0.9f));
        int minWidth = (int) (screenWidth * 0.3f);
        // The upper limit is applied first and the lower one last, so the minimum wins if the
        // scaled value falls below it.
        dialogWidth = Math.max(minWidth, Math.min(maxAllowedWidth, dialogWidth));
        Log.d(tag, "Final dialogW: " + dialogWidth + " (min: " + minWidth + ", max: " + maxAllowedWidth + "), sW: " + screenWidth + ", sH: " + screenHeight + ", isPortrait: " + isPortrait);
        width = dialogWidth;
    }

    /**
     * Calls dismiss directly, so the back key closes the dialog without going through cancel and
     * any cancel listener.
     */
    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Stacks a centring column, a ScrollView, the padded card (dialogWidth wide) and the content
     * column. The ScrollView lets the form scroll when it is taller than the window, for example
     * when the keyboard is open.
     */
    public void buildView() {
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.setFillViewport(true);

        ConstraintLayout rootLayout = new ConstraintLayout(context);
        rootLayout.setId(View.generateViewId());
        // The card is dialogWidth wide, so computeDialogWidth must have run before this line.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        final int basePadding = AuthHelper.dpToPx(24, context);
        rootLayout.setPadding(basePadding, AuthHelper.dpToPx(12, context), basePadding, basePadding);
        rootLayout.setBackground(createInputBackground());

        LinearLayout layout = buildContent();
        rootLayout.addView(layout);
        // Must come after addView, because the constraint set is cloned from rootLayout's current
        // children.
        centerLayout(rootLayout, layout);
        scrollView.addView(rootLayout);
        container.addView(scrollView);
        setContentView(container);

        // Listeners are attached only after buildContent has created the buttons and toggles they
        // reference.
        setupListeners();
        // Taps outside the card do not close it; only the close button, the back key and a
        // successful link do.
        setCanceledOnTouchOutside(false);
        clearForm();
    }
}
