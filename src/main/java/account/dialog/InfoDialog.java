/*
 * Shows a web page inside a card-style dialog with a close icon. The card covers 90% of the screen
 * width and 85% of its height. The constructor builds the views and loads the terms address only
 * for TYPE_TERMS; for other types the page stays blank until loadUrl is called.
 */
package account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import res.DrawableRes;
import res.StringRes;

import app.util.AppConfig;
import app.util.AuthHelper;

/**
 * A web page in a dialog with a close button. Type 1 is the terms page; type 99 shows the address
 * given to loadUrl.
 */
public class InfoDialog extends Dialog {
    /**
     * The only type value the constructor acts on.
     */
    public static final int TYPE_TERMS = 1;

    private final Context context;
    /**
     * Created by buildView inside the constructor, so loadUrl works as soon as the dialog exists.
     */
    private WebView webView;

    public InfoDialog(Context context, int type) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        buildView();
        // Any other type leaves the WebView empty.
        if (type == TYPE_TERMS) {
            loadUrl(context.getString(StringRes.terms_url));
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void buildView() {
        // A positive configured size wins over the display metrics. For example, 1080×1920 gives a
        // 972×1632 window.
        int screenW = AppConfig.screenWidth > 0 ? AppConfig.screenWidth : context.getResources().getDisplayMetrics().widthPixels;
        int screenH = AppConfig.screenHeight > 0 ? AppConfig.screenHeight : context.getResources().getDisplayMetrics().heightPixels;
        int width = (int) (screenW * 0.9f);
        int height = (int) (screenH * 0.85f);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackground(AuthHelper.buildCardDrawable(context));
        int padding = AuthHelper.dpToPx(8, context);
        rootLayout.setPadding(padding, padding, padding, padding);

        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(DrawableRes.iconClose);
        closeButton.setContentDescription(context.getString(StringRes.btn_close));
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(AuthHelper.dpToPx(24, context), AuthHelper.dpToPx(24, context));
        // Places the close icon at the end edge of the vertical layout.
        closeParams.gravity = Gravity.END;
        closeButton.setLayoutParams(closeParams);
        closeButton.setOnClickListener(AuthHelper.throttleClick(v -> dismiss()));
        rootLayout.addView(closeButton);

        webView = new WebView(context);
        // Scripts and DOM storage are both switched on for the loaded pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        // Zero height with weight 1 makes the page fill all the space below the close icon.
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rootLayout.addView(webView);

        setContentView(rootLayout);
        // Fixed height, unlike the other dialogs, so the page area does not depend on its content.
        getWindow().setLayout(width, height);
    }
}
