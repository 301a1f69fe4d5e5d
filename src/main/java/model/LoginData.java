/*
 * Turns the data object of a session reply into immutable values, built only through the
 * package-private constructor that ApiResponse.parse calls for LoginData. The token and tpl_token
 * objects become nested Session and TplSession values, and each of these is null when its object
 * is absent, so callers must check getSession and getTplSession before reading tokens.
 */
package model;

import org.json.JSONObject;

/**
 * The data of a session reply (login, token, quickplay, register, refresh-token):
 * {user_id, username, token: {access_token, refresh_token, sso_code, sso_code_expires_at, expires_at},
 * tpl_token?: {access_token, refresh_token}}.
 */
public class LoginData {
    private final Integer userId;
    private final String username;
    private final Session session;
    private final TplSession tplSession;

    LoginData(JSONObject data) {
        // optInt yields 0 when user_id is missing or not a number, and the result is autoboxed, so
        // userId is never null despite its boxed type.
        userId = data.optInt("user_id");
        username = data.optString("username", "");
        JSONObject token = data.optJSONObject("token");
        session = token != null ? new Session(token) : null;
        JSONObject tplToken = data.optJSONObject("tpl_token");
        tplSession = tplToken != null ? new TplSession(tplToken) : null;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public Session getSession() {
        return session;
    }

    public TplSession getTplSession() {
        return tplSession;
    }

    public static class Session {
        private final String accessToken;
        private final String refreshToken;
        private final String ssoCode;
        private final long ssoCodeExpiry;
        private final Long sessionKey;

        Session(JSONObject token) {
            accessToken = token.optString("access_token", "");
            refreshToken = token.optString("refresh_token", "");
            ssoCode = token.optString("sso_code", "");
            // Both times read as 0 when their keys are absent.
            ssoCodeExpiry = token.optLong("sso_code_expires_at", 0);
            // Filled from optLong and boxed, so never null; a reply without expires_at gives 0.
            sessionKey = token.optLong("expires_at", 0);
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getSsoCode() {
            return ssoCode;
        }

        public long getSsoCodeExpiry() {
            return ssoCodeExpiry;
        }

        /** The session's expiry (epoch seconds), handed to LoginListener.onLoginSuccess. */
        public Long getSessionKey() {
            return sessionKey;
        }
    }

    public static class TplSession {
        private final String tplToken;
        private final String tplRefreshToken;

        TplSession(JSONObject tplToken) {
            // Missing keys give empty strings, not null.
            this.tplToken = tplToken.optString("access_token", "");
            this.tplRefreshToken = tplToken.optString("refresh_token", "");
        }

        public String getTplToken() {
            return tplToken;
        }

        public String getTplRefreshToken() {
            return tplRefreshToken;
        }
    }
}
