/*
 * Keeps accounts in memory, keyed by username. handle counts each request under its endpoint name
 * before any check, rejects a wrong method or checksum, then a wrong game_code, and only then
 * passes the request to answer. answer is synchronized on the instance, so every change to an
 * account happens one request at a time. A test that holds this object's monitor delays all
 * replies. Each successful login, token, quickplay, register or refresh call issues a new access
 * token and SSO code. The refresh token stays the same until refresh-token replaces it or logout
 * clears it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's account server (https://oauth.gamesdk.example and its dev host): an
 * HTTPS server on this machine's port 443 that keeps accounts in memory. Every call is
 * POST /oauth/v1/sdk/{name} with a JSON body signed in X-Checksum (HMAC-SHA256 with the game's
 * secret_key over the sorted key=value pairs); the answer is {status, code, message, data}. The
 * config call answers with the settings file given to the constructor, read anew each time.
 * Host names reach it through the JVM's hosts file; its certificate is in the JVM's trust store.
 */
public class AccountServer {
    private static final String PREFIX = "/oauth/v1/sdk/";
    private static final int OTP_COOLDOWN_SECONDS = 60;

    private final Path settingsFile;
    private final String gameCode;
    private final String secretKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> guestByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> otpByPhone = new ConcurrentHashMap<>();
    private final Map<String, Long> otpSentAt = new ConcurrentHashMap<>();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private int nextUserId = 1000;
    private HttpsServer server;

    static class Account {
        int userId;
        String username;
        String password;
        boolean guest;
        String accessToken;
        String refreshToken;
    }

    public AccountServer(Path settingsFile) throws IOException, JSONException {
        this.settingsFile = settingsFile;
        JSONObject service = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/tpl-service.json")), StandardCharsets.UTF_8));
        gameCode = service.getString("game_code");
        secretKey = service.getString("secret_key");
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a named account, as one registered earlier. */
    public synchronized void addAccount(String username, String password) {
        create(username, password, false);
    }

    /** How many requests reached that endpoint. */
    public int calls(String name) {
        return calls.getOrDefault(name, 0);
    }

    /** Whether an account of that name is held. */
    public boolean hasAccount(String username) {
        return accounts.containsKey(username);
    }

    /** The refresh token is still accepted. */
    public boolean acceptsRefreshToken(String refreshToken) {
        return findBy(refreshToken, false) != null;
    }

    /** The last code sent to that phone, as the player would read it in the SMS. */
    public String otpSentTo(String phone) {
        return otpByPhone.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(raw);
            String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
            calls.merge(name, 1, Integer::sum);
            if (!"POST".equals(exchange.getRequestMethod())
                    || !sign(body).equals(exchange.getRequestHeaders().getFirst("X-Checksum"))) {
                reply = error("INVALID_CHECKSUM", "Chữ ký yêu cầu không hợp lệ");
            } else if (!gameCode.equals(body.optString("game_code"))) {
                reply = error("INVALID_GAME", "Mã game không hợp lệ");
            } else {
                reply = answer(name, body);
            }
        } catch (JSONException e) {
            reply = new JSONObject(Map.of("status", false, "code", "BAD_REQUEST", "message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String name, JSONObject body) throws JSONException, IOException {
        switch (name) {
            case "config":
                return success(settings());
            case "login": {
                Account account = accounts.get(body.optString("username"));
                if (account == null || !account.password.equals(body.optString("password"))) {
                    return error("INVALID_CREDENTIALS", "Tên tài khoản hoặc mật khẩu không đúng");
                }
                return session(account);
            }
            case "token": {
                Account account = findBy(body.optString("access_token"), true);
                return account == null ? error("INVALID_TOKEN", "Phiên đăng nhập không hợp lệ") : session(account);
            }
            case "quickplay": {
                String deviceId = body.optString("device_id");
                if (deviceId.isEmpty()) {
                    return error("INVALID_DEVICE", "Thiếu mã thiết bị");
                }
                Account account = accounts.get(guestByDevice.getOrDefault(deviceId, ""));
                if (account == null) {
                    account = create("guest_" + nextUserId, UUID.randomUUID().toString(), true);
                    guestByDevice.put(deviceId, account.username);
                }
                return session(account);
            }
            case "phone/send-otp": {
                String phone = body.optString("phone");
                long now = System.currentTimeMillis() / 1000;
                long remaining = otpSentAt.getOrDefault(phone, Long.MIN_VALUE / 2) + OTP_COOLDOWN_SECONDS - now;
                if (remaining > 0) {
                    return error("OTP_COOLDOWN", "Vui lòng đợi trước khi gửi lại mã OTP").put("data", new JSONObject().put("remaining", remaining));
                }
                otpByPhone.put(phone, String.format("%06d", random.nextInt(1000000)));
                otpSentAt.put(phone, now);
                return success(new JSONObject().put("remaining", OTP_COOLDOWN_SECONDS));
            }
            case "register": {
                String username = body.optString("username");
                if (username.isEmpty() || body.optString("password").isEmpty()) {
                    return error("INVALID_USERNAME", "Thiếu tên tài khoản hoặc mật khẩu");
                }
                if (accounts.containsKey(username)) {
                    return error("USERNAME_EXISTS", "Tên tài khoản đã tồn tại");
                }
                JSONObject fields = settings().optJSONObject("fields");
                if (fields != null && fields.optBoolean("phone_otp_required")
                        && !body.optString("otp").equals(otpByPhone.get(body.optString("phone")))) {
                    return error("INVALID_OTP", "Mã OTP không đúng");
                }
                return session(create(username, body.optString("password"), false));
            }
            case "link-account": {
                Account guest = accounts.get(body.optString("username_old"));
                String username = body.optString("username");
                if (guest == null || !guest.guest) {
                    return error("NOT_GUEST", "Tài khoản không phải tài khoản khách");
                }
                if (accounts.containsKey(username)) {
                    return error("USERNAME_EXISTS", "Tên tài khoản đã tồn tại");
                }
                accounts.remove(guest.username);
                guestByDevice.values().remove(guest.username);
                guest.username = username;
                guest.password = body.optString("password");
                guest.guest = false;
                accounts.put(username, guest);
                return success(new JSONObject());
            }
            case "delete-account": {
                Account account = findBy(body.optString("access_token"), true);
                if (account == null) {
                    return error("INVALID_TOKEN", "Phiên đăng nhập không hợp lệ");
                }
                accounts.remove(account.username);
                return success(new JSONObject());
            }
            case "refresh-token": {
                Account account = findBy(body.optString("refresh_token"), false);
                if (account == null) {
                    return error("INVALID_REFRESH_TOKEN", "Phiên đăng nhập đã hết hạn");
                }
                account.refreshToken = UUID.randomUUID().toString();
                return session(account);
            }
            case "logout": {
                Account account = findBy(body.optString("refresh_token"), false);
                if (account != null) {
                    account.accessToken = null;
                    account.refreshToken = null;
                }
                return success(new JSONObject());
            }
            default:
                return error("NOT_FOUND", "Không có chức năng " + name);
        }
    }

    private JSONObject settings() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(settingsFile), StandardCharsets.UTF_8));
    }

