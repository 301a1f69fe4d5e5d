/*
 * Tests logout and account deletion for a logged-in alice. Logout is checked to revoke the refresh
 * token on the server and clear it on the device, and to end the session even with the server
 * stopped. Deletion goes through a dialog whose confirmation box must be ticked before the delete
 * button sends anything. The result reaches the game as a handleDeleteAccountCallback(true) or
 * (false) entry in ShadowTplGameSdkSupport.received, which the tests wait on.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.lib.tplsdk.utils.GameSDK;

import account.dialog.DeleteAccountDialog;
import app.util.AuthHelper;
import res.StringRes;
import standin.ShadowTplGameSdkSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Logout and account deletion (PLAN.md jobs 6 and 7), through TplGameSdkSupport and GameSDK. */
public class LogoutDeleteTest extends GameHarness {

    /**
     * Starts deletion through the game's wrapper and returns the dialog once it shows.
     */
    private DeleteAccountDialog openDelete() throws Exception {
        TplGameSdkSupport.deleteAccountGameSDK();
        waitFor(() -> shown(DeleteAccountDialog.class) != null);
        return shown(DeleteAccountDialog.class);
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndTheDevice() throws Exception {
        loginAsAlice();
        // The token is read before logout, so the server check afterwards is about the same value.
        String refreshToken = AuthHelper.getRefreshToken(activity);
        assertTrue(server.acceptsRefreshToken(refreshToken));

        TplGameSdkSupport.logoutGameSDK();
        waitFor(() -> logged("Logout: true"));
        assertFalse(server.acceptsRefreshToken(refreshToken));
        assertFalse(GameSDK.isUserLoggedIn());
        assertEquals("", AuthHelper.getRefreshToken(activity));
    }

    @Test
    public void logoutWithoutTheServerStillClearsTheSession() throws Exception {
        loginAsAlice();
        // With the server stopped, logout still reports true and ends the local session.
        stopAccountServer();

        GameSDK.logout();
        waitFor(() -> logged("Logout: true"));
        assertFalse(GameSDK.isUserLoggedIn());
    }

    @Test
    public void confirmedDeleteRemovesTheAccountAndLogsOut() throws Exception {
        loginAsAlice();
        DeleteAccountDialog dialog = openDelete();
        CheckBox confirm = views(dialog, CheckBox.class).get(0);
        confirm.setChecked(true);
        tap(withText(dialog, text(StringRes.btn_delete_account)));

        // A confirmed delete reports true, removes the account on the server, then logs out and
        // clears the saved accounts and the dialog.
        waitFor(() -> ShadowTplGameSdkSupport.received.contains("handleDeleteAccountCallback(true)"));
        assertFalse(server.hasAccount("alice"));
        waitFor(() -> logged("Logout: true"));
        assertFalse(GameSDK.isUserLoggedIn());
        assertTrue(AuthHelper.loadSavedAccounts(activity).isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedDeleteReportsFalseAndKeepsTheSession() throws Exception {
        loginAsAlice();
        // A token the server refuses makes the delete fail. The callback gets false and the
        // server's message is toasted, while the account, the session and the dialog all remain.
        AuthHelper.saveAccessToken(activity, "revoked-token");
        DeleteAccountDialog dialog = openDelete();
        views(dialog, CheckBox.class).get(0).setChecked(true);
        tap(withText(dialog, text(StringRes.btn_delete_account)));

        waitFor(() -> ShadowTplGameSdkSupport.received.contains("handleDeleteAccountCallback(false)"));
        assertEquals("Phiên đăng nhập không hợp lệ", ShadowToast.getTextOfLatestToast());
        assertTrue(server.hasAccount("alice"));
        assertTrue(GameSDK.isUserLoggedIn());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void closingWithoutConfirmingSendsNothing() throws Exception {
        loginAsAlice();
        DeleteAccountDialog dialog = openDelete();
        // Without the tick, the button only toasts a reminder.
        tap(withText(dialog, text(StringRes.btn_delete_account)));
        assertEquals(text(StringRes.msg_delete_confirm_required), ShadowToast.getTextOfLatestToast());

        views(dialog, CheckBox.class).get(0).setChecked(true);
        tap(withText(dialog, text(StringRes.btn_cancel)));
        assertFalse(dialog.isShowing());
        // Opened again, the confirmation starts unticked.
        dialog.resetAndShow();
        assertFalse(views(dialog, CheckBox.class).get(0).isChecked());
        settle();
        // Neither the unticked tap nor the cancel sent a request or reported anything to the game.
        assertEquals(0, server.calls("delete-account"));
        assertTrue(ShadowTplGameSdkSupport.received.isEmpty());
    }
}
