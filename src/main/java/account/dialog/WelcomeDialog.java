/*
 * Shows a short welcome banner near the top of the screen that greets the user by name, slides
 * down on show and slides up before closing. The constructor positions the window, builds the logo
 * and the greeting, adds a link-account button for guests when the SDK allows it, and prepares a
 * main-thread handler. show starts a two-second timer whose runnable plays the slide-out; dismiss
 * and onStop cancel that timer. Tapping the button closes the banner and calls GameSDK.linkAccount
 * with a LinkAccountCallback.
 */
package account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.tplsdk.utils.GameSDK;

import java.util.Objects;

import res.AnimationRes;
import res.DrawableRes;
import res.StringRes;

import app.util.AuthHelper;
import app.util.AppConfig;

import model.LoginMode;

public class WelcomeDialog extends Dialog {

    /**
     * Package-visible so LinkAccountCallback can log under the same tag.
     */
    final String TAG = WelcomeDialog.class.getSimpleName();
    private final Context context;
    private final String userName;
    /**
     * initHandler creates it on the main looper; show posts dismissRunnable with a 2000 ms delay,
     * and dismiss and onStop remove it so a pending auto-close doesn't run after the dialog has
     * closed.
     */
    private Handler handler;
    private Runnable dismissRunnable;
    private FrameLayout rootLayout;
    private RelativeLayout container;
    /**
     * Stays null unless the guest and link-button condition in buildLayout holds; bindLinkButton
     * depends on that null check.
     */
    private Button linkButton;

    public WelcomeDialog(Context context, String userName) {
        super(context);
        this.context = context;
        this.userName = userName;

        // Set dialog position to top center
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.y = AuthHelper.dpToPx(40, context); // 40dp from top
        getWindow().setAttributes(params);

        // buildLayout reads these attributes again and changes only width and height, so the
        // top-center gravity and 40 dp offset set here are kept.
        buildLayout();
        initHandler();
    }

