/*
 * Shows a confirmation card and, once the box is ticked, deletes the signed-in account with a
 * signed server request. The constructor builds the views once, and resetAndShow unticks the box
 * and refills the warning with the current username each time the card opens. The delete button
 * leads to onDeleteClick, which posts the access token and game code; the network callback moves
 * back to the UI thread with runOnUiThread before onDeleteResponse reads the reply. Each failure
 * path ends in fail. Success forgets the saved account, closes the card, calls onSuccess, and logs
 * out when shouldLogout is set.
 */
package account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.tplsdk.utils.GameSDK;

import java.io.IOException;

import res.DrawableRes;
import res.StringRes;

import app.util.AppConfig;
import app.util.AuthHelper;

import callback.AccountLinkListener;

import model.ApiResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes the signed-in account once the player has ticked the confirmation.
 */
public class DeleteAccountDialog extends Dialog {

    /**
     * Builds the views and strings, and supplies runOnUiThread for the network callbacks.
     */
    private final Activity activity;
    private final AccountLinkListener listener;
    /**
     * Decides whether GameSDK.logout runs after a successful deletion.
     */
    private final boolean shouldLogout;
    /**
     * buildView assigns this and confirmCheckBox from inside the constructor, so resetAndShow can
     * use both without a null check.
     */
    private TextView warningView;
    private CheckBox confirmCheckBox;

