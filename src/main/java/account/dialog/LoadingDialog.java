/*
 * Shows a small borderless card with a spinning image above a text line, which the user can't
 * close. Callers get it through getInstance, which keeps one shared dialog and rebuilds it when a
 * different Context is passed. The constructor sets up the window before building the views. show
 * starts the spin once the dialog is up, dismiss stops it before hiding, and setMessage replaces
 * the text.
 */
package account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AuthHelper;
import app.util.ViewFactory;
import app.util.AppConfig;

public class LoadingDialog extends Dialog {

    private Context context;
    private ImageView spinner;
    private TextView messageView;
    private Animation spinAnimation;
    /**
     * The one shared dialog, replaced whenever getInstance gets a Context that is not the same
     * object it was built with.
     */
    private static LoadingDialog instance;

    private LoadingDialog(Context context) {
        super(context);
        this.context = context;
        setupWindow();
        buildLayout();
    }

    /**
     * Contexts are compared by identity: the same Activity gets the existing dialog back, current
     * message included, while another Context gets a new one and the old instance is dropped
     * without being dismissed.
     */
    public static LoadingDialog getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new LoadingDialog(context);
        }
        return instance;
    }

    private void setupWindow() {
        // Must run before setContentView in buildLayout, because a window feature can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With both flags off, neither the back key nor a touch outside closes it; only dismiss
        // does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void buildLayout() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(AuthHelper.dpToPx(20, context),
                AuthHelper.dpToPx(20, context),
                AuthHelper.dpToPx(20, context),
                AuthHelper.dpToPx(20, context));
        container.setBackgroundDrawable(AuthHelper.buildCardDrawable(context));

        // Create spinner
        spinner = ViewFactory.createSpinner(context);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                AuthHelper.dpToPx(32, context),
                AuthHelper.dpToPx(32, context)
        );
        spinnerParams.setMargins(0, 0, 0, AuthHelper.dpToPx(12, context));
        spinnerParams.gravity = Gravity.CENTER;
        spinner.setLayoutParams(spinnerParams);

        // Create message text
        messageView = new TextView(context);
        messageView.setText("Đang tải...");
        messageView.setTextColor(AppConfig.textColor);
        messageView.setTextSize(10);
        messageView.setGravity(Gravity.CENTER);

        // Add views
        container.addView(spinner);
        container.addView(messageView);

        setContentView(container);

        // Set dialog size
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                AuthHelper.dpToPx(100, context),
                AuthHelper.dpToPx(100, context)
        );
        // Applied after setContentView, so the window stays 100 dp square whatever the content
        // measures.
        getWindow().setLayout(params.width, params.height);

        // Setup spinner animation
        spinAnimation = ViewFactory.createSpinAnimation();
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void show() {
        super.show();
        if (spinner != null && spinAnimation != null) {
            // Started only after super.show has attached the spinner; dismiss clears it before
            // hiding.
            spinner.startAnimation(spinAnimation);
        }
    }

    @Override
    public void dismiss() {
        if (spinner != null) {
            spinner.clearAnimation();
        }
        super.dismiss();
    }
}
