/*
 * Static helpers for an SDK login flow, sharing state through the private preferences file
 * "TPL_SDK_PREFS" and through static fields on AppConfig. Session tokens, SSO code, user data, a
 * capped list of saved accounts and a dev-environment flag are stored there. postSignedRequest
 * sends every request as an HMAC-signed JSON POST through one shared OkHttp client.
 * fetchSdkConfigInternal overwrites AppConfig feature flags and environment URLs from the server,
 * then updateBaseUrl derives oauthBaseUrl from them. refreshSsoCode trades the stored refresh
 * token for a new SSO code, allowing one call at a time. The signed calls read AppConfig.gameCode
 * and AppConfig.secretKey, which loadServiceConfig fills from an asset, so that load must come
 * first. UI helpers cover toasts posted to the main thread, field checks, drawables, fonts and
 * scaling.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lib.tplsdk.utils.GameSDK;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import res.FontResources;
import res.StringRes;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ResultCallback;

public abstract class AuthHelper {
    /**
     * Shared across threads as the single-refresh guard. refreshSsoCode sets it with
     * compareAndSet, and every path that started a request clears it: both HTTP callbacks and the
     * setup-error catch.
     */
    private static final AtomicBoolean refreshInFlight = new AtomicBoolean(false);
    /**
     * One client for every request, so connections are pooled. Each phase gives up after 15 s and
     * reaches the caller's onFailure as a SocketTimeoutException, which getNetworkErrorMessage
     * maps to its timeout text.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Parsed asset cache. It stays null until loadServiceConfig reads and parses the asset once;
     * after that the asset is never read again, but its values are re-applied on each call.
     */
    static JSONObject serviceConfig = null;

    /**
     * Each returned wrapper has its own lastClickTime. A click is dropped when it comes within
     * minInterval ms of the last accepted click, and dropped clicks do not move the timer. With
     * minInterval 1000, clicks at t=0, 400 and 1200 ms run, drop and run. A null listener makes
     * every click a no-op.
     */
    public static View.OnClickListener throttleClickListener(View.OnClickListener listener, int minInterval) {
        return new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                // lastClickTime starts at 0 and now is wall-clock millis, so the first click
                // always passes.
                if (now - lastClickTime < minInterval) return;
                lastClickTime = now;
                if (listener != null) listener.onClick(v);
            }
        };
    }

    /**
     * userId is unboxed by putInt, so it has to be non-null.
     */
    public static void saveUserId(Context context, Integer userId) {
        getPrefs(context).edit().putInt("TPL_USERID", userId).apply();
    }

    /**
     * Only the first occurrence is colored, with a fixed opaque color. For "Login now" and "now",
     * start is 6 and end is 9. When subText is absent, start is -1 and the text comes back with no
     * span; end is computed but not used.
     */
    public static SpannableString colorSubstring(String fullText, String subText) {
        SpannableString span = new SpannableString(fullText);
        int start = fullText.indexOf(subText);
        int end = start + subText.length();
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(0xFF4A90E2), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static void saveUsername(Context context, String username) {
        getPrefs(context).edit().putString("TPL_USERNAME", username).apply();
    }

    /**
     * Session data lives in this file. Several methods below open the same file by its literal
     * name instead of calling this, so the name must stay identical in all of them.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * The top-level sso_code wins, and the nested "token" object is read only when it is empty.
     * The expiry always comes from the same object as the code. When neither object has a code,
     * nothing is written and any stored code is kept. A missing expiry is stored as 0, which
     * hasValidSsoCode treats as expired.
     */
    public static void saveSsoCodeFromResponse(Context context, JSONObject data) {
        if (data == null) return;
        String sso = data.optString("sso_code", "");
        long exp = data.optLong("sso_code_expires_at", 0);
        if (sso.isEmpty()) {
            JSONObject tokenObj = data.optJSONObject("token");
            if (tokenObj != null) {
                sso = tokenObj.optString("sso_code", "");
                exp = tokenObj.optLong("sso_code_expires_at", 0);
            }
        }
        if (!sso.isEmpty()) saveSsoCode(context, sso, exp);
    }

    /**
     * updateBaseUrl uses the dev URL only while this flag is true and the dev environment is
     * active.
     */
    public static void saveDevEnvChecked(Context context, boolean checked) {
        getPrefs(context).edit().putBoolean("TPL_DEV_ENV_CHECKED", checked).apply();
    }

    /**
     * Allows one re-fetch after an environment switch and shows no toast on errors.
     */
    public static void fetchSdkConfig(Context context, Runnable onComplete) {
        fetchSdkConfigInternal(context, true, false, onComplete);
    }

    public static void setMultiAccountEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE)
                .edit().putBoolean("multi_account_enabled", enabled).apply();
    }

    /**
     * Posts the game code, then applies the reply to AppConfig in place: flags only for keys
     * present, and dev and service URLs either set or cleared. It then recomputes oauthBaseUrl. If
     * that URL moved and allowRetry is true, it fetches once more against the new base. Each path
     * ends with exactly one onComplete run on the main thread: setup error, network failure, parse
     * failure or success. A retry that fails to set up also ends in onComplete, through the outer
     * catch of the nested call.
     */
    private static void fetchSdkConfigInternal(Context context, boolean allowRetry, boolean showToastOnError, Runnable onComplete) {
        try {
            JSONObject config = new JSONObject();
            config.put("game_code", AppConfig.gameCode);

            // Captured before sending so the response handler can tell whether applying the server
            // environment changed the base URL.
            String baseBefore = AppConfig.oauthBaseUrl;

            postSignedRequest(context, GameSDK.getUrlSdkConfig(), config, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Fallback on network error: reset to production and re-apply base URL
                    Log.w("GAMESDK", "fetchSdkConfig failed: " + e.getMessage() + " — fallback to all enabled");
                    // Only the environment goes back to production. Feature flags keep whatever
                    // values they held before this call.
                    resetEnvironment(context);
                    if (showToastOnError) {
                        showToast(context, context.getString(StringRes.errorGeneric));
                    }
                    // OkHttp calls back on its own thread, so onComplete is handed to the main
                    // thread.
                    runOnMain(context, onComplete);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String responseStr = "";
                    boolean parsed = false;
                    boolean hasData = false;
                    try {
                        // postSignedRequest already replaced the network body with a buffered
                        // copy, so reading it here succeeds. A non-2xx status or an empty body
                        // skips parsing and leaves parsed false.
                        responseStr = response.body() != null ? response.body().string() : "";
                        if (response.isSuccessful() && !responseStr.isEmpty()) {
                            JSONObject json = new JSONObject(responseStr);
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                JSONObject fields = data.optJSONObject("fields");
                                JSONObject features = data.optJSONObject("features");

                                // Fields — only override when the server sent the key
                                if (fields != null) {
                                    // has() guards each key, so an absent key keeps the current
                                    // AppConfig value. The optX default applies only when the key
                                    // is present but can't be read as that type, such as a JSON
                                    // null.
                                    if (fields.has("email_enabled"))
                                        AppConfig.showEmail = fields.optBoolean("email_enabled", false);
                                    if (fields.has("phone_enabled"))
                                        AppConfig.requirePhone = fields.optBoolean("phone_enabled", true);
                                    if (fields.has("phone_otp_required"))
                                        AppConfig.requireOtp = fields.optBoolean("phone_otp_required", false);
                                    if (fields.has("identity_card_enabled"))
                                        AppConfig.requireIdentityCard = fields.optBoolean("identity_card_enabled", false);
                                    if (fields.has("full_name_enabled"))
                                        AppConfig.requireFullName = fields.optBoolean("full_name_enabled", true);
                                    if (fields.has("dob_enabled"))
                                        AppConfig.requireDob = fields.optBoolean("dob_enabled", true);
                                    // A present but non-numeric value sets the minimum age to 18.
                                    if (fields.has("min_registration_age"))
                                        AppConfig.minAge = fields.optInt("min_registration_age", 18);
                                }

                                // Features — quickplay / register
                                if (features != null) {
                                    if (features.has("quickplay_enabled"))
                                        AppConfig.quickplayEnabled = features.optBoolean("quickplay_enabled", true);
                                    if (features.has("register_enabled"))
                                        AppConfig.registerEnabled = features.optBoolean("register_enabled", true);
                                }

                                // Environment — apply before updateBaseUrl
                                JSONObject env = data.optJSONObject("environment");
                                if (env != null && env.has("url") && env.has("is_dev")) {
                                    AppConfig.devUrl = env.optString("url", "");
                                    AppConfig.isDev = env.optBoolean("is_dev", false);
                                    AppConfig.ssoBaseUrl = sanitizeUrl(env.optString("sso_url", ""));
                                    AppConfig.paymentBaseUrl = sanitizeUrl(env.optString("payment_url", ""));
                                    AppConfig.supportBaseUrl = sanitizeUrl(env.optString("support_url", ""));
                                } else {
                                    AppConfig.devUrl = "";
                                    AppConfig.isDev = false;
                                    AppConfig.ssoBaseUrl = "";
                                    AppConfig.paymentBaseUrl = "";
                                    AppConfig.supportBaseUrl = "";
                                }
                                // updateBaseUrl also removes the stored dev-check flag when dev is
                                // no longer active, so this line can write to preferences.
                                AuthHelper.updateBaseUrl(context);

                                // Used only for the warning log. A data object that carries only
                                // an environment still counts as parsed.
                                hasData = fields != null || features != null;

                                // Reset cached dialogs
                                GameSDK.mDialogLogin = null;
                                GameSDK.mDialogRegister = null;

                                Log.d("GAMESDK", "fetchSdkConfig: email=" + AppConfig.showEmail
                                        + " phone=" + AppConfig.requirePhone + " phoneOtp=" + AppConfig.requireOtp
                                        + " identity=" + AppConfig.requireIdentityCard + " quickplay=" + AppConfig.quickplayEnabled
                                        + " register=" + AppConfig.registerEnabled + " fullName=" + AppConfig.requireFullName
                                        + " dob=" + AppConfig.requireDob + " minRegAge=" + AppConfig.minAge
                                        + " isDev=" + AppConfig.isDev + " base=" + AppConfig.oauthBaseUrl);

                                // Set only after every step above completes. An exception midway
                                // leaves the flags already applied in place, while parsed stays
                                // false, so the environment is reset below.
                                parsed = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.w("GAMESDK", "fetchSdkConfig parse error: " + e.getMessage());
                    }

                    // The toast prefers the server's "message" field and falls back to the generic
                    // error text.
                    if (!parsed) {
                        // Fallback: reset to production and re-apply base URL
                        resetEnvironment(context);
                        if (showToastOnError) {
                            showToast(context, extractErrorMessage(context, responseStr));
                        }
                    }
                    // Also true after a successful parse whose data had neither fields nor
                    // features.
                    if (!hasData) {
                        Log.w("GAMESDK", "fetchSdkConfig: non-200 or empty payload (status=" + response.code() + ") — fallback to all enabled");
                    }

                    // If base URL changed, re-fetch so flags match the new environment
                    if (allowRetry && !AppConfig.oauthBaseUrl.equals(baseBefore)) {
                        Log.d("GAMESDK", "fetchSdkConfig: base changed " + baseBefore + " → " + AppConfig.oauthBaseUrl + " — re-fetching");
                        // Passing allowRetry false caps the work at two requests. The retry also
                        // passes false for toasts, so its errors are silent even under
                        // fetchSdkConfigAndNotify. For example, production is the base before the
                        // call, the reply has is_dev true with an https URL, and the check flag is
                        // set: oauthBaseUrl becomes the dev URL and the flags are fetched again
                        // from dev.
                        fetchSdkConfigInternal(context, false, false, onComplete);
                    } else {
                        runOnMain(context, onComplete);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building or signing the body throws. No request was sent and the
            // environment is unchanged, but onComplete still runs.
            Log.e("GAMESDK", "fetchSdkConfig setup error: " + e.getMessage());
            runOnMain(context, onComplete);
        }
    }

    /**
     * Same as fetchSdkConfig, but the first attempt shows a toast on failure.
     */
    public static void fetchSdkConfigAndNotify(Context context, Runnable onComplete) {
        fetchSdkConfigInternal(context, true, true, onComplete);
    }

    public static void showToast(Context context, String message) {
        showToastOfLength(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Builds a canonical string from the top-level keys, sorted by natural String order and joined
     * as key=value with "&". Values come from optString, so numbers become decimal text and nested
     * objects their JSON text: {"b":2,"a":"x"} signs "a=x&b=2". The HMAC-SHA256 of that string
     * under the UTF-8 secret is returned as 64 lowercase hex characters. On any exception it
     * returns "", and that empty text is what gets sent as the checksum.
     */
    public static String signPayload(JSONObject requestBody, String secret) {
        java.util.Set<String> keys = new java.util.TreeSet<>();
        java.util.Iterator<String> it = requestBody.keys();
        while (it.hasNext()) keys.add(it.next());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) sb.append("&");
            sb.append(key).append("=").append(requestBody.optString(key, ""));
        }
        String data = sb.toString();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(raw.length * 2);
            for (byte b : raw) {
                // Masking with 0xFF stops negative bytes from sign-extending. A single digit is
                // padded, so byte 0x0A gives "0a" and every byte takes two characters.
                String h = Integer.toHexString(b & 0xFF);
                if (h.length() == 1) hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e("GAMESDK", "generateHash error: " + e.getMessage());
            return "";
        }
    }

    /**
     * A null context or message does nothing. The Toast is always created on the main thread; from
     * any other thread it is posted to the main looper and shown later.
     */
    public static void showToastOfLength(Context context, String message, int duration) {
        if (context == null || message == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }
    }

    /**
     * Each string getter in this file returns "" when the key was never saved or was cleared.
     */
    public static String getAccessToken(Context context) {
        return getPrefs(context).getString("TPL_ACCESS_TOKEN", "");
    }

    public static void showToastRes(Context context, int resId) {
        showToastMessage(context, context.getString(resId));
    }

    /**
     * getFont with a resource id needs API 26. Older devices get the default typeface, and so does
     * a missing or unloadable font resource, through the catch.
     */
    public static Typeface loadFontPrimary(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? context.getResources().getFont(FontResources.primary)
                    : Typeface.DEFAULT;
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    public static void showToastMessage(Context context, String message) {
        showToast(context, message);
    }

    public static Typeface loadFontSecondary(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? context.getResources().getFont(FontResources.secondary)
                    : Typeface.DEFAULT;
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Removes only one slash, so a URL ending in "//" keeps one. A null input gives "".
     */
    private static String stripTrailingSlash(String url) {
        if (url == null) return "";
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static Typeface loadFontTertiary(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? context.getResources().getFont(FontResources.tertiary)
                    : Typeface.DEFAULT;
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Scales against a 400 dp design width, choosing the multiplier by physical diagonal and dp
     * width. For example, 1600 px at density 2.0 is 800 dp, so widthScale is 0.5; a 10-inch
     * diagonal gives 0.75. A 1080 px screen at density 2.75 is about 392.7 dp, so widthScale is
     * about 1.019; with a 6.6-inch diagonal it falls to the last branch and stays 1.019.
     * widthPixels follows the current orientation, so the result can change on rotation.
     */
    public static float computeScaleFactor(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        float density = dm.density;
        int widthPx = dm.widthPixels;
        int heightPx = dm.heightPixels;

        float widthInches = widthPx / dm.xdpi;
        float heightInches = heightPx / dm.ydpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        float screenWidthDp = widthPx / density;
        float baseWidthDp = 400f;
        float widthScale = baseWidthDp / screenWidthDp;

        float scale;
        // Branch order matters: the 10-inch test runs first, so large tablets get 1.5 and never
        // the 1.3 of the next branch.
        if (diagonalInches >= 10.0) {
            scale = widthScale * 1.5f;
        } else if (diagonalInches >= 7.0 || screenWidthDp >= 600f) {
            scale = widthScale * 1.3f;
        } else if (screenWidthDp >= 480f) {
            // Screens from 480 up to 600 dp wide, under 7 inches, ignore width and use density
            // alone; densityDpi 320 gives 2.0.
            scale = dm.densityDpi / 160f;
        } else {
            scale = widthScale * 1.0f;
        }

        // Clamps to the range 0.3 to 2.0. A 160 dp width would give 2.5 and becomes 2.0.
        scale = Math.max(0.3f, Math.min(2.0f, scale));
        return scale;
    }

    /**
     * Reads the default preferences, not TPL_SDK_PREFS, so clearSession never removes this id.
     */
    public static String getCachedAndroidId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("android_id", "");
    }

    /**
     * Tries the cached id, then the system ANDROID_ID, then a random UUID; any exception also
     * yields a random UUID. The result is written back on every call, so later calls return the
     * same value for as long as the default preferences survive.
     */
    public static String getDeviceId(Context context) {
        String deviceId = getCachedAndroidId(context);
        try {
            if (deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                    if (deviceId.isEmpty()) deviceId = Build.SERIAL;
                }
            }
        } catch (Exception e) {
            deviceId = UUID.randomUUID().toString();
        }
        saveDeviceId(context, deviceId);
        return deviceId;
    }

    public static boolean isGuest(Context context) {
        return getPrefs(context).getBoolean("TPL_IS_GUEST", false);
    }

    /**
     * Matching uses instanceof, so subclasses map the same way. Any other type, and a null
     * throwable, gets the generic message.
     */
    public static String getNetworkErrorMessage(Context context, Throwable t) {
        if (t instanceof java.net.UnknownHostException) {
            return context.getString(StringRes.errorUnknownHost);
        }
        if (t instanceof java.net.SocketTimeoutException) {
            return context.getString(StringRes.errorTimeout);
        }
        if (t instanceof java.net.ConnectException || t instanceof javax.net.ssl.SSLException) {
            return context.getString(StringRes.errorConnection);
        }
        return context.getString(StringRes.errorGeneric);
    }

    public static String getRefreshToken(Context context) {
        return getPrefs(context).getString("TPL_REFRESH_TOKEN", "");
    }

    public static String getSsoCode(Context context) {
        return getPrefs(context).getString("TPL_SSO_CODE", "");
    }

    /**
     * Stored in epoch seconds, because hasValidSsoCode compares it with currentTimeMillis / 1000.
     * It is 0 when absent.
     */
    public static long getSsoCodeExpiresAt(Context context) {
        return getPrefs(context).getLong("TPL_SSO_CODE_EXPIRES_AT", 0);
    }

    public static String getTplToken(Context context) {
        return getPrefs(context).getString("TPL_TPL_TOKEN", "");
    }

    /**
     * Returns -2 when no id has been saved.
     */
    public static Integer getUserId(Context context) {
        return getPrefs(context).getInt("TPL_USERID", -2);
    }

    public static String getUsername(Context context) {
        return getPrefs(context).getString("TPL_USERNAME", "");
    }

    /**
     * A missing input service or a null view does nothing.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isDevEnvChecked(Context context) {
        return getPrefs(context).getBoolean("TPL_DEV_ENV_CHECKED", false);
    }

    public static boolean isDevEnvironmentActive() {
        return AppConfig.isDev && AppConfig.devUrl != null
                && AppConfig.devUrl.startsWith("https://");
    }

    public static boolean isMultiAccountEnabled(Context context) {
        return context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE)
                .getBoolean("multi_account_enabled", false);
    }

    /**
     * On API 23 and later, the active network must report a Wi-Fi, cellular or Ethernet transport;
     * whether it actually reaches the internet is not checked. Older APIs use the deprecated
     * NetworkInfo. Any exception, such as a SecurityException when the network-state permission is
     * absent, returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) return false;

                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities == null) return false;

                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            } else {
                @SuppressWarnings("deprecation")
                android.net.NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                return activeInfo != null && activeInfo.isConnected();
            }
        } catch (Exception e) {
            Log.e("GAMESDK", "Error checking network connection: " + e.getMessage());
            return false;
        }
    }

    /**
     * For example, with expiresAt at 1000 s, a now of 990 leaves 10 s and fails, while a now of
     * 989 leaves 11 s and passes. A missing expiry of 0 always fails.
     */
    public static boolean hasValidSsoCode(Context context) {
        String code = getSsoCode(context);
        if (code == null || code.isEmpty()) return false;
        long expiresAt = getSsoCodeExpiresAt(context);
        long nowSeconds = System.currentTimeMillis() / 1000;
        // Require more than 10 seconds of remaining validity
        return (expiresAt - nowSeconds) > 10;
    }

    /**
     * The physical diagonal comes from pixels divided by the per-axis dpi. A 2.5 by 5.5 inch
     * screen is about 6.04 inches and returns false. Any failure reading the metrics returns
     * false.
     */
    public static boolean isTablet(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float widthInches = dm.widthPixels / dm.xdpi;
            float heightInches = dm.heightPixels / dm.ydpi;
            double diagonal = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            return diagonal >= 6.5;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rewrites the list with only the entries whose username equals the given one; a null username
     * empties the list. Duplicate entries for that name would all be kept. Entries that aren't
     * JSON objects are logged and dropped from the stored list.
     */
    public static void keepOnlyAccount(Context context, String username) {
        SharedPreferences prefs = context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE);
        JSONArray existing = parseSavedAccounts(prefs);
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < existing.length(); i++) {
            try {
                JSONObject obj = existing.getJSONObject(i);
                if (username != null && username.equals(obj.optString("username")))
                    filtered.put(obj);
            } catch (JSONException e) {
                Log.e("GAMESDK", "Error filtering saved accounts", e);
            }
        }
        prefs.edit().putString("saved_accounts", filtered.toString()).apply();
        Log.d("GAMESDK", "Kept only account: " + username + ". Remaining: " + filtered.length());
    }

    /**
     * Returns a raw List of String[]{username, password}, with each password Base64-decoded as
     * UTF-8. Order is storage order, oldest first, because saveAccount appends and trims from the
     * front. An entry is skipped when either value is empty or the Base64 can't be decoded, since
     * decode throws IllegalArgumentException, which the catch handles.
     */
    public static List loadSavedAccounts(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE);
        JSONArray accounts = parseSavedAccounts(prefs);
        List<String[]> result = new ArrayList<>();

        for (int i = 0; i < accounts.length(); i++) {
            try {
                JSONObject obj = accounts.getJSONObject(i);
                String username = obj.optString("username", "");
                String encodedPassword = obj.optString("password", "");
                String password = new String(
                        Base64.decode(encodedPassword, Base64.NO_WRAP),
                        StandardCharsets.UTF_8
                );

                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    result.add(new String[]{username, password});
                }
            } catch (Exception e) {
                Log.e("GAMESDK", "Error loading saved account at index " + i, e);
            }
        }
        return result;
    }

    /**
     * A missing key parses as an empty array. A malformed value also gives an empty array, and the
     * next write by a caller overwrites the bad stored text.
     */
    private static JSONArray parseSavedAccounts(SharedPreferences prefs) {
        String json = prefs.getString("saved_accounts", "[]");
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.e("GAMESDK", "Error parsing saved accounts JSON", e);
            return new JSONArray();
        }
    }

    /**
     * When the asset can't be read or parsed, serviceConfig stays null and the next call tries
     * again. Values are applied in order, so if secret_key is missing, game_code is already set
     * when the exception triggers the toast. An empty value keeps the existing AppConfig field.
     */
    public static void loadServiceConfig(Context context) {
        try {
            if (serviceConfig == null) {
                InputStream is = context.getAssets().open("tpl-service.json");

                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String jsonString = new String(buffer, StandardCharsets.UTF_8);
                serviceConfig = new JSONObject(jsonString);
            }
            String gameCode = serviceConfig.getString("game_code");
            if (!gameCode.isEmpty()) AppConfig.gameCode = gameCode;

            String secretKey = serviceConfig.getString("secret_key");
            if (!secretKey.isEmpty()) AppConfig.secretKey = secretKey;
        } catch (Exception e) {
            Log.d("GAMESDK", e.toString());
            AuthHelper.showToast(context, "Unable to load config file !");
        }
    }

    /**
     * Sets the base URL in memory only: the dev URL when dev mode is active and checked,
     * otherwise production.
     */
    public static void updateBaseUrl(Context context) {
        // Both flags are read before the check below, because that check may remove the stored
        // one.
        boolean checkDone = isDevEnvChecked(context);
        boolean useDev = isDevEnvironmentActive();

        // Dev no longer active → clear check flag
        if (!useDev && checkDone) {
            // Once dev mode lapses, the stored check is dropped, so a later dev environment is not
            // used until saveDevEnvChecked(true) is called again.
            getPrefs(context).edit().remove("TPL_DEV_ENV_CHECKED").apply();
            checkDone = false;
        }

        // A dev URL ending in a slash is stored without it, so request paths can be appended with
        // their own leading slash.
        AppConfig.oauthBaseUrl = stripTrailingSlash(useDev && checkDone ? AppConfig.devUrl : "https://oauth.gamesdk.example");
    }

    /**
     * Runs only while no saved_accounts key exists; once saveAccount writes the list, later calls
     * return at once. The old remembered keys are left in place. If either old value is empty,
     * nothing is written and the check repeats on the next call.
     */
    public static void migrateSingleAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE);
        if (prefs.contains("saved_accounts")) return;
        String oldUsername = prefs.getString("remembered_username", "");
        String oldPassword = prefs.getString("remembered_password", "");
        if (!TextUtils.isEmpty(oldUsername) && !TextUtils.isEmpty(oldPassword)) {
            saveAccount(context, oldUsername, oldPassword);
            Log.d("GAMESDK", "Migrated single account to multi-account format");
        }
    }

    /**
     * Mutates the caller's body, adding request_id and version before signing, so both fields are
     * covered by the checksum. It also reads and persists the device id. put can throw
     * JSONException, which propagates before anything is sent. The callback runs on an OkHttp
     * thread.
     */
    public static void postSignedRequest(Context context, String url, JSONObject body, String secretKey, Callback callback) throws JSONException {
        String requestId = UUID.randomUUID().toString();
        String deviceId = getDeviceId(context);

        body.put("request_id", requestId);
        body.put("version", AppConfig.clientVersion);

        String checksum = signPayload(body, secretKey);

        // An existing query string is extended: a path gets "?lang=vi", while a URL already
        // holding "?a=1" gets "&lang=vi".
        final String connector = url.contains("?") ? "&" : "?";
        final String fullUrl = url + connector + "lang=vi";

        // Serialized after signing, so the sent JSON holds the same top-level keys the checksum
        // covered.
        RequestBody requestBody = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(fullUrl)
                .post(requestBody)
                .addHeader("accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Checksum", checksum)
                .addHeader("X-Request-ID", requestId)
                .addHeader("X-Device-ID", deviceId)
                .addHeader("X-Client-Version", AppConfig.clientVersion)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("GAMESDK", "✗ FAILURE " + url + " → " + e.getMessage());
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Consume body eagerly and hand the caller a buffered copy
                ResponseBody originalBody = response.body();
                String bodyStr;
                try {
                    // string() reads and closes the network body. A read error is reported through
                    // onFailure, so the caller gets either a failure or a response it can read,
                    // never both.
                    bodyStr = originalBody != null ? originalBody.string() : "";
                } catch (IOException e) {
                    Log.e("GAMESDK", "✗ FAILURE " + url + " → body read error: " + e.getMessage());
                    callback.onFailure(call, e);
                    return;
                }
                // Without an original body, the copy is tagged as JSON.
                ResponseBody bufferedBody = ResponseBody.create(
                        bodyStr,
                        originalBody != null ? originalBody.contentType() : MediaType.parse("application/json")
                );
                // Status, headers and request are carried over; only the body is swapped for the
                // buffered one.
                Response buffered = response.newBuilder().body(bufferedBody).build();
                callback.onResponse(call, buffered);
            }
        });
    }

    private static String sanitizeUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (!url.startsWith("https://")) return "";
        return stripTrailingSlash(url);
    }

    /**
     * Returns true when the field is empty, so true means the check failed.
     */
    public static boolean requireField(Context context, EditText editText, int resId) {
        return requireFieldMessage(context, editText, context.getString(resId));
    }

    /**
     * An Activity's runOnUiThread runs at once when already on the UI thread. Any other Context is
     * always posted to the main looper, even from the main thread. A null runnable is ignored.
     */
    private static void runOnMain(Context context, Runnable runnable) {
        if (runnable == null) return;
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static boolean requireFieldMessage(Context context, EditText editText, String message) {
        // Trimmed, so a whitespace-only entry counts as empty.
        String value = editText.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            editText.setError(message);
            editText.requestFocus();
            showToast(context, message);
            // A failed check marks the field, moves focus to it and shows a toast.
            return true;
        }
        return false;
    }

    /**
     * Replaces the value of every "sso_code": "..." pair with "***", allowing whitespace around
     * the colon: {"sso_code" : "abc"} becomes {"sso_code":"***"}. Only quoted string values match.
     * Null or empty input comes back unchanged.
     */
    public static String maskSsoCode(String requestBody) {
        if (requestBody == null || requestBody.isEmpty()) return requestBody;
        return requestBody.replaceAll("\"sso_code\"\\s*:\\s*\"[^\"]*\"", "\"sso_code\":\"***\"");
    }

    public static boolean validatePassword(Context context, EditText editPassword, int minLength) {
        // The password is trimmed first. Length is checked before the blacklist, and the blacklist
        // match is exact and case-sensitive. With minLength 6, "12345" is too short, "qwerty" is
        // too weak and "Qwerty" passes.
        String password = editPassword.getText().toString().trim();
        String[] blacklist = {
            "123456", "1234567", "12345678", "123456789", "1234567890",
            "654321", "7654321", "87654321", "987654321", "0987654321",
            "abcdef", "qwerty", "abc123", "abc123456", "abcd123", "abcd1234",
            "password", "matkhau"
        };
        // 0 means no error; Android resource ids are never 0.
        int messageRes = 0;
        if (password.length() < minLength) {
            messageRes = StringRes.passwordTooShort;
        } else if (Arrays.asList(blacklist).contains(password)) {
            messageRes = StringRes.passwordTooWeak;
        }
        if (messageRes != 0) {
            String message = context.getString(messageRes);
            editPassword.setError(message);
            editPassword.requestFocus();
            showToast(context, message);
            return true;
        }
        return false;
    }

    /** Requests a fresh sso_code using the stored refresh token.
     *  callback.onSuccess(sso) on success, callback.onError(error) on failure.
     *  Returns false if a refresh is already in flight, true otherwise. */
    public static boolean refreshSsoCode(Context context, ResultCallback callback) {
        // A missing refresh token reports an error and returns true, because true only says the
        // call was not skipped as a duplicate.
        String refreshToken = getRefreshToken(context);
        if (refreshToken == null || refreshToken.isEmpty()) {
            runOnMain(context, () -> callback.onError(context.getString(StringRes.errorRefreshFailed)));
            return true;
        }
        // The body is built before the guard is taken, so these early returns never leave
        // refreshInFlight set.
        JSONObject body = new JSONObject();
        try {
            body.put("refresh_token", refreshToken);
            body.put("game_code", AppConfig.gameCode);
        } catch (JSONException e) {
            Log.e("GAMESDK", "refreshSsoCode request body error: " + e.getMessage());
            runOnMain(context, () -> callback.onError(e.getMessage()));
            return true;
        }
        // Dedupe: only one refresh call at a time
        if (!refreshInFlight.compareAndSet(false, true)) {
            Log.d("GAMESDK", "refreshSsoCode skipped - refresh already in flight");
            // A skipped caller never has its callback invoked; only the request already in flight
            // delivers a result.
            return false;
        }
        try {
            postSignedRequest(context, GameSDK.getUrlRefreshToken(), body, AppConfig.secretKey, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The guard is cleared before the result is delivered, so a new refresh can
                    // start while this callback is still being handled.
                    refreshInFlight.set(false);
                    Log.e("GAMESDK", "refreshSsoCode API failed: " + e.getMessage());
                    runOnMain(context, () -> callback.onError(e.getMessage()));
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    refreshInFlight.set(false);
                    // Reading succeeds because postSignedRequest handed over a buffered body.
                    String responseStr = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject json = new JSONObject(responseStr);
                        boolean status = json.optBoolean("status", false);
                        String code = json.optString("code", "");
                        JSONObject data = json.optJSONObject("data");
                        // Success needs status true, code "SUCCESS" in any case, and a data
                        // object. Tokens are saved before the SSO code. apply updates the
                        // in-memory preferences at once, so hasValidSsoCode sees the new values.
                        // If the reply had no sso_code, a stored code with more than 10 s left is
                        // returned.
                        if (status && "SUCCESS".equalsIgnoreCase(code) && data != null) {
                            // Persist returned tokens and sso_code
                            saveTokensFromResponse(context, data);
                            saveSsoCodeFromResponse(context, data);
                            if (hasValidSsoCode(context)) {
                                String newSso = getSsoCode(context);
                                runOnMain(context, () -> callback.onSuccess(newSso));
                            } else {
                                Log.e("GAMESDK", "refreshSsoCode: response has no usable sso_code");
                                runOnMain(context, () -> callback.onError(context.getString(StringRes.errorRefreshFailed)));
                            }
                        } else {
                            // The server's message is preferred, with the generic refresh error
                            // text as fallback.
                            String message = json.optString("message", "");
                            if (message.isEmpty()) message = context.getString(StringRes.errorRefreshFailed);
                            final String finalMessage = message;
                            runOnMain(context, () -> callback.onError(finalMessage));
                        }
                    } catch (JSONException e) {
                        Log.e("GAMESDK", "refreshSsoCode parse error: " + e.getMessage());
                        runOnMain(context, () -> callback.onError(e.getMessage()));
                    }
                }
            });
        } catch (JSONException e) {
            // No callback will run for a request that was never sent, so the guard is released
            // here.
            refreshInFlight.set(false);
            Log.e("GAMESDK", "refreshSsoCode call error: " + e.getMessage());
            runOnMain(context, () -> callback.onError(e.getMessage()));
        }
        return true;
    }

    /**
     * Both values are trimmed before comparing. The error goes on the retype field, and true means
     * they differ.
     */
    public static boolean validatePasswordMatch(Context context, EditText editPassword, EditText editRetypePassword, int messageRes) {
        String password = editPassword.getText().toString().trim();
        String retypePassword = editRetypePassword.getText().toString().trim();
        if (!password.equals(retypePassword)) {
            String message = context.getString(messageRes);
            editRetypePassword.setError(message);
            editRetypePassword.requestFocus();
            showToast(context, message);
            return true;
        }
        return false;
    }

    /**
     * Drops every entry with this username; username must be non-null, because equals is called on
     * it. Entries that aren't JSON objects are logged and dropped as well.
     */
    public static void removeSavedAccount(Context context, String username) {
        SharedPreferences prefs = context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE);
        JSONArray existing = parseSavedAccounts(prefs);
        JSONArray filtered = new JSONArray();

        for (int i = 0; i < existing.length(); i++) {
            try {
                JSONObject obj = existing.getJSONObject(i);
                // Keep every account except the given username
                if (!username.equals(obj.optString("username"))) {
                    filtered.put(obj);
                }
            } catch (JSONException e) {
                Log.e("GAMESDK", "Error removing saved account", e);
            }
        }
        prefs.edit().putString("saved_accounts", filtered.toString()).apply();
        Log.d("GAMESDK", "Account removed. Remaining: " + filtered.length());
    }

    /**
     * Clear only local session data (tokens, username, etc.)
     */
    public static void clearSession(Context context) {
        // Leaves saved accounts, the device id, the dev-check flag, the multi-account flag and the
        // TPL_TPL_* tokens in place.
        SharedPreferences.Editor editor = context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE).edit();
        editor.remove("TPL_ACCESS_TOKEN");
        editor.remove("TPL_ACCESS_TOKEN_EXPIRES_AT");
        editor.remove("TPL_REFRESH_TOKEN");
        editor.remove("TPL_REFRESH_TOKEN_EXPIRES_AT");
        editor.remove("TPL_USERNAME");
        editor.remove("TPL_USERID");
        editor.remove("TPL_IS_GUEST");
        editor.remove("TPL_SSO_CODE");
        editor.remove("TPL_SSO_CODE_EXPIRES_AT");
        editor.apply();
        Log.d("GAMESDK", "User logged out successfully - local tokens cleared");
    }

    /**
     * Reset to production in memory.
     */
    private static void resetEnvironment(Context context) {
        AppConfig.isDev = false;
        AppConfig.devUrl = "";
        AppConfig.ssoBaseUrl = "";
        AppConfig.paymentBaseUrl = "";
        AppConfig.supportBaseUrl = "";
        // Since isDev is now false, updateBaseUrl selects production and removes any stored
        // dev-check flag.
        updateBaseUrl(context);
    }

    /**
     * After this, hasValidSsoCode returns false until a new code is saved.
     */
    public static void clearSsoCode(Context context) {
        getPrefs(context).edit()
                .remove("TPL_SSO_CODE")
                .remove("TPL_SSO_CODE_EXPIRES_AT")
                .apply();
    }

    public static void saveAccessToken(Context context, String accessToken) {
        getPrefs(context).edit().putString("TPL_ACCESS_TOKEN", accessToken).apply();
    }

    /**
     * Returns the server's "message" when the body is JSON that has one. Empty, non-JSON or
     * message-less bodies give the generic error text.
     */
    private static String extractErrorMessage(Context context, String responseStr) {
        if (responseStr != null && !responseStr.isEmpty()) {
            try {
                String msg = new JSONObject(responseStr).optString("message", "");
                if (!msg.isEmpty()) return msg;
            } catch (Exception ignored) {
            }
        }
        return context.getString(StringRes.errorGeneric);
    }

    /**
     * Written to the default preferences, the same store getCachedAndroidId reads.
     */
    public static void saveDeviceId(Context context, String deviceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("android_id", deviceId).apply();
    }

    /**
     * dps * densityDpi is an int product, then divided by 160 as a float and truncated. 4 dp at
     * 420 dpi is 10.5, giving 10 px.
     */
    public static int dpToPx(int dps, Context context) {
        return (int) (dps * context.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    public static void setGuest(Context context, boolean guest) {
        getPrefs(context).edit().putBoolean("TPL_IS_GUEST", guest).apply();
    }

    /**
     * Each builder returns a new drawable, so a caller can change it without affecting other
     * views.
     */
    public static GradientDrawable buildFilledDrawable(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(AppConfig.filledColor);
        drawable.setCornerRadius(dpToPx(4, context));
        return drawable;
    }

    /**
     * An existing username has its password replaced in place, so its position is unchanged. A new
     * one is appended and the oldest entries are dropped from the front beyond 10: adding an 11th
     * name removes index 0. Passwords are stored as Base64 of UTF-8. username must be non-null.
     */
    public static void saveAccount(Context context, String username, String password) {
        SharedPreferences prefs = context.getSharedPreferences("TPL_SDK_PREFS", Context.MODE_PRIVATE);
        JSONArray existing = parseSavedAccounts(prefs);

        for (int i = 0; i < existing.length(); i++) {
            try {
                JSONObject obj = existing.getJSONObject(i);
                if (username.equals(obj.optString("username"))) {
                    obj.put("password", Base64.encodeToString(
                            password.getBytes(StandardCharsets.UTF_8),
                            Base64.NO_WRAP
                    ));
                    // Returns after the first match, so a later duplicate entry with this name is
                    // left untouched.
                    prefs.edit().putString("saved_accounts", existing.toString()).apply();
                    return;
                }
            } catch (JSONException e) {
                Log.e("GAMESDK", "Error updating saved account", e);
            }
        }

        try {
            JSONObject entry = new JSONObject();
            entry.put("username", username);
            entry.put("password", Base64.encodeToString(
                    password.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP
            ));

            existing.put(entry);

            // Trims after appending, so the newest entry is always kept.
            while (existing.length() > 10) {
                existing.remove(0);
            }

            prefs.edit().putString("saved_accounts", existing.toString()).apply();
            Log.d("GAMESDK", "Account saved. Total: " + existing.length());
        } catch (JSONException e) {
            Log.e("GAMESDK", "Error saving multi-account", e);
        }
    }

    /**
     * 8 dp corners and a 1 dp stroke, both with fixed opaque colors.
     */
    public static GradientDrawable buildCardDrawable(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(0xFFFFFFFF);
        drawable.setCornerRadius(dpToPx(8, context));
        drawable.setStroke(dpToPx(1, context), 0xFFE0E0E0);
        return drawable;
    }

    public static void saveRefreshToken(Context context, String refreshToken) {
        getPrefs(context).edit().putString("TPL_REFRESH_TOKEN", refreshToken).apply();
    }

    /**
     * Same shape as buildOutlineDrawable, differing only in the AppConfig stroke color.
     */
    public static GradientDrawable buildRoundedOutlineDrawable(Context context) {
        int cornerDp = 24;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFFFFF);
        drawable.setStroke(dpToPx(1, context), AppConfig.accentColor);
        drawable.setCornerRadius(dpToPx(cornerDp, context));
        return drawable;
    }

    /**
     * Each token is looked up at the top level first, then in the nested "token" object, and saved
     * only when non-empty. A reply without an access token therefore keeps the stored one.
     */
    private static void saveTokensFromResponse(Context context, JSONObject data) {
        JSONObject tokenObj = data.optJSONObject("token");
        String accessToken = data.optString("access_token", "");
        if (accessToken.isEmpty() && tokenObj != null) {
            accessToken = tokenObj.optString("access_token", "");
        }
        if (!accessToken.isEmpty()) saveAccessToken(context, accessToken);

        // Rotate refresh_token if the server returns a new one
        String refreshToken = data.optString("refresh_token", "");
        if (refreshToken.isEmpty() && tokenObj != null) {
            refreshToken = tokenObj.optString("refresh_token", "");
        }
        if (!refreshToken.isEmpty()) saveRefreshToken(context, refreshToken);
    }

    public static GradientDrawable buildOutlineDrawable(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFFFFF);
        drawable.setStroke(dpToPx(1, context), AppConfig.outlineColor);
        drawable.setCornerRadius(dpToPx(24, context));
        return drawable;
    }

    /**
     * Code and expiry go in one apply, so readers always see a matching pair.
     */
    public static void saveSsoCode(Context context, String ssoCode, long expiresAt) {
        getPrefs(context).edit()
                .putString("TPL_SSO_CODE", ssoCode)
                .putLong("TPL_SSO_CODE_EXPIRES_AT", expiresAt)
                .apply();
    }

    public static GradientDrawable buildSolidDrawable(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(AppConfig.accentColor);
        drawable.setCornerRadius(dpToPx(4, context));
        return drawable;
    }

    /**
     * A separate key from TPL_REFRESH_TOKEN, and clearSession does not remove it.
     */
    public static void saveTplRefreshToken(Context context, String refreshToken) {
        getPrefs(context).edit().putString("TPL_TPL_REFRESH_TOKEN", refreshToken).apply();
    }

    /**
     * Applies the default 1000 ms minimum gap between accepted clicks.
     */
    public static View.OnClickListener throttleClick(View.OnClickListener listener) {
        return throttleClickListener(listener, 1000);
    }

    /**
     * clearSession does not remove this key.
     */
    public static void saveTplToken(Context context, String tplToken) {
        getPrefs(context).edit().putString("TPL_TPL_TOKEN", tplToken).apply();
    }
}
