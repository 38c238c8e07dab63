// Stand-in for the app's backend, which is not served here: the REST APIs behind
// net.BigChatService (/bigchat/), net.BNAService (/bna/) and net.BTCWalletService (/wallet/),
// plus the HTTP side of the Matrix homeserver stand-in (media downloads, identicons) and the
// sticker images. One in-process HTTP server on this machine's loopback, port 18765 (where the
// settings in strings.xml point), with real state; the BNA accounts and the SSO apps come from
// the data files in stubs/resources/standin/.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.matrix.androidsdk.HomeServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final int PORT = 18765;
    public static final int RED_POCKETS_PER_DAY = 3;
    public static final String ERROR_PHONE_REGISTERED = "Cannot Register Phone Number";

    // The server outlives a class loader: each Robolectric sandbox loads this class anew, and the
    // sandbox that starts it last has the port served by its own instance. JDK classes are shared,
    // so the server and the serving instance are kept in the system properties.
    private static final String SERVER_PROPERTY = "standin.BackendServer.server";
    private static final String SERVING_PROPERTY = "standin.BackendServer.serving";
    private static BackendServer sInstance;

    private final Gson mGson = new Gson();
    private int mAppVersion = 1;
    private final Map<String, Registration> mRegistrations = new HashMap<>();  // uid -> registration
    private final Map<String, Set<String>> mPushTokens = new HashMap<>();      // uid -> push tokens
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();      // BNA id -> account
    private final Map<String, Account> mKeys = new HashMap<>();                // BNA key -> account
    private final Map<String, String> mKeyOwners = new HashMap<>();            // BNA key -> uid
    private final Map<String, String> mUidKeys = new HashMap<>();              // uid -> BNA key
    private final Map<String, SsoApp> mSsoApps = new HashMap<>();              // package -> app
    private final Map<String, String> mSsoTokens = new HashMap<>();            // token -> BNA id
    private final List<RedPocket> mRedPockets = new ArrayList<>();

    public static synchronized BackendServer start() {
        if (sInstance == null) {
            sInstance = new BackendServer();
            sInstance.reset();
        }
        synchronized (System.getProperties()) {
            HttpServer server = (HttpServer) System.getProperties().get(SERVER_PROPERTY);
            if (server == null) {
                server = startServer();
                System.getProperties().put(SERVER_PROPERTY, server);
            } else if (System.getProperties().get(SERVING_PROPERTY) == sInstance) {
                return sInstance;
            } else {
                server.removeContext("/");
            }
            server.createContext("/", sInstance::handle);
            System.getProperties().put(SERVING_PROPERTY, sInstance);
        }
        return sInstance;
    }

    public static synchronized BackendServer get() {
        return sInstance;
    }

    /** Stops listening, so the backend cannot be reached; start() listens again, with fresh state. */
    public static synchronized void stop() {
        synchronized (System.getProperties()) {
            HttpServer server = (HttpServer) System.getProperties().remove(SERVER_PROPERTY);
            System.getProperties().remove(SERVING_PROPERTY);
            if (server != null) {
                server.stop(0);
            }
        }
        sInstance = null;
    }

    /** Threads inherit the daemon flag, so the server is started from a daemon thread. */
    private static HttpServer startServer() {
        final HttpServer[] server = new HttpServer[1];
        final IOException[] error = new IOException[1];
        Thread starter = new Thread(() -> {
            try {
                server[0] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server[0].setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-standin");
                    t.setDaemon(true);
                    return t;
                }));
                server[0].start();
            } catch (IOException e) {
                error[0] = e;
                server[0] = null;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server[0] == null) {
            throw new IllegalStateException("backend stand-in cannot listen on port " + PORT, error[0]);
        }
        return server[0];
    }

    // ---- settings and state, for tests ----

    /** Forgets all registrations, push tokens, bindings, counts and tokens; reloads the data files. */
    public synchronized void reset() {
        mAppVersion = 1;
        mRegistrations.clear();
        mPushTokens.clear();
        mAccounts.clear();
        mKeys.clear();
        mKeyOwners.clear();
        mUidKeys.clear();
        mSsoApps.clear();
        mSsoTokens.clear();
        mRedPockets.clear();
        for (JsonElement e : readData("bna_accounts.json")) {
            Account account = mGson.fromJson(e, Account.class);
            mAccounts.put(account.bnaId, account);
        }
        for (JsonElement e : readData("sso_apps.json")) {
            SsoApp app = mGson.fromJson(e, SsoApp.class);
            mSsoApps.put(app.packageName, app);
        }
    }

    /** The current app version; an installed version below it must update. */
    public synchronized void setAppVersion(int version) {
        mAppVersion = version;
    }

    /** The push tokens registered for a uid, oldest first. */
    public synchronized List<String> pushTokens(String uid) {
        Set<String> tokens = mPushTokens.get(uid);
        return tokens == null ? Collections.<String>emptyList() : new ArrayList<>(tokens);
    }

    /** The API token last issued to a registered uid, or null. */
    public synchronized String tokenOf(String uid) {
        Registration r = mRegistrations.get(uid);
        return r == null ? null : r.token;
    }

    /** Binds a BNA account to a uid as the app's bind call does; returns the BNA key. */
    public synchronized String bindAccount(String uid, String userName, String code) {
        return bind("-", userName, code, uid).get("key").getAsString();
    }

    /** Red pockets sent, oldest first. */
    public synchronized List<RedPocket> sentRedPockets() {
        return new ArrayList<>(mRedPockets);
    }

    /** The BNA id an SSO token was issued for, or null. */
    public synchronized String ssoTokenAccount(String token) {
        return mSsoTokens.get(token);
    }

    // ---- BigChat ----

    synchronized JsonObject version() {
        JsonObject o = new JsonObject();
        o.addProperty("version", mAppVersion);
        return o;
    }

    synchronized JsonObject register(String country, String code, String phone, boolean again) {
        require(country, "country");
        if (phone == null || !phone.matches("\\+[0-9]{4,15}") || code == null || !phone.startsWith("+" + code)) {
            throw new ApiException(400, "Invalid Phone Number");
        }
        String uid = phone.substring(1);
        Registration r = mRegistrations.get(uid);
        if (r != null && !again) {
            throw new ApiException(409, ERROR_PHONE_REGISTERED);
        }
        if (r == null) {
            r = new Registration();
            r.name = "";
            mRegistrations.put(uid, r);
        }
        r.country = country;
        r.token = newToken();
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("token", r.token);
        o.addProperty("country", r.country);
        o.addProperty("name", r.name);
        o.addProperty("phone", phone);
        return o;
    }

    synchronized JsonObject registerPushToken(String uid, String token, String name, String agent) {
        require(token, "token");
        if (uid == null || !mRegistrations.containsKey(uid)) {
            throw new ApiException(404, "Unknown uid");
        }
        mPushTokens.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(token);
        return new JsonObject();
    }

    // ---- BNA ----

    synchronized JsonObject bind(String appKey, String userName, String code, String uid) {
        requireAppKey(appKey);
        require(uid, "uid");
        Account found = null;
        for (Account account : mAccounts.values()) {
            if (account.userName.equals(userName) && account.code.equals(code)) {
                found = account;
            }
        }
        if (found == null) {
            throw new ApiException(403, "Wrong user name or activation code");
        }
        String old = mUidKeys.remove(uid);
        if (old != null) {
            mKeys.remove(old);
            mKeyOwners.remove(old);
        }
        String key = newToken();
        mKeys.put(key, found);
        mKeyOwners.put(key, uid);
        mUidKeys.put(uid, key);
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        return o;
    }

    synchronized JsonObject eGenes(String bnaKey, String uid) {
        Account account = accountOfKey(bnaKey, uid);
        JsonObject o = new JsonObject();
        o.addProperty("total", account.total);
        o.addProperty("phoneAmount", account.phoneAmount(uid));
        return o;
    }

    synchronized JsonObject updateEGenes(String appKey, String bnaKey, String count, String mobile) {
        requireAppKey(appKey);
        Account account = accountOfKey(bnaKey, mobile);
        long n;
        try {
            n = Long.parseLong(count);
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n < 0) {
            throw new ApiException(400, "Invalid count");
        }
        account.total += n;
        account.phoneAmounts.put(mobile, account.phoneAmount(mobile) + n);
        return new JsonObject();
    }

    synchronized JsonObject bnaInfo(String uid) {
        String key = uid == null ? null : mUidKeys.get(uid);
        if (key == null) {
            throw new ApiException(404, "No BNA ID for this user");
        }
        JsonObject o = new JsonObject();
        o.addProperty("uid", mKeys.get(key).bnaId);
        return o;
    }

    synchronized JsonObject ssoApp(String packageName, String appKey, String bnaKey, String uid, String keyHash) {
        JsonObject o = new JsonObject();
        o.addProperty("name", ssoAppFor(packageName, appKey, bnaKey, uid, keyHash).name);
        return o;
    }

    synchronized JsonObject ssoAuth(String packageName, String appKey, String bnaKey, String uid, String keyHash) {
        ssoAppFor(packageName, appKey, bnaKey, uid, keyHash);
        String token = newToken();
        mSsoTokens.put(token, mKeys.get(bnaKey).bnaId);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    private SsoApp ssoAppFor(String packageName, String appKey, String bnaKey, String uid, String keyHash) {
        requireAppKey(appKey);
        accountOfKey(bnaKey, uid);
        SsoApp app = packageName == null ? null : mSsoApps.get(packageName);
        if (app == null || keyHash == null || !app.keyHash.equals(keyHash.trim())) {
            throw new ApiException(404, "Unknown app");
        }
        return app;
    }

    // ---- wallet ----

    synchronized JsonObject redPocketStatus(String bnaId) {
        JsonObject o = new JsonObject();
        o.addProperty("count", account(bnaId).redPocketsLeft());
        return o;
    }

    synchronized JsonObject sendRedPocket(RedPocket pocket) {
        Account from = account(pocket.fromID);
        account(pocket.toID);
        double amount;
        try {
            amount = Double.parseDouble(pocket.amount);
        } catch (RuntimeException e) {
            amount = 0;
        }
        if (!(amount > 0)) {
            throw new ApiException(400, "Invalid amount");
        }
        if (from.redPocketsLeft() <= 0) {
            throw new ApiException(403, "No red pockets left today");
        }
        from.redPocketsUsed++;
        mRedPockets.add(pocket);
        return new JsonObject();
    }

    // ---- helpers ----

    private Account account(String bnaId) {
        Account account = bnaId == null ? null : mAccounts.get(bnaId);
        if (account == null) {
            throw new ApiException(404, "Unknown BNA ID");
        }
        return account;
    }

    private Account accountOfKey(String bnaKey, String uid) {
        if (bnaKey == null || uid == null || !uid.equals(mKeyOwners.get(bnaKey))) {
            throw new ApiException(403, "Invalid BNA key");
        }
        return mKeys.get(bnaKey);
    }

    /** The app key is passed along opaque; only its presence is checked. */
    private static void requireAppKey(String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            throw new ApiException(403, "Invalid app key");
        }
    }

    private static void require(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new ApiException(400, "Missing " + name);
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonArray readData(String name) {
        InputStream in = BackendServer.class.getResourceAsStream("/standin/" + name);
        if (in == null) {
            throw new IllegalStateException("missing data file standin/" + name);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            return readAll(stream);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = parseParams(exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(parseParams(body));
            }
            String route = method + " " + path;
            switch (route) {
                case "GET /bigchat/version":
                    json(exchange, version());
                    return;
                case "POST /bigchat/register":
                case "POST /bigchat/resignup":
                    json(exchange, register(p.get("country"), p.get("code"), p.get("phone"), path.endsWith("resignup")));
                    return;
                case "POST /bigchat/gcm":
                    json(exchange, registerPushToken(p.get("uid"), p.get("token"), p.get("name"), p.get("agent")));
                    return;
                case "POST /bna/bind":
                    json(exchange, bind(p.get("appkey"), p.get("username"), p.get("code"), p.get("uid")));
                    return;
                case "GET /bna/egenes":
                    json(exchange, eGenes(p.get("bnakey"), p.get("uid")));
                    return;
                case "POST /bna/egenes":
                    json(exchange, updateEGenes(p.get("appkey"), p.get("bnakey"), p.get("count"), p.get("mobile")));
                    return;
                case "GET /bna/info":
                    json(exchange, bnaInfo(p.get("uid")));
                    return;
                case "GET /bna/sso/app":
                    json(exchange, ssoApp(p.get("package"), p.get("appkey"), p.get("bnakey"), p.get("uid"), p.get("keyhash")));
                    return;
                case "POST /bna/sso/auth":
                    json(exchange, ssoAuth(p.get("package"), p.get("appkey"), p.get("bnakey"), p.get("uid"), p.get("keyhash")));
                    return;
                case "GET /wallet/redpocket":
                    json(exchange, redPocketStatus(p.get("id")));
                    return;
                case "POST /wallet/redpocket":
                    RedPocket pocket = mGson.fromJson(body, RedPocket.class);
                    json(exchange, sendRedPocket(pocket == null ? new RedPocket() : pocket));
                    return;
                default:
                    break;
            }
            if (method.equals("GET") && path.matches("/bigchat/stickers/\\w+\\.png")) {
                file(exchange, readResource("/standin/stickers/" + path.substring("/bigchat/stickers/".length())), "image/png");
            } else if (method.equals("GET") && path.startsWith("/_matrix/media/r0/identicon/")) {
                file(exchange, readResource("/standin/identicon.png"), "image/png");
            } else if (method.equals("GET") && path.matches("/_matrix/media/r0/download/[^/]+/[^/]+")) {
                HomeServer.Media media = HomeServer.getInstance().getMedia(path.substring(path.lastIndexOf('/') + 1));
                file(exchange, media == null ? null : media.data, media == null ? null : media.mimeType);
            } else {
                throw new ApiException(404, "Not found");
            }
        } catch (ApiException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            send(exchange, e.status, error.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            send(exchange, 500, error.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            exchange.close();
        }
    }

    private static void json(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void file(HttpExchange exchange, byte[] data, String mimeType) throws IOException {
        if (data == null) {
            throw new ApiException(404, "Not found");
        }
        send(exchange, 200, data, mimeType == null ? "application/octet-stream" : mimeType);
    }

    private static void send(HttpExchange exchange, int status, byte[] data, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseParams(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    // ---- types ----

    private static class ApiException extends RuntimeException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Registration {
        String token;
        String country;
        String name;
    }

    /** A BNA account of the data file, with its eGenes counts and today's red pockets. */
    private static class Account {
        String bnaId;
        String userName;
        String code;
        transient long total;
        transient Map<String, Long> phoneAmounts = new HashMap<>();
        transient LocalDate redPocketDay;
        transient int redPocketsUsed;

        long phoneAmount(String uid) {
            Long amount = phoneAmounts.get(uid);
            return amount == null ? 0 : amount;
        }

        int redPocketsLeft() {
            LocalDate today = LocalDate.now();
            if (!today.equals(redPocketDay)) {
                redPocketDay = today;
                redPocketsUsed = 0;
            }
            return RED_POCKETS_PER_DAY - redPocketsUsed;
        }
    }

    private static class SsoApp {
        String packageName;
        String keyHash;
        String name;
    }

    /** A red pocket as the wallet receives it. */
    public static class RedPocket {
        public String fromID;
        public String toID;
        public String amount;
        public String message;
    }
}
