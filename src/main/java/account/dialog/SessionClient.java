package account.dialog;

import android.app.Activity;
import android.util.Log;

import com.lib.tplsdk.utils.GameSDK;

import java.io.IOException;

import app.util.AppConfig;
import app.util.AuthHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends the session on the server, then on the device.
 */
public abstract class SessionClient {
    private static final String TAG = "SessionClient";

    /**
     * Tells the server with the stored refresh token. The local session is cleared whatever the
     * server answers, or when it can't be reached; onComplete then runs on the main thread.
     */
    public static void logoutSession(Activity activity, Runnable onComplete) {
        JSONObject params = new JSONObject();
        try {
            params.put("refresh_token", AuthHelper.getRefreshToken(activity));
            params.put("game_code", AppConfig.gameCode);
            AuthHelper.postSignedRequest(activity, GameSDK.getUrlLogout(), params, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "Logout request failed: " + e.getMessage());
                    finish(activity, onComplete);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d(TAG, "Logout answered: " + response.code());
                    response.close();
                    finish(activity, onComplete);
                }
            });
        } catch (JSONException e) {
            finish(activity, onComplete);
        }
    }

    private static void finish(Activity activity, Runnable onComplete) {
        AuthHelper.clearSession(activity);
        activity.runOnUiThread(onComplete);
    }
}
