/*
 * Holds the SDK's settings as public static fields, so every class reads and writes one shared
 * copy with no locking or checks. Strings mostly start empty, while flags, the minimum age and the
 * colours start at fixed defaults that code may overwrite at any time.
 */
package app.util;

/**
 * The SDK's settings in memory: the game's keys, the server's config and environment, the
 * signed-in user, the screen size and the dialogs' colours.
 */
public abstract class AppConfig {
    /**
     * Game keys and versions; of these five only clientVersion starts non-empty.
     */
    public static String gameCode = "";
    public static String secretKey = "";
    public static String gameId = "";
    public static String gameVersion = "";
    public static String clientVersion = "1.0.0";

    public static String oauthBaseUrl = "https://oauth.gamesdk.example";
    public static String ssoBaseUrl = "";
    public static String paymentBaseUrl = "";
    public static String supportBaseUrl = "";
    public static String devUrl = "";
    public static boolean isDev = false;

    public static boolean showEmail = false;
    public static boolean requirePhone = true;
    public static boolean requireOtp = false;
    public static boolean requireIdentityCard = false;
    public static boolean requireFullName = true;
    public static boolean requireDob = true;
    public static int minAge = 18;
    public static boolean quickplayEnabled = true;
    public static boolean registerEnabled = true;

    public static String currentUsername = "";
    /**
     * Boxed so that it can hold null, which is its starting value, unlike the int fields.
     */
    public static Integer currentUserId = null;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Colours are ARGB ints, and every default here has alpha 0xFF, fully opaque.
     */
    public static int accentColor = 0xFF4A90E2;
    public static int primaryColor = 0xFF4A90E2;
    public static int buttonColor = 0xFFF39C12;
    public static int buttonTextColor = 0xFF4A90E2;
    public static int textColor = 0xFF333333;
    public static int labelColor = 0xFF555555;
    public static int titleColor = 0xFF222222;
    public static int borderColor = 0xFFE0E0E0;
    public static int outlineColor = 0xFFBBBBBB;
    public static int filledColor = 0xFFF3F4F6;
}
