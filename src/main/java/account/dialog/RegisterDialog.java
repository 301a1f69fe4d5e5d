/*
 * Builds a registration form as a dialog entirely in code, then validates it, optionally requests
 * a phone OTP, and posts a signed registration request. The constructor sizes the dialog with
 * computeDialogWidth before initLayout creates the views, because every builder method reads
 * dialogWidth or the field references it assigns. The AppConfig flags decide which fields exist,
 * and the same flags are checked again in validation, JSON building and error mapping. Those later
 * steps therefore must only touch fields that were created. sendOtp and submitRegistration share
 * validateForm and putFormFields, and the otpRequested flag connects the two flows. On success the
 * session and tokens are stored through AuthHelper and the LoginListener is notified.
 */
package account.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lib.tplsdk.utils.GameSDK;

import java.io.IOException;
import java.util.Calendar;

import res.DrawableRes;
import res.StringRes;

import app.util.AppConfig;
import app.util.AuthHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import callback.LoginListener;

import model.ApiResponse;
import model.LoginData;

/**
 * One instance can be shown repeatedly: resetAndShow clears the form state kept in the fields
 * below instead of building a new view tree, so any new input state must also be reset in
 * clearForm.
 */
public class RegisterDialog extends Dialog {

    /**
     * Log tag taken from the class name, used for every Log call in this dialog.
     */
    private final String tag = RegisterDialog.class.getSimpleName();
    private Context context;
    private LinearLayout rootLayout;
    private EditText usernameField, passwordField, confirmPasswordField, phoneField, emailField, dobField, fullNameField;
    private EditText otpField, birthYearField, identityNumberField;
    private Button sendOtpButton, submitButton;
    private android.widget.Spinner identityTypeSpinner;
    private CheckBox termsCheckBox;
    private CountDownTimer otpTimer;
    /**
     * Year picked in the NumberPicker; 0 means nothing picked yet, which validateForm rejects when
     * the birth year field is in use.
     */
    private int birthYear = 0;
    /**
     * Document type sent as identity_card_type: spinner position plus one, so 1 for the first
     * entry and 2 for the second; clearForm restores 1 together with selection 0.
     */
    private int identityType = 1;
    /**
     * Becomes true only after the OTP endpoint reports success. It decides whether the OTP is
     * validated, whether "otp" is added to the JSON, and which field getActiveInputField picks;
     * clearForm sets it back to false.
     */
    private boolean otpRequested = false;

    // Password visibility toggle fields
    private boolean passwordVisible = false;
    /**
     * These two flags, with passwordVisible above, record whether each password field currently
     * shows plain text. togglePasswordVisibility flips them, and clearForm returns both to false
     * together with the masked transformation.
     */
    private boolean confirmPasswordVisible = false;
    private ImageView passwordToggle, confirmPasswordToggle;

    /**
     * computeDialogWidth writes isPortrait and lastDialogWidth; dialogWidth is the clamped pixel
     * width read by initLayout and addHeader.
     */
    private boolean isPortrait;
    private int lastDialogWidth;
    private int dialogWidth;

    private TextView otpHintView;

    private TextView titleView;
    private ImageView closeButton;

    /**
     * Receives the user id, username, access token and session key after a successful
     * registration.
     */
    private LoginListener listener;

    /**
     * Window setup has to happen before initLayout calls setContentView, because Android only
     * accepts requestWindowFeature before content is added.
     */
    public RegisterDialog(Context context, LoginListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Background trong suốt
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        // Alpha 0 makes the window background fully transparent, so only the rounded white
        // background of rootLayout is visible and its corners are not boxed in by a square window.
        colorDrawable.setAlpha(0);
        getWindow().setBackgroundDrawable(colorDrawable);

        // This must run before initLayout, since the root layout, the header and the window size
        // all use the dialogWidth computed here.
        computeDialogWidth(AppConfig.screenWidth, AppConfig.screenHeight);
        initLayout();
    }

    /**
     * Returns every field that exists to its initial state: text, error, masking, spinner, terms
     * box, OTP timer and OTP visibility. Each view is null-checked because most fields are only
     * created when their AppConfig flag is on.
     */
    private void clearForm() {
        if (usernameField != null) {
            usernameField.setText("");
            // Focus goes to the first field of the form: the full name field when it is required
            // (handled below), otherwise the username field.
            if (!AppConfig.requireFullName) {
                usernameField.requestFocus();
            }
        }
        if (fullNameField != null) {
            fullNameField.setText("");
            fullNameField.setError(null);
            if (AppConfig.requireFullName) {
                fullNameField.requestFocus();
            }
        }
        if (passwordField != null) {
            passwordField.setText("");
            // Masking is forced back on and the flag is cleared at the same time, so the next
            // toggle tap correctly switches the field to plain text.
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (passwordToggle != null) {
                passwordToggle.setImageResource(DrawableRes.ic_eye_off);
            }
            passwordVisible = false;
        }
        if (confirmPasswordField != null) {
            confirmPasswordField.setText("");
            confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (confirmPasswordToggle != null) {
                confirmPasswordToggle.setImageResource(DrawableRes.ic_eye_off);
            }
            confirmPasswordVisible = false;
        }
        if (identityNumberField != null) {
            identityNumberField.setText("");
            identityNumberField.setError(null);
        }
        if (phoneField != null) {
            phoneField.setText("");
            phoneField.setError(null);
        }
        if (emailField != null) {
            emailField.setText("");
            emailField.setError(null);
        }
        if (dobField != null) {
            dobField.setText("");
            dobField.setError(null);
        }
        if (birthYearField != null) {
            birthYearField.setText("");
            birthYearField.setError(null);
        }
        birthYear = 0;
        // Reset all fields
        if (identityTypeSpinner != null) {
            // Selecting index 0 matches what the spinner listener would set, so identityType is
            // set to 1 directly, and the hint is reset below in case the listener does not fire.
            identityTypeSpinner.setSelection(0);
            identityType = 1;
        }
        if (identityNumberField != null) {
            identityNumberField.setHint(context.getString(StringRes.hint_identity_card));
        }

        if (termsCheckBox != null) {
            // The terms box starts checked, matching its initial state in addTermsRow.
            termsCheckBox.setChecked(true);
        }

        if (otpTimer != null) {
            // Cancelling the timer stops onTick and onFinish from rewriting the OTP button text
            // after the reset below.
            otpTimer.cancel();
            otpTimer = null;
        }

        if (otpField != null) {
            otpField.setText("");
            otpField.setError(null);
            // The OTP input and its hint stay hidden until a new OTP request succeeds.
            otpField.setVisibility(View.GONE);
        }

        if (otpHintView != null) {
            otpHintView.setVisibility(View.GONE);
        }

        if (sendOtpButton != null) {
            sendOtpButton.setEnabled(true);
            sendOtpButton.setText(context.getString(StringRes.btn_send_otp));
        }
        // With this cleared, submit no longer requires or sends an OTP until another successful
        // send.
        otpRequested = false;

        // Reset error states
        if (usernameField != null) {
            usernameField.setError(null);
        }
        if (passwordField != null) {
            passwordField.setError(null);
        }
        if (confirmPasswordField != null) {
            confirmPasswordField.setError(null);
        }

        Log.d(tag, "Form cleared successfully");
    }

    /**
     * Adds a label and a read-only field for the birth year; addFormFields only calls it when
     * minAge is positive and no date of birth is required.
     */
    private void addBirthYearField(LinearLayout layout) {
        // Label (góc trên trái bên ngoài)
        TextView birthYearLabel = new TextView(context);
        birthYearLabel.setText(context.getString(StringRes.label_birth_year));
        birthYearLabel.setTextColor(AppConfig.labelColor);
        birthYearLabel.setTextSize(11);
        birthYearLabel.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, 0, 0, AuthHelper.dpToPx(4, context));
        birthYearLabel.setLayoutParams(labelParams);

        // EditText - readonly, click to show NumberPicker
        birthYearField = new EditText(context);
        birthYearField.setHint(context.getString(StringRes.hint_select_birth_year));
        // No input type and no focus: the keyboard never opens, and the value can only come from
        // the picker through the click listener.
        birthYearField.setInputType(InputType.TYPE_NULL);
        birthYearField.setFocusable(false);
        birthYearField.setFocusableInTouchMode(false);
        birthYearField.setClickable(true);
        birthYearField.setCursorVisible(false);
        birthYearField.setSingleLine(true);
        birthYearField.setTypeface(AuthHelper.loadFontSecondary(context));
        birthYearField.setTextSize(11);

        int padding = AuthHelper.dpToPx(8, context);
        birthYearField.setPadding(padding, padding, padding, padding);
        birthYearField.setBackground(AuthHelper.buildFilledDrawable(context));
        birthYearField.setHintTextColor(Color.parseColor("#BBBBBB"));

