/*
 * Receives login results, logouts and errors; AppActivity registers one through
 * GameSDK.setupCallback.
 */
package callback;

public interface LoginListener {
    void onError(String message);

    void onLogout(boolean success);

    void onLoginSuccess(String userId, String username, String accessToken, Long expiresAt);
}
