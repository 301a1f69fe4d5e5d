/*
 * Receives the result of an account-link request started from WelcomeDialog and only logs it, the
 * error message or success, under that dialog's TAG.
 */
package account.dialog;

import android.util.Log;

import callback.AccountLinkListener;

class LinkAccountCallback implements AccountLinkListener {
    final WelcomeDialog dialog;

    LinkAccountCallback(WelcomeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onError(Exception e) {
        Log.e(dialog.TAG, "Link account error: " + e.getMessage());
    }

    @Override
    public void onSuccess() {
        Log.d(dialog.TAG, "Link account success");
    }
}