        // Drawable phải giống hệt EditText khác
        Drawable drawable = context.getResources().getDrawable(DrawableRes.ic_calendar, null);

        int iconSizePx = AuthHelper.dpToPx(16, context);
        // setCompoundDrawablesRelative uses the drawable's own bounds, so they must be set here to
        // fix the icon at 16dp; without them the icon would not appear at the intended size.
        drawable.setBounds(0, 0, iconSizePx, iconSizePx);
        drawable.setTint(0xFF999999);
        birthYearField.setCompoundDrawablesRelative(drawable, null, null, null);
        int paddingBetween = AuthHelper.dpToPx(8, context);
        birthYearField.setCompoundDrawablePadding(paddingBetween);

        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(32, context)
        );
        fieldParams.setMargins(0, 0, 0, AuthHelper.dpToPx(12, context));
        birthYearField.setLayoutParams(fieldParams);

        // Click listener để show NumberPicker
        birthYearField.setOnClickListener(v -> showBirthYearPicker());

        layout.addView(birthYearLabel);
        layout.addView(birthYearField);
    }

    /**
     * Hiện dialog chứa NumberPicker để chọn năm sinh
     * Giới hạn theo AppConfig.minAge (tuổi tối thiểu)
     */
    private void showBirthYearPicker() {
        // Offers years from currentYear minus 100 up to currentYear minus minAge. For example,
        // with minAge 18 the newest selectable year is currentYear minus 18, so any year picked
        // here passes the age check in validateForm.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        // Tính năm sinh tối đa (để đủ tuổi tối thiểu)
        int maxYear = currentYear - AppConfig.minAge;

        // Tạo NumberPicker
        NumberPicker picker = new NumberPicker(context);
        // The oldest year offered is 100 years back. This is independent of minAge, so the range
        // is non-empty only while minAge is at most 100.
        picker.setMinValue(currentYear - 100);  // Hỗ trợ tối đa 100 tuổi
        picker.setMaxValue(maxYear);
        // The wheel reopens on the previous choice, or on the newest allowed year when birthYear
        // is still 0.
        picker.setValue(birthYear > 0 ? birthYear : maxYear);
        // Wrapping is turned off so scrolling stops at the ends instead of jumping from the oldest
        // year to the newest.
        picker.setWrapSelectorWheel(false);

        new AlertDialog.Builder(context)
                .setTitle(context.getString(StringRes.label_birth_year))
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The year is stored only on OK; Cancel leaves both birthYear and the field
                    // text unchanged.
                    birthYear = picker.getValue();
                    birthYearField.setText(String.valueOf(birthYear));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Builds the view tree in a fixed order: the header first, then the scrolling form. Click
     * listeners are bound only after all views exist, because bindClickListeners dereferences the
     * close button, the toggles and the submit button.
     */
    private void initLayout() {
        // Caps the dialog at 85% of the screen height. For example, a 2000px screen gives 1700px,
        // and addScrollContent subtracts the header allowance from that.
        int maxHeight = (int) (AppConfig.screenHeight * 0.85f);

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setBackground(createRoundedBackground());

        addHeader();
        addScrollContent(maxHeight);

        // The window is sized after setContentView so it takes the computed width, and its height
        // follows the content.
        setContentView(rootLayout);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        bindClickListeners();

        // With outside taps disabled here and onBackPressed empty, the close button is the only
        // control that closes the dialog.
        setCanceledOnTouchOutside(false);
    }

    // ========== DATE PICKER ==========

    private void addDobField(LinearLayout layout) {
        // Label (góc trên trái bên ngoài)
        TextView dobLabel = new TextView(context);
        dobLabel.setText(context.getString(StringRes.label_dob));
        dobLabel.setTextColor(AppConfig.labelColor);
        dobLabel.setTextSize(11);
        dobLabel.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, 0, 0, AuthHelper.dpToPx(4, context));
        dobLabel.setLayoutParams(labelParams);

        // EditText - readonly, click to show DatePicker
        dobField = new EditText(context);
        dobField.setHint(context.getString(StringRes.hint_select_dob));
        // Read-only like the birth year field: no keyboard and no focus, so the only way to fill
        // it is the date picker dialog.
        dobField.setInputType(InputType.TYPE_NULL);
        dobField.setFocusable(false);
        dobField.setFocusableInTouchMode(false);
        dobField.setClickable(true);
        dobField.setCursorVisible(false);
        dobField.setSingleLine(true);
        dobField.setTypeface(AuthHelper.loadFontSecondary(context));
        dobField.setTextSize(11);

        int padding = AuthHelper.dpToPx(8, context);
        dobField.setPadding(padding, padding, padding, padding);
        dobField.setBackground(AuthHelper.buildFilledDrawable(context));
        dobField.setHintTextColor(Color.parseColor("#BBBBBB"));

        // Drawable phải giống hệt EditText khác
        Drawable drawable = context.getResources().getDrawable(DrawableRes.ic_calendar, null);

        int iconSizePx = AuthHelper.dpToPx(16, context);
        drawable.setBounds(0, 0, iconSizePx, iconSizePx);
        drawable.setTint(0xFF999999);
        dobField.setCompoundDrawablesRelative(drawable, null, null, null);
        int paddingBetween = AuthHelper.dpToPx(8, context);
        dobField.setCompoundDrawablePadding(paddingBetween);

        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(32, context)
        );
        fieldParams.setMargins(0, 0, 0, AuthHelper.dpToPx(12, context));
        dobField.setLayoutParams(fieldParams);

        // Click listener để show DatePicker
        dobField.setOnClickListener(this::showDatePicker);

        layout.addView(dobLabel);
        layout.addView(dobField);
    }

    /**
     * Hiện DatePicker dialog
     */
    private void showDatePicker(View view) {
        // The picker opens on today's date unless the field already holds a yyyy-MM-dd value, in
        // which case it opens on that date.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Nếu đã có giá trị, parse và set lại
        String currentDob = dobField.getText().toString().trim();
        // Only a fully formatted value, such as the one produced by onDateSet, is parsed back.
        // Anything else keeps today's date, so the split below always yields three numeric parts.
        if (currentDob.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            String[] parts = currentDob.split("-");
            year = Integer.parseInt(parts[0]);
            // Calendar and DatePickerDialog count months from zero, so the stored month 01 becomes
            // index 0.
            month = Integer.parseInt(parts[1]) - 1;
            day = Integer.parseInt(parts[2]);
        }

        // Giới hạn maxDate theo AppConfig.minAge (tuổi tối thiểu)
        Calendar maxDate = Calendar.getInstance();
        // maxDate moves back minAge years from now, so no date later than the minimum-age birthday
        // can be chosen. With minAge 0 the limit is today.
        if (AppConfig.minAge > 0) {
            maxDate.add(Calendar.YEAR, -AppConfig.minAge);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                (dp, y, m, d) -> onDateSet(dp, y, m, d),
                year, month, day);

        // Set maxDate
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Converts the picker's zero-based month back to 1-12 and pads to four, two and two digits.
     * For example, month index 8 and day 3 produce -09-03 after the year, which the regex in
     * showDatePicker accepts on the next open.
     */
    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Format: yyyy-MM-dd
        String dob = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
        dobField.setText(dob);
    }

    /**
     * Adds fields in this order: full name, username, password, confirm password, date of birth or
     * birth year, identity, phone, email. getActiveInputField relies on this order when it picks
     * the field that gets the DONE key.
     */
    private void addFormFields(LinearLayout layout) {
        // 1. Full Name (nếu cần)
        if (AppConfig.requireFullName) {
            addTextField(layout, context.getString(StringRes.label_fullname), "fullNameInput",
                    context.getString(StringRes.hint_fullname), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }

        // 2. Username (label ngay trước EditText)
        addTextField(layout, context.getString(StringRes.label_username), "usernameInput",
                context.getString(StringRes.hint_username), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // 3. Password (label ngay trước EditText)
        addPasswordField(layout, context.getString(StringRes.label_password), "passwordInput", "passwordToggle",
                context.getString(StringRes.hint_password));

        // 4. Confirm Password (label ngay trước EditText)
        addPasswordField(layout, context.getString(StringRes.label_confirm_password), "confirmPasswordInput", "confirmPasswordToggle",
                context.getString(StringRes.hint_confirm_password));

        // 5. DOB hoặc Birth Year (label ngay trước EditText)
        boolean hasDob = false;
        // When both requireDob and a positive minAge are set, only the date of birth field is
        // added. putFormFields and validateForm make the same choice.
        if (AppConfig.requireDob) {
            addDobField(layout);
            hasDob = true;
        }

        // Chỉ thêm birthYear khi không có dob
        if (AppConfig.minAge > 0 && !hasDob) {
            addBirthYearField(layout);
        }

        // 6. CCCD (label ngay trước EditText)
        if (AppConfig.requireIdentityCard) {
            // Identity and phone fields are added only when their flags are on. The matching
            // EditText references stay null otherwise, so later code checks the same flags before
            // reading them.
            addIdentityFields(layout);
        }

        // 7. Phone (label ngay trước EditText)
        if (AppConfig.requirePhone) {
            addPhoneField(layout);
        }

        // 8. Email (label ngay trước EditText)
        if (AppConfig.showEmail) {
            addTextField(layout, context.getString(StringRes.label_email), "emailInput",
                    context.getString(StringRes.hint_email), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        // Set IME DONE cho field cuối cùng
        configureImeAction();
    }

    /**
     * Header row holding the title, which takes all remaining width, and a 24dp close button on
     * the right; its padding is 16dp on three sides and 8dp at the bottom.
     */
    private void addHeader() {
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = AuthHelper.dpToPx(16, context);
        headerLayout.setPadding(padding, padding, padding, AuthHelper.dpToPx(8, context));
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Title with color substring
        SpannableString titleText = AuthHelper.colorSubstring(
                context.getString(StringRes.app_name),
                context.getString(StringRes.title_register)
        );
        titleView = new TextView(context);
        titleView.setText(titleText);
        titleView.setTextColor(AppConfig.titleColor);
        titleView.setTextSize(18);
        titleView.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        // Width 0 with weight 1 lets the title fill the space left after the fixed-size close
        // button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleView.setLayoutParams(titleParams);

        // Close button
        closeButton = new ImageView(context);
        // The close icon is looked up by name at runtime; getIdentifier returns 0 when no drawable
        // of that name exists in the package.
        closeButton.setImageResource(getResourceId("drawable", "ic_close"));
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setContentDescription(context.getString(StringRes.btn_close));
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                AuthHelper.dpToPx(24, context),
                AuthHelper.dpToPx(24, context));
        closeButton.setLayoutParams(closeParams);

        headerLayout.addView(titleView);
        headerLayout.addView(closeButton);
        rootLayout.addView(headerLayout);
    }

    /**
     * Lays out a label and then one 32dp row: a document-type spinner with its own dropdown arrow
     * on the left, and the document number input on the right.
     */
    private void addIdentityFields(LinearLayout layout) {
        // Label cho CCCD (góc trên trái bên ngoài)
        TextView identityCardLabel = new TextView(context);
        identityCardLabel.setText(context.getString(StringRes.label_identity_card));
        identityCardLabel.setTextColor(AppConfig.labelColor);
        identityCardLabel.setTextSize(11);
        identityCardLabel.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, 0, 0, AuthHelper.dpToPx(4, context));
        identityCardLabel.setLayoutParams(labelParams);
        layout.addView(identityCardLabel);

        // Container dạng ngang: [Spinner | Input]
        LinearLayout identityContainer = new LinearLayout(context);
        identityContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(32, context)
        );
        containerParams.setMargins(0, 0, 0, AuthHelper.dpToPx(12, context));
        identityContainer.setLayoutParams(containerParams);

        // Spinner để chọn loại giấy tờ
        identityTypeSpinner = new android.widget.Spinner(context, android.widget.Spinner.MODE_DROPDOWN);
        String[] identityTypes = {
                context.getString(StringRes.identity_card),
                context.getString(StringRes.citizen_id)
        };

        // Adapter với icon bên trái
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, identityTypes) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // Only the view for the selected item is customized with the smaller font and a
                // 14dp icon; the dropdown rows use the standard layout set below.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextSize(11);
                tv.setTypeface(AuthHelper.loadFontSecondary(context));

                // Thêm drawable BÊN TRÁI text
                Drawable iconDrawable = context.getResources().getDrawable(DrawableRes.ic_identity_card, null);
                int iconSizePx = AuthHelper.dpToPx(14, context);
                iconDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
                tv.setCompoundDrawablesRelative(iconDrawable, null, null, null);
                tv.setCompoundDrawablePadding(AuthHelper.dpToPx(6, context));

                return tv;
            }
        };
        // The open dropdown list uses the platform's standard item layout, without the icon added
        // in getView.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        identityTypeSpinner.setAdapter(adapter);

        // Style Spinner
        identityTypeSpinner.setBackground(AuthHelper.buildFilledDrawable(context));
        int spinnerPadding = AuthHelper.dpToPx(8, context);
        // The 24dp right padding keeps the spinner text clear of the 16dp dropdown icon, which
        // sits 4dp from the right edge (16 + 4 = 20dp used).
        identityTypeSpinner.setPadding(spinnerPadding, 0, AuthHelper.dpToPx(24, context), 0); // Thêm padding phải để có chỗ cho icon

        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        identityTypeSpinner.setLayoutParams(spinnerParams);

        // Listener để đổi hint
        identityTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to type 1 and position 1 to type 2. The hint text changes to
                // match the chosen document type.
                identityType = position + 1; // 1 = CCCD, 2 = Citizen ID
                if (identityNumberField != null) {
                    String newHint = position == 0
                            ? context.getString(StringRes.hint_identity_card)
                            : context.getString(StringRes.hint_citizen_id);
                    identityNumberField.setHint(newHint);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // EditText cho Identity Number
        identityNumberField = new EditText(context);
        identityNumberField.setHint(context.getString(StringRes.hint_identity_card));
        identityNumberField.setInputType(InputType.TYPE_CLASS_TEXT);
        identityNumberField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        identityNumberField.setSingleLine(true);
        identityNumberField.setTypeface(AuthHelper.loadFontSecondary(context));
        identityNumberField.setTextSize(11);

        int padding = AuthHelper.dpToPx(8, context);
        identityNumberField.setPadding(padding, padding, padding, padding);
        identityNumberField.setBackground(AuthHelper.buildFilledDrawable(context));
        identityNumberField.setHintTextColor(Color.parseColor("#BBBBBB"));

        // Drawable cho Identity Number field
        Drawable drawableIdentity = context.getResources().getDrawable(DrawableRes.ic_identity_card, null);
        int drawableIdentitySizePx = AuthHelper.dpToPx(16, context);
        drawableIdentity.setBounds(0, 0, drawableIdentitySizePx, drawableIdentitySizePx);
        identityNumberField.setCompoundDrawablesRelative(drawableIdentity, null, null, null);
        identityNumberField.setCompoundDrawablePadding(AuthHelper.dpToPx(8, context));

        // The number input gets 0.6 of the row width and the spinner wrapper gets 0.4. On a 300px
        // row this means about 180px for the input and 120px, less the 4dp margin, for the
        // spinner.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.6f
        );
        identityNumberField.setLayoutParams(inputParams);

        // Tạo wrapper cho spinner + icon
        RelativeLayout spinnerWrapper = new RelativeLayout(context);
        // RelativeLayout lets the arrow icon sit on top of the full-size spinner, aligned to the
        // end edge and centered vertically.
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.4f
        );
        wrapperParams.setMargins(0, 0, AuthHelper.dpToPx(4, context), 0);
        spinnerWrapper.setLayoutParams(wrapperParams);

        // Thêm icon custom bên phải
        ImageView dropdownIcon = new ImageView(context);
        dropdownIcon.setImageResource(DrawableRes.ic_dropdown);
        dropdownIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dropdownIcon.setFocusable(false);
        dropdownIcon.setClickable(false);
        int iconSize = AuthHelper.dpToPx(16, context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins(0, 0, AuthHelper.dpToPx(4, context), 0);
        dropdownIcon.setLayoutParams(iconParams);

        spinnerWrapper.addView(identityTypeSpinner);
        spinnerWrapper.addView(dropdownIcon);

        identityContainer.addView(spinnerWrapper);
        identityContainer.addView(identityNumberField);
        layout.addView(identityContainer);
    }

    /**
     * Adds a label and a 32dp single-line input. The id string chooses the leading icon and which
     * EditText field receives the reference; an id not listed gets the mail icon and no reference.
     */
    private void addTextField(LinearLayout layout, String labelText, String id, String hint, int inputType) {
        // Label (góc trên trái bên ngoài)
        TextView label = new TextView(context);
        label.setText(labelText);
        label.setTextColor(AppConfig.labelColor);
        label.setTextSize(11);
        label.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, 0, 0, AuthHelper.dpToPx(4, context));
        label.setLayoutParams(labelParams);

        // EditText
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);

        // ImeOptions (field cuối sẽ được đổi sang DONE sau)
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setSingleLine(true);
        editText.setTypeface(AuthHelper.loadFontSecondary(context));
        editText.setTextSize(11);

        int padding = AuthHelper.dpToPx(8, context);
        editText.setPadding(padding, padding, padding, padding);
        editText.setBackground(AuthHelper.buildFilledDrawable(context));
        editText.setHintTextColor(Color.parseColor("#BBBBBB"));

        // Drawable
        int drawableResId;
        // Username and full name share the identity card icon. Any id not matched here, including
        // emailInput, falls back to the mail icon.
        if ("usernameInput".equals(id) || "fullNameInput".equals(id)) {
            drawableResId = DrawableRes.ic_identity_card;
        } else if ("phoneInput".equals(id)) {
            drawableResId = DrawableRes.ic_phone;
        } else if ("dobInput".equals(id)) {
            drawableResId = DrawableRes.ic_calendar;
        } else {
            // emailInput và các field khác
            drawableResId = DrawableRes.ic_mail;
        }

        Drawable drawable = context.getResources().getDrawable(drawableResId, null);

        int iconSizePx = AuthHelper.dpToPx(16, context);
        drawable.setBounds(0, 0, iconSizePx, iconSizePx);
        drawable.setTint(0xFF999999);
        editText.setCompoundDrawablesRelative(drawable, null, null, null);

        int paddingBetween = AuthHelper.dpToPx(8, context);
        editText.setCompoundDrawablePadding(paddingBetween);

        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(32, context)
        );
        fieldParams.setMargins(0, 0, 0, AuthHelper.dpToPx(12, context));
        editText.setLayoutParams(fieldParams);

        // Assign field references
        if ("usernameInput".equals(id)) {
            // Code elsewhere reads the input only through these references, for example
            // submitRegistration and validateForm.
            usernameField = editText;
        } else if ("phoneInput".equals(id)) {
            phoneField = editText;
        } else if ("emailInput".equals(id)) {
            emailField = editText;
        } else if ("fullNameInput".equals(id)) {
            fullNameField = editText;
        } else if ("dobInput".equals(id)) {
            dobField = editText;
        }

        layout.addView(label);
        layout.addView(editText);
    }

    /**
     * White background with 16dp rounded corners for the whole dialog; it is visible because the
     * window background is transparent.
     */
    private GradientDrawable createRoundedBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(AuthHelper.dpToPx(16, context));
        return drawable;
    }

    /**
     * Adds a label and a RelativeLayout in which the password input fills the area and an eye
     * toggle is overlaid at the right. The id and toggleId strings decide which pair of fields
     * receives the views.
     */
    private void addPasswordField(LinearLayout layout, String labelText, String id, String toggleId, String hint) {
        // Label (góc trên trái bên ngoài)
        TextView label = new TextView(context);
        label.setText(labelText);
        label.setTextColor(AppConfig.labelColor);
        label.setTextSize(11);
        label.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, 0, 0, AuthHelper.dpToPx(4, context));
        label.setLayoutParams(labelParams);

        // Container cho EditText và toggle icon
        RelativeLayout container = new RelativeLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(32, context)
        );
        containerParams.setMargins(0, 0, 0, AuthHelper.dpToPx(12, context));
        container.setLayoutParams(containerParams);

        // EditText
        EditText editText = new EditText(context);
        // The class-plus-password-variation input type starts the field masked, matching the
        // ic_eye_off icon and the false visibility flags.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        editText.setSingleLine(true);
        editText.setTextSize(11);
        editText.setTypeface(AuthHelper.loadFontSecondary(context));
        editText.setHint(hint);

        int leftPadding = AuthHelper.dpToPx(8, context);
        // 36dp of right padding keeps typed text out from under the toggle, which takes 20dp plus
        // an 8dp end margin (28dp).
        int rightPadding = AuthHelper.dpToPx(36, context);
        editText.setPadding(leftPadding, AuthHelper.dpToPx(8, context), rightPadding, AuthHelper.dpToPx(8, context));
        editText.setBackground(AuthHelper.buildFilledDrawable(context));
        editText.setHintTextColor(Color.parseColor("#BBBBBB"));

        int drawableRes = DrawableRes.ic_key_round;
        // Unlike the other fields, this icon keeps its intrinsic size, so no setBounds call is
        // needed.
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0);
        int iconPadding = AuthHelper.dpToPx(8, context);
        editText.setCompoundDrawablePadding(iconPadding);

        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        editText.setLayoutParams(editParams);

        // Toggle ImageView (eye icon) on the right
        ImageView toggle = new ImageView(context);
        // The toggle cannot take focus, so tapping it leaves the keyboard focus on the password
        // input.
        toggle.setImageResource(getResourceId("drawable", "ic_eye_off"));
        toggle.setContentDescription(context.getString(StringRes.toggle_password));
        toggle.setFocusable(false);
        toggle.setFocusableInTouchMode(false);

        int toggleSize = AuthHelper.dpToPx(20, context);
        RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(toggleSize, toggleSize);
        toggleParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        toggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        toggleParams.setMargins(0, 0, AuthHelper.dpToPx(8, context), 0);
        toggle.setLayoutParams(toggleParams);

        // Assign field references
        if ("passwordInput".equals(id)) {
            passwordField = editText;
            passwordToggle = toggle;
        } else if ("confirmPasswordInput".equals(id)) {
            confirmPasswordField = editText;
            confirmPasswordToggle = toggle;
        }

        container.addView(editText);
        container.addView(toggle);

        layout.addView(label);
        layout.addView(container);
    }

    /**
     * Adds a label, a phone input that shares its row with a 72dp send-OTP button, then a hidden
     * hint and a hidden OTP input. The last three exist only when requireOtp is set, so
     * sendOtpButton, otpHintView and otpField are null otherwise.
     */
    private void addPhoneField(LinearLayout layout) {
        // Label (góc trên trái bên ngoài)
        TextView phoneLabel = new TextView(context);
        phoneLabel.setText(context.getString(StringRes.label_phone));
        phoneLabel.setTextColor(AppConfig.labelColor);
        phoneLabel.setTextSize(11);
        phoneLabel.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, 0, 0, AuthHelper.dpToPx(4, context));
        phoneLabel.setLayoutParams(labelParams);
        layout.addView(phoneLabel);

        // Container cho EditText và Button
        LinearLayout phoneContainer = new LinearLayout(context);
        phoneContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(32, context)
        );
        // The bottom margin is only 4dp here, rather than the 12dp used by other rows, because the
        // OTP hint and OTP input directly follow this row.
        containerParams.setMargins(0, 0, 0, AuthHelper.dpToPx(4, context));
        phoneContainer.setLayoutParams(containerParams);

        // EditText
        phoneField = new EditText(context);
        phoneField.setHint(context.getString(StringRes.hint_phone));
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneField.setSingleLine(true);
        phoneField.setTypeface(AuthHelper.loadFontSecondary(context));
        phoneField.setTextSize(11);

        int padding = AuthHelper.dpToPx(8, context);
        phoneField.setPadding(padding, padding, padding, padding);
        phoneField.setBackground(AuthHelper.buildFilledDrawable(context));
        phoneField.setHintTextColor(Color.parseColor("#BBBBBB"));

        Drawable drawable = context.getResources().getDrawable(DrawableRes.ic_phone, null);

        int iconSizePx = AuthHelper.dpToPx(16, context);
        drawable.setBounds(0, 0, iconSizePx, iconSizePx);
        drawable.setTint(0xFF999999);
        phoneField.setCompoundDrawablesRelative(drawable, null, null, null);

        int paddingBetween = AuthHelper.dpToPx(8, context);
        phoneField.setCompoundDrawablePadding(paddingBetween);

        // Width 0 with weight 1 lets the phone input take whatever is left after the fixed 72dp
        // button and its 8dp start margin.
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
        );
        phoneField.setLayoutParams(phoneParams);
        phoneContainer.addView(phoneField);

        // Send OTP Button
        if (AppConfig.requireOtp) {
            sendOtpButton = new Button(context);
            sendOtpButton.setText(context.getString(StringRes.btn_send_otp));
            sendOtpButton.setTextColor(Color.WHITE);
            sendOtpButton.setTextSize(10);
            sendOtpButton.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
            // Clearing the transformation method removes any default text transformation, so the
            // label appears exactly as in the string resource.
            sendOtpButton.setTransformationMethod(null);
            sendOtpButton.setPadding(0, 0, 0, 0);
            sendOtpButton.setElevation(0);
            // Removing the state list animator and the elevation keeps the flat button from
            // casting a shadow or lifting when pressed.
            sendOtpButton.setStateListAnimator(null);

            GradientDrawable drawableOtp = new GradientDrawable();
            drawableOtp.setColor(AppConfig.primaryColor);
            drawableOtp.setCornerRadius(AuthHelper.dpToPx(4, context));
            sendOtpButton.setBackground(drawableOtp);

            LinearLayout.LayoutParams otpButtonParams = new LinearLayout.LayoutParams(
                    AuthHelper.dpToPx(72, context),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            otpButtonParams.setMargins(AuthHelper.dpToPx(8, context), 0, 0, 0);
            sendOtpButton.setLayoutParams(otpButtonParams);
            phoneContainer.addView(sendOtpButton);
        }

        layout.addView(phoneContainer);

        // OTP Hint Text (chỉ hiển thị khi RequireOtp = true)
        if (AppConfig.requireOtp) {
            otpHintView = new TextView(context);
            otpHintView.setText(context.getString(StringRes.text_otp_hint));
            otpHintView.setTextColor(AppConfig.labelColor);
            otpHintView.setTextSize(11);
            otpHintView.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            hintParams.setMargins(0, AuthHelper.dpToPx(8, context), 0, AuthHelper.dpToPx(4, context));
            otpHintView.setLayoutParams(hintParams);
            // The hint stays hidden until sendOtp gets a successful response; clearForm hides it
            // again.
            otpHintView.setVisibility(View.GONE); // Ẩn ban đầu
            layout.addView(otpHintView);
        }

        // OTP Field - Hiển thị ở đây, tách riêng (chỉ khi RequireOtp = true)
        if (AppConfig.requireOtp) {
            otpField = new EditText(context);
            otpField.setHint(context.getString(StringRes.hint_otp));
            otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
            otpField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            otpField.setSingleLine(true);
            otpField.setTypeface(AuthHelper.loadFontSecondary(context));
            otpField.setTextSize(11);

            int otpPadding = AuthHelper.dpToPx(8, context);
            otpField.setPadding(otpPadding, otpPadding, otpPadding, otpPadding);
            otpField.setBackground(AuthHelper.buildFilledDrawable(context));
            otpField.setHintTextColor(Color.parseColor("#BBBBBB"));

            LinearLayout.LayoutParams otpFieldParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AuthHelper.dpToPx(32, context)
            );
            otpFieldParams.setMargins(0, 0, 0, AuthHelper.dpToPx(12, context));
            otpField.setLayoutParams(otpFieldParams);
            // Created but hidden; sendOtp shows it after a successful send and clearForm hides it.
            otpField.setVisibility(View.GONE);
            layout.addView(otpField);
        }
    }

    /**
     * Full-width 44dp submit button with 24dp rounded corners in the primary color;
     * addScrollContent places it after the terms row.
     */
    private void addSubmitButton(LinearLayout layout) {
        submitButton = new Button(context);
        submitButton.setText(context.getString(StringRes.btn_register));
        submitButton.setTextColor(Color.WHITE);
        submitButton.setTextSize(12);

        submitButton.setTypeface(AuthHelper.loadFontPrimary(context), Typeface.BOLD);
        submitButton.setTransformationMethod(null);
        submitButton.setPadding(0, 0, 0, 0);
        submitButton.setElevation(0);
        submitButton.setStateListAnimator(null);

        int radiusPx = AuthHelper.dpToPx(24, context);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(AppConfig.primaryColor);
        drawable.setCornerRadius(radiusPx);
        submitButton.setBackground(drawable);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AuthHelper.dpToPx(44, context)
        );

        params.gravity = Gravity.CENTER;
        params.topMargin = AuthHelper.dpToPx(8, context);
        params.bottomMargin = AuthHelper.dpToPx(12, context);
        submitButton.setLayoutParams(params);

        layout.addView(submitButton);
    }

    /**
     * Wraps the warning, the fields, the terms row and the submit button in a ScrollView. The
     * form's height is then capped so the whole dialog fits within maxHeight.
     */
    private void addScrollContent(int maxHeight) {
        // Reserve space for header (approximate)
        int headerHeight = AuthHelper.dpToPx(60, context);
        int scrollMaxHeight = maxHeight - headerHeight;

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        scrollView.setLayoutParams(scrollParams);
        // The height is only known after layout, so the check is posted to run once the view has
        // been measured. Short forms keep WRAP_CONTENT.
        scrollView.post(() -> adjustScrollHeight(scrollView, scrollMaxHeight));

        LinearLayout formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        int padding = AuthHelper.dpToPx(16, context);
        formLayout.setPadding(padding, 0, padding, padding);

        // Adding in this order puts the warning above the fields and the submit button at the
        // bottom of the scrolling content.
        addWarningText(formLayout);

        addFormFields(formLayout);
        addTermsRow(formLayout);

        addSubmitButton(formLayout);

        scrollView.addView(formLayout);
        rootLayout.addView(scrollView);
    }

    /**
     * Checkbox plus a text whose terms substring is blue, underlined and clickable, and opens the
     * terms dialog.
     */
    private void addTermsRow(LinearLayout layout) {
        LinearLayout termsRow = new LinearLayout(context);
        termsRow.setOrientation(LinearLayout.HORIZONTAL);
        termsRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        termsRow.setLayoutParams(rowParams);

        // Checkbox
        termsCheckBox = new CheckBox(context);
        termsCheckBox.setButtonTintList(ColorStateList.valueOf(0xFF4A90E2)); // Accent color
        termsCheckBox.setChecked(true);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        checkParams.setMargins(0, 0, AuthHelper.dpToPx(8, context), 0);
        termsCheckBox.setLayoutParams(checkParams);

        // Terms text with clickable link
        TextView termsText = new TextView(context);
        String fullText = context.getString(StringRes.text_terms_agree);
        String linkText = context.getString(StringRes.terms_link);
        SpannableString spannableString = new SpannableString(fullText);

        // The spans cover the first occurrence of the link text within the full sentence; endIndex
        // is that start plus the link text's length.
        int startIndex = fullText.indexOf(linkText);
        int endIndex = startIndex + linkText.length();

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openTermsDialog();
            }
        }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(0xFF4A90E2), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsText.setText(spannableString);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; without it the link
        // would only be colored.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setTextColor(Color.BLACK);
        termsText.setTextSize(12);
        termsText.setTypeface(AuthHelper.loadFontSecondary(context));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        termsText.setLayoutParams(textParams);

        termsRow.addView(termsCheckBox);
        termsRow.addView(termsText);
        layout.addView(termsRow);
    }

    /**
     * Thêm thông báo lưu ý phía trên các field
     */
    private void addWarningText(LinearLayout layout) {
        // Red italic notice shown as the first item of the scrolling form, above all fields.
        TextView warningText = new TextView(context);
        warningText.setText(context.getString(StringRes.text_warning_no_spaces));
        warningText.setTextColor(Color.parseColor("#FF0000")); // Màu đỏ
        warningText.setTextSize(11);
        warningText.setTypeface(AuthHelper.loadFontSecondary(context), Typeface.ITALIC);
        LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        warningParams.setMargins(0, 0, 0, AuthHelper.dpToPx(16, context));
        warningText.setLayoutParams(warningParams);
        layout.addView(warningText);
    }

    /**
     * Maps a server error code to the EditText that should show it. It returns null for unknown
     * codes and returns whatever reference the field holds, which is null when that field was
     * never created. Either null result makes showFieldError return false and the caller fall back
     * to a toast.
     */
    private EditText findFieldForError(String code) {
        switch (code) {
            case "USERNAME_EXISTS":
            case "USERNAME_CHARSET":
            case "USERNAME_LENGTH":
            case "INVALID_USERNAME":
                return usernameField;
            case "PASSWORD_LENGTH":
            case "PASSWORD_COMPLEXITY":
            case "WEAK_PASSWORD":
            case "INVALID_PASSWORD":
                return passwordField;
            case "FULLNAME_LENGTH":
            case "FULLNAME_CHARSET":
            case "INVALID_FULLNAME":
            case "FULLNAME_REQUIRED":
                return fullNameField;
            case "INVALID_PHONE":
                return phoneField;
            case "AGE_RESTRICTION":
                // Age errors go to whichever age field exists: the date of birth field when it is
                // required, otherwise the birth year field.
                return AppConfig.requireDob ? dobField : birthYearField;
            default:
                return null;
        }
    }

    /**
     * Runs once while the form is built, when otpRequested is still false. It gives the last
     * visible field the DONE key and a listener that hides the keyboard.
     */
    private void configureImeAction() {
        EditText activeField = getActiveInputField();
        if (activeField == null) return;

        activeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        activeField.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * Resolves a resource id by its name and type in this app's package; the header and password
     * builders use it for ic_close and ic_eye_off.
     */
    private int getResourceId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The keyboard is hidden using the window token of the given view; nothing happens if the
     * service or the view is missing.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The height is replaced with a fixed value only when the measured height exceeds the limit.
     * For example, a measured 1800px with a 1520px limit becomes 1520px and the content scrolls.
     */
    private static void adjustScrollHeight(ScrollView scrollView, int maxHeight) {
        if (scrollView.getHeight() > maxHeight) {
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    maxHeight
            ));
        }
    }

    /**
     * DONE hides the keyboard and consumes the event. Every other action returns false, so the
     * system still moves focus for NEXT.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(v);
            return true;
        }
        return false;
    }

    /**
     * Closing the registration dialog leads back to the login screen through GameSDK.
     */
    private void onLoginClick(View view) {
        dismiss();
        GameSDK.showLogin();
    }

    /**
     * The boolean argument chooses which visibility flag is read and flipped: false for the
     * password field, true for the confirmation field.
     */
    private void onPasswordToggle(View view) {
        togglePasswordVisibility(passwordField, passwordToggle, false);
    }

    private void onConfirmPasswordToggle(View view) {
        togglePasswordVisibility(confirmPasswordField, confirmPasswordToggle, true);
    }

    /**
     * Registration is sent only when all client-side checks pass; each failing check shows its own
     * message.
     */
    private void onSubmitClick(View view) {
        if (validateBeforeSubmit()) {
            submitRegistration();
        }
    }

    private void onSendOtpClick(View view) {
        sendOtp();
    }

    /**
     * Reads the inputs, checks the network, shows loading and posts the signed JSON. Each outcome
     * then hides loading: request failure, empty body, success with a session, or server error.
     * Inputs whose flag is off become empty strings, so their null references are never read.
     */
    private void submitRegistration() {
        String username = usernameField.getText().toString().trim();
        String phone = AppConfig.requirePhone ? phoneField.getText().toString().trim() : "";
        String identityNumber = AppConfig.requireIdentityCard ? identityNumberField.getText().toString().trim() : "";
        String email = AppConfig.showEmail ? emailField.getText().toString().trim() : "";
        String fullName = AppConfig.requireFullName ? fullNameField.getText().toString().trim() : "";
        String dob = AppConfig.requireDob ? dobField.getText().toString().trim() : "";

        AuthHelper.hideKeyboard(context, getCurrentFocus());
        // The network check happens before loading is shown, so an offline return leaves no
        // spinner to hide.
        if (!AuthHelper.isNetworkAvailable(context)) {
            AuthHelper.showToast(context, context.getString(StringRes.msg_network_not_available));
            return;
        }

        // Show loading before making request
        GameSDK.showLoading();

        // Log data
        Log.d(tag, "Registration Data:");
        Log.d(tag, "Username: " + username);

        if (AppConfig.requireFullName) {
            Log.d(tag, "Full Name: " + fullName);
        }
        if (AppConfig.requireDob) {
            Log.d(tag, "DOB: " + dob);
        }
        if (AppConfig.requirePhone) {
            Log.d(tag, "Phone: " + phone);
        }
        if (AppConfig.requireIdentityCard) {
            Log.d(tag, "Identity Card: type=" + identityType + " number=" + identityNumber);
        }
        if (AppConfig.showEmail) {
            Log.d(tag, "Email: " + email);
        }

        // Optional fields are added by the same flags used when the form was built. A
        // JSONException hides loading and toasts the error text, so no request is sent.
        JSONObject jsonBody = new JSONObject();
        try {
            putFormFields(jsonBody);

            // Chỉ thêm phone/otp khi bật phone
            if (AppConfig.requirePhone) {
                jsonBody.put("phone", phone);
                // The OTP goes into the request only after a successful send, so a form whose OTP
                // input is still hidden never sends an empty "otp".
                if (otpRequested && otpField != null) {
                    jsonBody.put("otp", otpField.getText().toString().trim());
                }
            }
            // game_code is added last and is always included, whatever the configured fields.
            jsonBody.put("game_code", AppConfig.gameCode);
        } catch (JSONException e) {
            GameSDK.hideLoading();
            AuthHelper.showToast(context, String.format(context.getString(StringRes.msg_error_creating_request), e.getMessage()));
            return;
        }

        try {
            // OkHttp delivers both callbacks on a background thread. An exception thrown while
            // starting the request is caught by the outer catch, which hides loading and shows the
            // invalid-data message.
            AuthHelper.postSignedRequest(context, GameSDK.getUrlRegister(), jsonBody, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    GameSDK.hideLoading();
                    Log.e(tag, String.valueOf(e.getMessage()));

                    // Sử dụng AuthHelper để xử lý lỗi mạng
                    String errorMessage = AuthHelper.getNetworkErrorMessage(context, e);
                    AuthHelper.showToastMessage(context, errorMessage);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    GameSDK.hideLoading();
                    // The body is read once into a string; a missing body counts as empty and
                    // produces the no-response toast.
                    String responseBody = response.body() != null ? response.body().string() : "";

                    if (responseBody.isEmpty()) {
                        AuthHelper.showToastMessage(context, context.getString(StringRes.msg_server_no_response));
                        return;
                    }

                    Log.d(tag, AuthHelper.maskSsoCode(responseBody));

                    try {
                        ApiResponse<LoginData> apiResponse = ApiResponse.parse(responseBody, LoginData.class);

                        // The success path only acts when data and session are both present. A
                        // success response without a session hides loading and does nothing more.
                        if (apiResponse.isSuccess()) {
                            LoginData data = apiResponse.getData();

                            // Persists the access and refresh tokens first. The SSO code is stored
                            // only when it is non-empty, and the user name and id follow, so they
                            // are available before the listener is told about the login.
                            if (data != null && data.getSession() != null) {
                                AuthHelper.saveAccessToken(context, data.getSession().getAccessToken());
                                AuthHelper.saveRefreshToken(context, data.getSession().getRefreshToken());

                                // Save other data and complete registration
                                if (data.getSession().getSsoCode() != null && !data.getSession().getSsoCode().isEmpty()) {
                                    // The SSO code is stored together with its expiry from the
                                    // same session object.
                                    AuthHelper.saveSsoCode(context, data.getSession().getSsoCode(), data.getSession().getSsoCodeExpiry());
                                }
                                AuthHelper.saveUsername(context, data.getUsername());
                                AuthHelper.saveUserId(context, data.getUserId());

                                // Set in-memory config
                                AppConfig.currentUsername = data.getUsername();
                                AppConfig.currentUserId = data.getUserId();

                                // Marks the stored account as a registered user rather than a
                                // guest.
                                AuthHelper.setGuest(context, false);

                                if (data.getTplSession() != null) {
                                    AuthHelper.saveTplToken(context, data.getTplSession().getTplToken());
                                    AuthHelper.saveTplRefreshToken(context, data.getTplSession().getTplRefreshToken());
                                }

                                // The listener gets the user id as a string, taken from the
                                // in-memory config set just above, together with the session's
                                // access token and session key.
                                listener.onLoginSuccess(String.valueOf(AppConfig.currentUserId), AppConfig.currentUsername,
                                        data.getSession().getAccessToken(), data.getSession().getSessionKey());

                                Log.d(tag, "Registration successful - User ID: " + data.getUserId());
                                AuthHelper.showToastRes(context, StringRes.success_register);
                                // Once the user is logged in the dialog closes, and the welcome
                                // screen is shown afterwards.
                                dismiss();

                                GameSDK.showWelcome();
                            }
                        } else {
                            // Handle error code với Handler
                            String errorMessage = apiResponse.getMessage();
                            if (errorMessage == null || errorMessage.isEmpty()) {
                                errorMessage = context.getString(StringRes.msg_register_failed);
                            }

                            // The code and message are copied into final locals so the posted
                            // lambda can use them. USERNAME_EXISTS is shown on the username field;
                            // every other code becomes a toast.
                            final String finalErrorCode = apiResponse.getCode();
                            final String finalMessage = errorMessage;

                            // Use Handler to ensure toast shows on UI thread
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Push server error to specific field
                                if ("USERNAME_EXISTS".equals(finalErrorCode)) {
                                    usernameField.setError(finalMessage);
                                    usernameField.requestFocus();
                                } else {
                                    AuthHelper.showToastMessage(context, finalMessage);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        AuthHelper.showToastMessage(context, context.getString(StringRes.msg_invalid_server_data));
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        if (msg == null || msg.isEmpty()) msg = context.getString(StringRes.msg_invalid_server_data);
                        AuthHelper.showToastMessage(context, msg);
                    }
                }
            });
        } catch (Exception e) {
            GameSDK.hideLoading();
            AuthHelper.showToastMessage(context, context.getString(StringRes.msg_invalid_server_data));
        }
    }

    /**
     * Adds the fields shared by the OTP and registration requests. It throws JSONException to the
     * caller, which is responsible for cleanup. Flag-gated fields are read only when their flag is
     * on, matching which views addFormFields created.
     */
    private void putFormFields(JSONObject jsonBody) throws JSONException {
        jsonBody.put("username", usernameField.getText().toString().trim());
        jsonBody.put("password", passwordField.getText().toString().trim());
        if (AppConfig.requireFullName) {
            jsonBody.put("full_name", fullNameField.getText().toString().trim());
        }
        if (AppConfig.requireDob) {
            jsonBody.put("dob", dobField.getText().toString().trim());
        }
        // birth_year goes out only under the same condition that created the birth year field; it
        // is 0 if nothing was picked.
        if (AppConfig.minAge > 0 && !AppConfig.requireDob) {
            // Chỉ gửi birth_year khi không có dob
            jsonBody.put("birth_year", birthYear);
        }
        if (AppConfig.requireIdentityCard) {
            jsonBody.put("identity_card_type", identityType);
            jsonBody.put("identity_card_number", identityNumberField.getText().toString().trim());
        }
        // Email is optional: an empty field leaves the "email" key out entirely instead of sending
        // an empty string.
        if (AppConfig.showEmail && emailField != null) {
            String email = emailField.getText().toString().trim();
            if (!email.isEmpty()) {
                jsonBody.put("email", email);
            }
        }
    }

    /**
     * Checks in this order: the OTP input once requested, then email, phone, identity number,
     * birth year, date of birth, and finally confirm password, which always exists. Apart from the
     * OTP case, this returns the field that sits lowest in the form.
     */
    private EditText getActiveInputField() {
        // Trả về field cuối cùng đang hiển thị để nhận IME_ACTION_DONE

        // Nếu đang trong OTP case (RequireOtp = true và OTP đã được request)
        if (AppConfig.requirePhone && otpRequested && otpField != null) {
            return otpField; // OTP field nằm tách riêng
        }

        // Email
        if (AppConfig.showEmail && emailField != null) {
            return emailField;
        }

        // Phone
        if (AppConfig.requirePhone && phoneField != null) {
            return phoneField;
        }

        // Identity Number
        if (AppConfig.requireIdentityCard && identityNumberField != null) {
            return identityNumberField;
        }

        // Birth Year (chỉ khi không có dob)
        if (AppConfig.minAge > 0 && !AppConfig.requireDob && birthYearField != null) {
            return birthYearField;
        }

        // DOB
        if (AppConfig.requireDob && dobField != null) {
            return dobField;
        }

        // Confirm password
        return confirmPasswordField;
    }

    /**
     * The whole form has to pass validateForm before an OTP can be requested, and the phone must
     * be non-empty and match Patterns.PHONE. The button is disabled while the request runs. All
     * response handling is posted to the main thread because it changes views.
     */
    private void sendOtp() {
        if (!validateForm()) {
            return;
        }

        String phone = phoneField.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            phoneField.setError(context.getString(StringRes.msg_phone_empty));
            phoneField.requestFocus();
            return;
        }

        if (!android.util.Patterns.PHONE.matcher(phone).matches()) {
            phoneField.setError(context.getString(StringRes.msg_phone_invalid));
            phoneField.requestFocus();
            return;
        }

        if (!AuthHelper.isNetworkAvailable(context)) {
            AuthHelper.showToast(context, context.getString(StringRes.msg_network_not_available));
            return;
        }

        // Each failure path below re-enables the button, directly or through showFieldError; a
        // successful send leaves re-enabling to the countdown's onFinish.
        sendOtpButton.setEnabled(false);
        // Show loading before making request
        GameSDK.showLoading();

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("game_code", AppConfig.gameCode);
            jsonBody.put("phone", phone);
            // The OTP request carries the same form fields as registration, as well as game_code
            // and phone.
            putFormFields(jsonBody);

            AuthHelper.postSignedRequest(context, GameSDK.getUrlSendOtp(), jsonBody, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    GameSDK.hideLoading();
                    // Handle network error on UI thread with Handler
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Network failures re-enable the button so the user can retry, and show an
                        // error message built by AuthHelper.
                        sendOtpButton.setEnabled(true);
                        // Sử dụng AuthHelper để xử lý lỗi mạng
                        String errorMessage = AuthHelper.getNetworkErrorMessage(context, e);
                        AuthHelper.showToastMessage(context, errorMessage);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    GameSDK.hideLoading();
                    String responseBody = response.body() != null ? response.body().string() : "";

                    // Parse response on UI thread with Handler
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Any parsing or view exception inside this block re-enables the button
                        // and shows the invalid-data toast.
                        try {
                            if (responseBody.isEmpty()) {
                                sendOtpButton.setEnabled(true);
                                AuthHelper.showToastMessage(context, context.getString(StringRes.msg_server_no_response));
                                return;
                            }

                            JSONObject responseObj = new JSONObject(responseBody);
                            boolean status = responseObj.optBoolean("status", false);
                            String code = responseObj.optString("code", "");
                            String errorMessage = responseObj.optString("message", "");
                            JSONObject data = responseObj.optJSONObject("data");
                            // remaining is read from data.remaining and defaults to 0 when either
                            // data or the key is missing; only a positive value starts a
                            // countdown.
                            int remaining = data != null ? data.optInt("remaining", 0) : 0;

                            if (status) {
                                // OTP sent successfully
                                otpRequested = true;

                                // Hiện hint text và OTP field
                                otpHintView.setVisibility(View.VISIBLE);
                                // Once shown, the OTP input gets DONE as its IME action and takes
                                // focus so the user can type the code straight away.
                                otpField.setVisibility(View.VISIBLE);
                                otpField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                otpField.requestFocus();
                                AuthHelper.showToast(context, context.getString(StringRes.msg_otp_sent));
                                // The countdown keeps the button disabled for the number of
                                // seconds the server returns. For example, remaining 60 locks it
                                // for about a minute.
                                if (remaining > 0) {
                                    startOtpCountdown(remaining);
                                }
                            } else {
                                // Hard errors - reset button + toast
                                if ("RATE_LIMIT_EXCEEDED".equals(code) ||
                                        "REGISTER_DAILY_LIMIT_EXCEEDED".equals(code) ||
                                        "OTP_DAILY_LIMIT".equals(code) ||
                                        "OTP_NETWORK_LIMIT".equals(code) ||
                                        "OTP_GLOBAL_LIMIT".equals(code)) {
                                    // Limit errors re-enable the button, then show the message
                                    // both as a phone field error and as a toast; the default
                                    // message is used when the server sends none.
                                    sendOtpButton.setEnabled(true);
                                    // Fallback message nếu backend không trả message
                                    if (errorMessage.isEmpty()) {
                                        errorMessage = context.getString(StringRes.msg_register_failed);
                                    }
                                    // Push server error to specific field
                                    phoneField.setError(errorMessage);
                                    AuthHelper.showToast(context, errorMessage);
                                } else if ("OTP_COOLDOWN".equals(code) && remaining > 0) {
                                    // Respect OTP cooldown
                                    startOtpCountdown(remaining);
                                    // OTP_COOLDOWN with a positive remaining value restarts the
                                    // countdown with the server's wait time, so the button stays
                                    // disabled until it ends. A cooldown without remaining falls
                                    // through to the general branch.
                                    if (errorMessage.isEmpty()) {
                                        errorMessage = context.getString(StringRes.msg_register_failed);
                                    }
                                    AuthHelper.showToastMessage(context, errorMessage);
                                } else {
                                    // Fallback message nếu backend không trả message
                                    if (errorMessage.isEmpty()) {
                                        errorMessage = context.getString(StringRes.msg_register_failed);
                                    }

                                    // Other codes are shown on the matching field when one exists.
                                    // Otherwise the button is re-enabled and the message becomes a
                                    // toast.
                                    EditText field = findFieldForError(code);
                                    if (!showFieldError(field, errorMessage)) {
                                        sendOtpButton.setEnabled(true);
                                        AuthHelper.showToastMessage(context, errorMessage);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            sendOtpButton.setEnabled(true);
                            AuthHelper.showToastMessage(context, context.getString(StringRes.msg_invalid_server_data));
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Covers JSON building and request setup failures: loading is hidden and the button
            // re-enabled because no callback will run.
            GameSDK.hideLoading();
            sendOtpButton.setEnabled(true);
            AuthHelper.showToastMessage(context, context.getString(StringRes.msg_invalid_server_data));
        }
    }

    /**
     * The send-OTP listener is bound only when the button was created, which needs both
     * requirePhone and requireOtp.
     */
    private void bindClickListeners() {
        closeButton.setOnClickListener(AuthHelper.throttleClick(this::onLoginClick));
        passwordToggle.setOnClickListener(this::onPasswordToggle);
        confirmPasswordToggle.setOnClickListener(this::onConfirmPasswordToggle);
        submitButton.setOnClickListener(AuthHelper.throttleClick(this::onSubmitClick));
        if (sendOtpButton != null) {
            sendOtpButton.setOnClickListener(AuthHelper.throttleClick(this::onSendOtpClick));
        }
    }

    /**
     * Returns false without any change when there is no field, leaving the fallback to the caller.
     * Otherwise it re-enables the OTP button, sets the error, and returns true.
     */
    private boolean showFieldError(EditText field, String message) {
        if (field == null) {
            return false;
        }

        sendOtpButton.setEnabled(true);
        field.setError(message);
        // The date of birth and birth year fields are not focusable, so focus cannot bring up
        // their error; the message is toasted instead.
        if (field.isFocusable()) {
            field.requestFocus();
        } else {
            AuthHelper.showToast(context, message);
        }
        return true;
    }

    /**
     * Disables the send button and counts down once per second, showing the seconds left. onFinish
     * restores the label and enables the button. Any running timer is cancelled first so two
     * timers never write the button at once.
     */
    private void startOtpCountdown(int seconds) {
        if (otpTimer != null) {
            otpTimer.cancel();
        }
        sendOtpButton.setEnabled(false);
        // The seconds are multiplied as a long, so a large server value cannot overflow the int
        // range when converted to milliseconds.
        otpTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,500 ms left is shown as 59.
                int sec = (int) (millisUntilFinished / 1000);
                sendOtpButton.setText(String.format(context.getString(StringRes.btn_send_otp_seconds), sec));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button is enabled again and its text returns to the
                // normal send label.
                sendOtpButton.setEnabled(true);
                sendOtpButton.setText(context.getString(StringRes.btn_send_otp));
            }
        }.start();
    }

    /**
     * Switches between the password mask and plain text, swaps the eye icon and flips the matching
     * flag. Setting the transformation moves the cursor, so it is then put back at the end of the
     * text.
     */
    private void togglePasswordVisibility(EditText editText, ImageView toggle, boolean isConfirm) {
        // The flag is read before the change, and the new value stored is its negation.
        boolean currentVisible = isConfirm ? confirmPasswordVisible : passwordVisible;

        if (currentVisible) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            toggle.setImageResource(DrawableRes.ic_eye_off);
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            toggle.setImageResource(DrawableRes.ic_eye);
        }

        if (isConfirm) {
            confirmPasswordVisible = !currentVisible;
        } else {
            passwordVisible = !currentVisible;
        }

        // Maintain cursor position
        editText.setSelection(editText.getText().length());
    }

    /**
     * Checks run in form order and stop at the first failure: full name, username, password (at
     * least 6, via AuthHelper), confirmation and match, date of birth, birth year and age,
     * identity number. A true result from the AuthHelper checks means the check failed.
     */
    private boolean validateForm() {
        // Validate full name nếu cần
        if (AppConfig.requireFullName) {
            if (AuthHelper.requireField(context, fullNameField, StringRes.msg_fullname_required)) return false;
        }

        // Validate username
        if (AuthHelper.requireField(context, usernameField, StringRes.msg_username_required)) return false;

        // Validate password
        if (AuthHelper.requireField(context, passwordField, StringRes.msg_password_required)) return false;
        // The minimum password length of 6 is passed to AuthHelper here.
        if (AuthHelper.validatePassword(context, passwordField, 6)) return false;

        // Validate confirm password
        if (AuthHelper.requireField(context, confirmPasswordField, StringRes.msg_confirm_password_required)) return false;
        // The match check runs only after the confirmation field is known to be non-empty.
        if (AuthHelper.validatePasswordMatch(context, passwordField, confirmPasswordField, StringRes.msg_passwords_not_match)) return false;

        // Validate DOB nếu bắt buộc
        if (AppConfig.requireDob) {
            String dob = dobField.getText().toString().trim();
            if (dob.isEmpty()) {
                AuthHelper.showToast(context, context.getString(StringRes.msg_dob_required));
                return false;
            }
        }

        // Validate birth year nếu bắt buộc (chỉ khi không có dob)
        if (AppConfig.minAge > 0 && !AppConfig.requireDob) {
            // A birthYear of 0 means the picker was never confirmed; this branch runs only when
            // the birth year field exists.
            if (birthYear == 0) {
                AuthHelper.showToast(context, context.getString(StringRes.msg_birth_year_required));
                return false;
            }

            // Validate age
            Calendar now = Calendar.getInstance();
            int currentYear = now.get(Calendar.YEAR);
            // Age counts whole calendar years only. For example, with minAge 18 a birth year of
            // currentYear minus 17 gives age 17, which shows the restriction toast.
            int age = currentYear - birthYear;

            if (age < AppConfig.minAge) {
                AuthHelper.showToast(context, String.format(context.getString(StringRes.msg_age_restriction), AppConfig.minAge));
                return false;
            }
        }

        // Validate identity number nếu bắt buộc
        if (AppConfig.requireIdentityCard && AuthHelper.requireField(context, identityNumberField, StringRes.msg_identity_number_required)) return false;

        // All active fields passed; phone, OTP, email and terms are checked separately in
        // validateBeforeSubmit.
        return true;
    }

    /**
     * Adds the submit-only checks after validateForm: phone presence and format, the OTP once
     * requested, email format when an email is entered, and the terms box.
     */
    private boolean validateBeforeSubmit() {
        if (!validateForm()) {
            return false;
        }

        if (AppConfig.requirePhone) {
            // Phone validation (bắt buộc khi RequirePhone)
            if (AuthHelper.requireField(context, phoneField, StringRes.msg_phone_required)) return false;
            String phone = phoneField.getText().toString().trim();
            // The same Patterns.PHONE rule as in sendOtp, so a number accepted for the OTP request
            // is also accepted here.
            if (!Patterns.PHONE.matcher(phone).matches()) {
                phoneField.setError(context.getString(StringRes.msg_phone_invalid));
                phoneField.requestFocus();
                return false;
            }

            // OTP validation nếu đã request
            if (otpRequested && AuthHelper.requireField(context, otpField, StringRes.msg_otp_required)) return false;
        }

        // Email validation nếu có nhập và được bật
        if (AppConfig.showEmail) {
            String email = emailField.getText().toString().trim();
            // An empty email is allowed and skips the format check; only non-empty text must match
            // Patterns.EMAIL_ADDRESS.
            if (!email.isEmpty()) {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailField.setError(context.getString(StringRes.msg_email_invalid));
                    emailField.requestFocus();
                    return false;
                }
            }
        }

        // The terms box is checked by default, so this fails only if the user unchecks it.
        if (!termsCheckBox.isChecked()) {
            AuthHelper.showToast(context, context.getString(StringRes.msg_terms_required));
            return false;
        }

        return true;
    }

    /**
     * Stops the OTP countdown before closing, so its callbacks no longer update the button of a
     * dismissed dialog.
     */
    @Override
    public void dismiss() {
        if (otpTimer != null) {
            otpTimer.cancel();
            otpTimer = null;
        }
        super.dismiss();
    }

    /**
     * Opens InfoDialog with argument 1; called from the clickable span in the terms text.
     */
    public void openTermsDialog() {
        InfoDialog termsDialog = new InfoDialog(context, 1);
        termsDialog.show();
    }

    /**
     * Picks a width from the screen size and AuthHelper's scale factor, then clamps it between 30%
     * and 75% (portrait) or 90% (landscape) of the screen width. For example, a 1080×2340 portrait
     * phone starts at 1080, is capped at 810 and keeps 810.
     */
    public void computeDialogWidth(int sW, int sH) {
        isPortrait = sW <= sH;
        float factor = AuthHelper.computeScaleFactor(context);

        if (AuthHelper.isTablet(context)) {
            dialogWidth = (int) (sW * factor);
        } else {
            if (sW > sH) { // landscape phone
                dialogWidth = (int) (sW * factor);
            } else { // portrait phone
                dialogWidth = sW; // Full width for portrait
            }
        }
        // The maximum depends on orientation: 75% of the width in portrait, 90% in landscape. A
        // square screen counts as portrait.
        int maxW = (int) (isPortrait ? sW * 0.75f : sW * 0.9f);
        int minW = (int) (sW * 0.3f);
        // Clamp to the range. For example, sW 2000, sH 1200 on a tablet with factor 0.5 gives
        // 1000, which lies between 600 and 1800 and is kept.
        dialogWidth = Math.max(minW, Math.min(maxW, dialogWidth));
        Log.d(tag, "Final dialogW: " + dialogWidth + " (min: " + minW + ", max: " + maxW + "), sW: " + sW + ", sH: " + sH + ", isPortrait: " + isPortrait);
        lastDialogWidth = dialogWidth;
    }

    /**
     * The form is always cleared first. The dialog is shown only when no access token is stored,
     * and show is skipped if it is already visible.
     */
    public void resetAndShow() {
        clearForm();
        String token = AuthHelper.getAccessToken(context);
        // A non-empty stored access token returns early, so the dialog stays hidden while a
        // session exists.
        if (!TextUtils.isEmpty(token)) {
            Log.d(tag, "An access token is stored, so the form is not shown");
            return;
        }
        if (!isShowing()) {
            show();
        }
    }

    /**
     * The empty body swallows the back key, so the dialog cannot be dismissed that way; closing
     * goes through the close button.
     */
    @Override
    public void onBackPressed() {

    }
}