    @Override
    public void show() {
        // super.show attaches rootLayout first, so the slide-down has a view to animate.
        super.show();
        // Play slide down animation
        Animation slideDown = AnimationUtils.loadAnimation(context, AnimationRes.slideDown);
        rootLayout.startAnimation(slideDown);
        
        // Start auto dismiss timer 2 seconds after UI is shown
        if (handler != null && dismissRunnable != null) {
            handler.postDelayed(dismissRunnable, 2000);
        }
        
        Log.d(TAG, "Welcome dialog shown with slide animation");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the auto-close timer however the dialog stopped, so the runnable doesn't fire on
        // a dialog that is no longer visible.
        if (handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
    }

    /**
     * The empty body ignores the back key. Together with setCancelable(false), this leaves the
     * timer, the link button or an explicit dismiss as the only ways to close the banner.
     */
    @Override
    public void onBackPressed() {

    }

    private void buildLayout() {
        // Get screen width and calculate dialog width (max 600dp or 90% of screen)
        int maxWidthDp   = 600;
        int maxWidthPx   = AuthHelper.dpToPx(maxWidthDp, context);
        // AppConfig.screenWidth is used when positive; otherwise the width comes from the current
        // display metrics.
        int screenW      = (AppConfig.screenWidth > 0) ? AppConfig.screenWidth : context.getResources().getDisplayMetrics().widthPixels;
        int minScreenPx  = (int)(screenW * 0.90f);
        // Takes the smaller of 600 dp and 90% of the screen: a 1080 px wide screen gives 972 px,
        // which is used whenever 600 dp converts to more than that.
        int dialogWidth  = Math.min(maxWidthPx, minScreenPx);
        // The banner is a fixed 60 dp tall, and both greeting builders use the same 60 dp height.
        int dialogHeight = AuthHelper.dpToPx(60, context);

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(dialogWidth, dialogHeight);
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(rootParams);

        // Create main container with rounded background
        container = new RelativeLayout(context);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        container.setLayoutParams(containerParams);

        // Set padding
        int paddingDp = 12;
        int paddingPx = AuthHelper.dpToPx(paddingDp, context);
        // Padding is horizontal only; each child is centered vertically by its CENTER_VERTICAL
        // rule.
        container.setPadding(paddingPx, 0, paddingPx, 0);

        // Background with white color and gold border
        container.setBackground(createContainerBackground());

        // Create logo
        ImageView logoImageView = createLogoView();
        container.addView(logoImageView);
        // createLogoView has already assigned a generated id, so the greeting can be placed END_OF
        // the logo.
        int logoId = logoImageView.getId();

        // Create greeting (after the logo, up to the link button or the parent end)
        LinearLayout greeting;
        // The button is added only for guests when GameSDK.showLinkAccountButton is true.
        // Otherwise linkButton stays null and the greeting reaches the parent end instead.
        if (GameSDK.isGuest() && GameSDK.showLinkAccountButton) {
            // Create link button (RelativeLayout, right aligned)
            linkButton = createLinkButton();
            container.addView(linkButton);
            int linkButtonId = linkButton.getId();
            // The button's generated id lets the greeting's START_OF rule keep the text between
            // the logo and the button.
            greeting = createGreetingWithButton(logoId, linkButtonId);
        } else {
            greeting = createGreeting(logoId);
        }
        container.addView(greeting);

        rootLayout.addView(container);

        setContentView(rootLayout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // Set dialog width (respect screen constraints)
        Window window = getWindow();
        if (window != null) {
            // Width matches the computed banner width and height wraps the 60 dp content,
            // replacing the default dialog window size. The gravity and y offset from the
            // constructor stay in these attributes.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dialogWidth;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // Bind link button click
        bindLinkButton();
    }

    private Button createLinkButton() {
        Button button = new Button(context);
        // A generated id is required for the greeting's RelativeLayout rule to refer to this
        // button.
        button.setId(View.generateViewId());
        button.setText(context.getString(StringRes.linkAccount));
        button.setTextColor(Color.WHITE);
        
        // Set text size
        int textSizeSP = AppConfig.screenWidth > AppConfig.screenHeight ? 12 : 12;
        button.setTextSize(textSizeSP);

        // Set typeface
        button.setTypeface(AuthHelper.loadFontTertiary(context), Typeface.NORMAL);
        
        // Disable all caps
        button.setTransformationMethod(null);
        
        // Create button background
        button.setBackground(createButtonBackground());
        
        // Set layout params
        int buttonWidthDp = AppConfig.screenWidth <= AppConfig.screenHeight ? 110 : 160;
        int buttonWidthPx = AuthHelper.dpToPx(buttonWidthDp, context);
        int buttonHeightPx = AuthHelper.dpToPx(36, context);
        
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                buttonWidthPx,
                buttonHeightPx
        );
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        button.setLayoutParams(buttonParams);
        
        // Set elevation
        button.setElevation(AuthHelper.dpToPx(4, context));
        
        return button;
    }

    private GradientDrawable createButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(AppConfig.buttonColor);
        // An 18 dp radius on the 36 dp tall button is half its height, so the ends are fully
        // rounded.
        drawable.setCornerRadius(AuthHelper.dpToPx(18, context));
        return drawable;
    }

    private ImageView createLogoView() {
        ImageView logoImageView = new ImageView(context);
        logoImageView.setId(View.generateViewId());

        // Set image resource
        logoImageView.setImageResource(DrawableRes.gameLogo);
        logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logoImageView.setContentDescription("Game Logo");

        // Set layout params - left aligned
        int logoWidth = 140;
        // Portrait or square screens get a 100 x 36 dp logo and landscape gets 140 x 42 dp; the
        // button width uses the same width <= height test.
        if (AppConfig.screenWidth <= AppConfig.screenHeight) {
            logoWidth = 100;
        }
        int logoHeight = AppConfig.screenWidth <= AppConfig.screenHeight ? 36 : 42;
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                AuthHelper.dpToPx(logoWidth, context),
                AuthHelper.dpToPx(logoHeight, context)
        );
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoImageView.setLayoutParams(logoParams);

        return logoImageView;
    }

    /**
     * Builds the name line that sits between the logo and the link button. It differs from
     * createGreeting only in ending START_OF the button instead of at the parent end.
     */
    private LinearLayout createGreetingWithButton(int logoId, int linkButtonId) {
        LinearLayout greetingContainer = new LinearLayout(context);
        greetingContainer.setId(View.generateViewId());
        greetingContainer.setOrientation(LinearLayout.VERTICAL);
        greetingContainer.setGravity(Gravity.CENTER_VERTICAL);

        TextView greeting = new TextView(context);
        // A null, empty or whitespace-only name falls back to a plain greeting in a single color.
        if (userName != null && !userName.trim().isEmpty()) {
            String welcomeText = "Xin chào: " + userName;
            SpannableString spannable = new SpannableString(welcomeText);
            // The span indexes are fixed. The gray span ends before index 9 and the text color
            // starts at index 10, so both assume the prefix before the name is exactly ten
            // characters long.
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#999999")),
                    0, 9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannable.setSpan(
                    new ForegroundColorSpan(AppConfig.textColor),
                    10, welcomeText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            greeting.setText(spannable);
        } else {
            greeting.setText("Xin chào!");
            greeting.setTextColor(AppConfig.textColor);
        }

        // setTextSize(float) uses sp units, so the 15 follows the user's font scale.
        greeting.setTextSize(15);
        Typeface typeface = AuthHelper.loadFontPrimary(context);
        greeting.setTypeface(typeface, Typeface.BOLD);

        greetingContainer.addView(greeting);

        // Set layout params: between logo and link button
        RelativeLayout.LayoutParams greetingParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AuthHelper.dpToPx(60, context)
        );
        greetingParams.addRule(RelativeLayout.CENTER_VERTICAL);
        greetingParams.addRule(RelativeLayout.END_OF, logoId);
        // Bounded by the logo on one side and the button on the other, the wrap-content width
        // can't extend under the button.
        greetingParams.addRule(RelativeLayout.START_OF, linkButtonId);
        greetingParams.leftMargin = AuthHelper.dpToPx(12, context);
        greetingParams.rightMargin = AuthHelper.dpToPx(12, context);
        greetingContainer.setLayoutParams(greetingParams);

        return greetingContainer;
    }