    public DeleteAccountDialog(Activity activity, AccountLinkListener listener, boolean shouldLogout) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.shouldLogout = shouldLogout;
        // Must come before setContentView in buildView, because Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window lets the card drawable from buildCardDrawable be the only visible
        // background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        buildView();
        setCanceledOnTouchOutside(false);
    }

    /** Unticks the confirmation and names the current account, then shows the dialog. */
    public void resetAndShow() {
        confirmCheckBox.setChecked(false);
        // The warning string is a format pattern whose argument is the stored username.
        warningView.setText(String.format(activity.getString(StringRes.text_delete_account_warning), AuthHelper.getUsername(activity)));
        // Reopening a card that is already showing only refreshes its contents.
        if (!isShowing()) {
            show();
        }
    }

    private void buildView() {
        // A positive configured width is preferred over the display metrics. For example, if 360
        // dp comes to 1080 px on a 1000 px wide screen, the width is min(1080, 900) = 900.
        int screenW = AppConfig.screenWidth > 0 ? AppConfig.screenWidth : activity.getResources().getDisplayMetrics().widthPixels;
        int width = Math.min(AuthHelper.dpToPx(360, activity), (int) (screenW * 0.9f));

        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackground(AuthHelper.buildCardDrawable(activity));
        int padding = AuthHelper.dpToPx(16, activity);
        rootLayout.setPadding(padding, padding, padding, padding);

        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(activity.getString(StringRes.title_delete_account));
        titleView.setTextColor(AppConfig.titleColor);
        titleView.setTextSize(18);
        titleView.setTypeface(AuthHelper.loadFontPrimary(activity), Typeface.BOLD);
        // Zero width with weight 1 gives the title all the room left beside the fixed 24 dp close
        // icon.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView closeButton = new ImageView(activity);
        closeButton.setImageResource(DrawableRes.iconClose);
        closeButton.setContentDescription(activity.getString(StringRes.btn_close));
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(AuthHelper.dpToPx(24, activity), AuthHelper.dpToPx(24, activity)));
        headerLayout.addView(titleView);
        headerLayout.addView(closeButton);
        rootLayout.addView(headerLayout);

        warningView = new TextView(activity);
        warningView.setTextColor(AppConfig.textColor);
        warningView.setTextSize(12);
        warningView.setTypeface(AuthHelper.loadFontSecondary(activity));
        warningView.setPadding(0, AuthHelper.dpToPx(12, activity), 0, AuthHelper.dpToPx(8, activity));
        rootLayout.addView(warningView);

        confirmCheckBox = new CheckBox(activity);
        confirmCheckBox.setText(activity.getString(StringRes.label_confirm_delete));
        confirmCheckBox.setTextColor(AppConfig.labelColor);
        confirmCheckBox.setTextSize(12);
        rootLayout.addView(confirmCheckBox);

        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, AuthHelper.dpToPx(12, activity), 0, 0);
        Button cancelButton = createButton(activity.getString(StringRes.btn_cancel), false);
        Button deleteButton = createButton(activity.getString(StringRes.btn_delete_account), true);
        buttonRow.addView(cancelButton);
        buttonRow.addView(deleteButton);
        rootLayout.addView(buttonRow);

        setContentView(rootLayout);
        // Applied after setContentView so the window takes the computed width, while the height
        // wraps the content.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Close and cancel only dismiss and send nothing; every listener goes through
        // AuthHelper.throttleClick.
        closeButton.setOnClickListener(AuthHelper.throttleClick(v -> dismiss()));
        cancelButton.setOnClickListener(AuthHelper.throttleClick(v -> dismiss()));
        deleteButton.setOnClickListener(AuthHelper.throttleClick(v -> onDeleteClick()));
    }

    /**
     * solid gives a filled background with white text, otherwise an outline with buttonTextColor.
     * Zero width with weight 1 splits the row equally between the two buttons.
     */
    private Button createButton(String text, boolean solid) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(12);
        // Clearing the transformation keeps the label's case as written instead of the button's
        // default all-caps.
        button.setTransformationMethod(null);
        button.setTypeface(AuthHelper.loadFontPrimary(activity), Typeface.BOLD);
        button.setBackground(solid ? AuthHelper.buildSolidDrawable(activity) : AuthHelper.buildOutlineDrawable(activity));
        button.setTextColor(solid ? Color.WHITE : AppConfig.buttonTextColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, AuthHelper.dpToPx(40, activity), 1);
        params.setMargins(AuthHelper.dpToPx(4, activity), 0, AuthHelper.dpToPx(4, activity), 0);
        button.setLayoutParams(params);
        return button;
    }

    private void onDeleteClick() {
        // Without the tick nothing is sent and the listener is not told; only a toast asks for
        // confirmation.
        if (!confirmCheckBox.isChecked()) {
            AuthHelper.showToastRes(activity, StringRes.msg_delete_confirm_required);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", AuthHelper.getAccessToken(activity));
            params.put("game_code", AppConfig.gameCode);
            // The loading overlay opens just before sending, and every path after this point hides
            // it.
            GameSDK.showLoading();
            AuthHelper.postSignedRequest(activity, GameSDK.getUrlDeleteAccount(), params, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    GameSDK.hideLoading();
                    // The callback may run off the main thread, so the toast and the listener call
                    // are moved to the UI thread.
                    activity.runOnUiThread(() -> fail(AuthHelper.getNetworkErrorMessage(activity, e)));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    GameSDK.hideLoading();
                    // The body is read here in the callback; a missing body is passed on as an
                    // empty string.
                    String body = response.body() != null ? response.body().string() : "";
                    activity.runOnUiThread(() -> onDeleteResponse(body));
                }
            });
        } catch (JSONException e) {
            // Reached only when building the JSON fails, before anything is sent.
            GameSDK.hideLoading();
            fail(activity.getString(StringRes.msg_delete_failed));
        }
    }

    private void onDeleteResponse(String body) {
        try {
            // Unparsable replies get the invalid-data message. A non-success reply shows the
            // server's message, or the generic failure when that message is null or empty.
            ApiResponse<Object> apiResponse = ApiResponse.parse(body, Object.class);
            if (!apiResponse.isSuccess()) {
                String message = apiResponse.getMessage();
                fail(message == null || message.isEmpty() ? activity.getString(StringRes.msg_delete_failed) : message);
                return;
            }
        } catch (JSONException e) {
            fail(activity.getString(StringRes.msg_invalid_server_data));
            return;
        }
        // The username is read before any logout, so the account removed is the one just deleted.
        AuthHelper.removeSavedAccount(activity, AuthHelper.getUsername(activity));
        dismiss();
        AuthHelper.showToastRes(activity, StringRes.msg_delete_success);
        // The listener hears of success after the card is closed, and the logout, if requested,
        // comes last.
        listener.onSuccess();
        if (shouldLogout) {
            GameSDK.logout();
        }
    }

    /**
     * The card stays open, so the player can retry. The listener receives an Exception carrying
     * the same text as the toast.
     */
    private void fail(String message) {
        AuthHelper.showToastMessage(activity, message);
        listener.onError(new Exception(message));
    }
}
