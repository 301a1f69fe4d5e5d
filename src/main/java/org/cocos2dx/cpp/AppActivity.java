/*
 * Runs the game's Cocos2d-x activity and wires up the SDK in onCreate. It publishes itself as the
 * static instance, registers a LoginListener that checks and logs each login, logout and error,
 * and only then calls sdkInit with the manifest version code and an InitListener that logs the
 * outcome. Tests find these results by the log lines under the AppActivity tag.
 */
package org.cocos2dx.cpp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.jalnetor.release.TplGameSdkSupport;
import com.lib.tplsdk.utils.GameSDK;

import org.cocos2dx.lib.Cocos2dxActivity;

import callback.InitListener;
import callback.LoginListener;

/**
 * The game's activity: it starts the account SDK and hands its logins on to the game.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    private static AppActivity instance;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate; getInstance returns null before the first onCreate and the
        // newest activity after a re-creation.
        instance = this;
        GameSDK.setupCallback(new LoginListener() {
            @Override
            public void onLoginSuccess(String userId, String username, String accessToken, Long expiresAt) {
                // The current request generation is passed in; when consumeLoginCallback returns
                // false the login is still handled, only with a warning logged.
                if (!TplGameSdkSupport.consumeLoginCallback(TplGameSdkSupport.getActiveLoginRequestGeneration())) {
                    Log.w(TAG, "Login without an active request: userId=" + userId);
                }
                // Index 0 is read as the user id and index 1 as the username.
                String[] credentials = TplGameSdkSupport.resolveLoginCredentials(userId, username, accessToken);
                Log.i(TAG, "Login success: userId=" + credentials[0] + " username=" + credentials[1]);
            }

            @Override
            public void onLogout(boolean success) {
                Log.i(TAG, "Logout: " + success);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Login error: " + message);
            }
        });
        GameSDK.sdkInit(this, gameVersion(), new InitListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "SDK init success");
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "SDK init failed: " + e.getMessage());
            }
        });
    }

    /** The manifest's versionCode, the digits-only version that the SDK asks for. */
    private String gameVersion() {
        try {
            // The long version code as decimal text, e.g. 42 becomes "42"; if the package lookup
            // fails the SDK is given an empty string.
            return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