    /**
     * Builds the same greeting as createGreetingWithButton, but it stretches to the parent end
     * because no link button is shown.
     */
    private LinearLayout createGreeting(int logoId) {
        LinearLayout greetingContainer = new LinearLayout(context);
        greetingContainer.setId(View.generateViewId());
        greetingContainer.setOrientation(LinearLayout.VERTICAL);
        greetingContainer.setGravity(Gravity.CENTER_VERTICAL);

        TextView greeting = new TextView(context);
        if (userName != null && !userName.trim().isEmpty()) {
            String welcomeText = "Xin chào: " + userName;
            SpannableString spannable = new SpannableString(welcomeText);
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#999999")),
                    0, 9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannable.setSpan(
                    new ForegroundColorSpan(AppConfig.textColor),
                    10, welcomeText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            greeting.setText(spannable);
        } else {
            greeting.setText("Xin chào!");
            greeting.setTextColor(AppConfig.textColor);
        }

        greeting.setTextSize(15);
        Typeface typeface = AuthHelper.loadFontPrimary(context);
        greeting.setTypeface(typeface, Typeface.BOLD);

        greetingContainer.addView(greeting);

        // Set layout params: between logo and parent end
        RelativeLayout.LayoutParams greetingParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AuthHelper.dpToPx(60, context)
        );
        greetingParams.addRule(RelativeLayout.CENTER_VERTICAL);
        greetingParams.addRule(RelativeLayout.END_OF, logoId);
        greetingParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        greetingParams.leftMargin = AuthHelper.dpToPx(12, context);
        greetingParams.rightMargin = AuthHelper.dpToPx(12, context);
        greetingContainer.setLayoutParams(greetingParams);

        return greetingContainer;
    }

    private GradientDrawable createContainerBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setStroke(
                AuthHelper.dpToPx(1, context),
                Color.parseColor("#F9F2D4")
        );
        drawable.setCornerRadius(AuthHelper.dpToPx(10, context));
        return drawable;
    }

    /**
     * Nothing happens when the dialog isn't showing, so a late timer run on a closed dialog has no
     * effect.
     */
    private void slideOutAndDismiss() {
        if (isShowing()) {
            Animation slideUp = AnimationUtils.loadAnimation(context, AnimationRes.slideUp);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Calls Dialog.dismiss directly; going through this class's dismiss override
                    // would start another slide-out instead of closing the dialog.
                    WelcomeDialog.super.dismiss();
                    Log.d(TAG, "Welcome dialog dismissed after slide animation");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            rootLayout.startAnimation(slideUp);
        }
    }

    private void onLinkAccountClicked(View view) {
        Log.d(TAG, "Link account button clicked");
        
        // Dismiss current dialog immediately
        if (isShowing()) {
            // dismiss only starts the slide-out, or closes at once if the host Activity is
            // finishing, and then returns, so linkAccount below starts while the banner is still
            // animating away.
            dismiss();
        }
        
        // Call GameSDK.linkAccount with listener and mode
        GameSDK.linkAccount(new LinkAccountCallback(this), LoginMode.AUTO_LOGIN);
    }

    private void initHandler() {
        // Bound to the main looper so the delayed slide-out runs on the UI thread, where views may
        // be animated.
        handler = new Handler(Looper.getMainLooper());
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                // Slide out and then dismiss
                slideOutAndDismiss();
            }
        };
    }

    private void bindLinkButton() {
        if (linkButton != null) {
            linkButton.setOnClickListener(AuthHelper.throttleClick(this::onLinkAccountClicked));
        }
    }

    /**
     * Override dismiss to ensure slide animation is played when called externally, unless the
     * host is closing
     */
    @Override
    public void dismiss() {
        // Cancel any pending dismiss callbacks
        if (handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
        // A host that is finishing or destroyed draws no more frames, so the slide would never end
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            super.dismiss();
            return;
        }
        // Play slide out animation and dismiss
        slideOutAndDismiss();
    }
}