    private Account create(String username, String password, boolean guest) {
        Account account = new Account();
        account.userId = nextUserId++;
        account.username = username;
        account.password = password;
        account.guest = guest;
        accounts.put(username, account);
        return account;
    }

    private Account findBy(String token, boolean access) {
        for (Account account : accounts.values()) {
            if (!token.isEmpty() && token.equals(access ? account.accessToken : account.refreshToken)) {
                return account;
            }
        }
        return null;
    }

    /** A new access token and SSO code; the refresh token is kept until it is refreshed. */
    private JSONObject session(Account account) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        account.accessToken = UUID.randomUUID().toString();
        if (account.refreshToken == null) {
            account.refreshToken = UUID.randomUUID().toString();
        }
        JSONObject token = new JSONObject()
                .put("access_token", account.accessToken)
                .put("refresh_token", account.refreshToken)
                .put("sso_code", UUID.randomUUID().toString())
                .put("sso_code_expires_at", now + 300)
                .put("expires_at", now + 3600);
        JSONObject tplToken = new JSONObject()
                .put("access_token", "tpl-" + account.accessToken)
                .put("refresh_token", "tpl-" + account.refreshToken);
        return success(new JSONObject()
                .put("user_id", account.userId)
                .put("username", account.username)
                .put("token", token)
                .put("tpl_token", tplToken));
    }

    private String sign(JSONObject body) {
        TreeSet<String> keys = new TreeSet<>();
        Iterator<String> it = body.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        StringBuilder data = new StringBuilder();
        for (String key : keys) {
            data.append(data.length() > 0 ? "&" : "").append(key).append('=').append(body.optString(key, ""));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("status", true).put("code", "SUCCESS").put("message", "").put("data", data);
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("status", false).put("code", code).put("message", message);
    }
}
