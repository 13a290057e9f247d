/*
 * Stand-in for the servers the SDK and the analytics agent talk to, which can't be had here: the
 * platform config centre, the passport (a plain sign-in: accounts and sessions in memory), payment
 * verification, the BI and RUM log collectors and the analytics collector. One HTTP server on
 * localhost, on the port that platform.json beside it names, as the app's ddCommon.json does. The
 * game it serves, its configs and its product prices come from platform.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    private static final String DATA_FILE = "stubs/standin/platform.json";
    private static PlatformServer running;

    private final JSONObject data;
    private final String base;
    private final String gameId;
    private final String gameKey;
    private final HttpServer server;
    private final Map<String, List<List<String>>> kept = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private static class Account {
        String fpid, guid, email, password;
        long createdTs;
        List<String> platformIds = new ArrayList<>();
    }

    private static class Session {
        String fpid;
        long expireOn;
    }

    /**
     * Starts the server once for this process; later calls return the running one.
     */
    public static synchronized PlatformServer start() throws IOException, JSONException {
        if (running == null) {
            running = new PlatformServer();
        }
        return running;
    }

    /**
     * Stops the server, as when it goes down; start() brings up a new one.
     */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private PlatformServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        int port = data.getInt("port");
        base = "http://localhost:" + port;
        gameId = data.getString("game_id");
        gameKey = data.getString("game_key");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/client_config/", this::config);
        server.createContext("/passport", this::passport);
        server.createContext("/payment", this::payment);
        server.createContext("/bi", this::logCollector);
        server.createContext("/rum", this::logCollector);
        server.createContext("/analytics", this::analytics);
        server.start();
    }

    /**
     * The lines a collector ("bi", "rum" or "analytics") has kept, oldest first; or, named by a
     * full tag such as "hotpot.global.prod.core", the lines sent under it; "payment" and
     * "payment_refused" give the signed data of each purchase verified or refused.
     */
    public synchronized List<String> lines(String collector) {
        List<String> lines = new ArrayList<>();
        for (List<String> batch : kept.getOrDefault(collector, new ArrayList<>())) {
            lines.addAll(batch);
        }
        return lines;
    }

    /**
     * The number of lines in each request a collector took, in the order they came.
     */
    public synchronized List<Integer> batches(String collector) {
        List<Integer> sizes = new ArrayList<>();
        for (List<String> batch : kept.getOrDefault(collector, new ArrayList<>())) {
            sizes.add(batch.size());
        }
        return sizes;
    }

    public synchronized void clear() {
        kept.clear();
    }

    /**
     * The config of an environment, with the server's own address in its URLs.
     */
    public JSONObject gameConfig(String environment) throws JSONException {
        return new JSONObject(data.getJSONObject("configs").getJSONObject(environment).toString().replace("${base}", base));
    }

    // ---------------------------------------------------------------- config centre

    private synchronized void config(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = form(exchange);
            StringBuilder signed = new StringBuilder();
            for (String value : new TreeMap<>(form).values()) {
                signed.append(value).append('#');
            }
            String expected = "FP " + gameId + ":" + md5(signed + gameKey);
            if (!gameId.equals(form.get("game_id")) || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 403, new JSONObject().put("status", 0).put("error", "wrong signature"));
                return;
            }
            JSONObject config = gameConfig(form.get("environment"));
            String version = form.get("version");
            Object configSet = "3.0".equals(version) || "4.0".equals(version) ? encrypt(config.toString(), gameKey) : config;
            answer(exchange, 200, new JSONObject().put("status", 1).put("ts", System.currentTimeMillis()).put("config_set", configSet));
        } catch (Exception e) {
            answer(exchange, 400, e.toString());
        }
    }

    // ---------------------------------------------------------------- passport

    private synchronized void passport(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = form(exchange);
            if (!gameId.equals(form.get("game_id")) || !passportSignature(form).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 200, error(1101, "Signature incorrect"));
                return;
            }
            String method = String.valueOf(form.get("method"));
            JSONObject answer;
            switch (method) {
                case "express_signin": answer = expressSignin(form); break;
                case "signup": answer = signup(form); break;
                case "signin": answer = signin(form); break;
                case "unbind": answer = unbind(form); break;
                case "check_session": answer = checkSession(form); break;
                case "get_account_info": answer = accountInfo(form); break;
                case "change_password": answer = changePassword(form); break;
                case "reset_password": answer = resetPassword(form); break;
                case "retrieve_signin_methods":
                    answer = ok(new JSONObject().put("signin_methods", data.getJSONArray("signin_methods")));
                    break;
                default: answer = error(9999, "Unknown method " + method);
            }
            answer(exchange, 200, answer);
        } catch (Exception e) {
            answer(exchange, 400, e.toString());
        }
    }

    /**
     * RequestHelper signs every parameter (makeSignatureV3), or only the device, the method and
     * the fpid (makeSignature) when it sends "did".
     */
    private String passportSignature(Map<String, String> form) throws Exception {
        if (form.containsKey("did")) {
            return "FP " + gameId + ":" + md5(form.get("did") + ":" + form.get("method") + ":" + form.get("fpid"));
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> pair : new TreeMap<>(form).entrySet()) {
            query.append(query.length() > 0 ? "&" : "").append(pair.getKey()).append('=').append(pair.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hex = hex(mac.doFinal(query.toString().getBytes(StandardCharsets.UTF_8)));
        return "FP " + gameId + ":" + Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject expressSignin(Map<String, String> form) throws JSONException {
        String guid = form.get("guid");
        if (guid == null || guid.isEmpty()) {
            return error(1106, "Invalid GUID");
        }
        for (Account account : accounts.values()) {
            if (guid.equals(account.guid)) {
                return signedIn(account, false);
            }
        }
        Account account = newAccount();
        account.guid = guid;
        return signedIn(account, true);
    }

    /**
     * Without an fpid a new email account; with one, the email is bound to that account.
     */
    private JSONObject signup(Map<String, String> form) throws JSONException {
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(1104, "Invalid email");
        }
        if (password == null || password.length() < 6 || password.length() > 20) {
            return error(1112, "Password length error");
        }
        if (findByEmail(email) != null) {
            return error(1107, "Email has already been used");
        }
        Account account;
        boolean isNew = form.get("fpid") == null;
        if (isNew) {
            account = newAccount();
        } else {
            account = accounts.get(form.get("fpid"));
            if (account == null) {
                return error(1118, "Account not found");
            }
            if (account.email != null) {
                return error(1109, "This account has already been bound");
            }
        }
        account.email = email;
        account.password = password;
        return signedIn(account, isNew);
    }

    private JSONObject signin(Map<String, String> form) throws JSONException {
        Account account = findByEmail(form.get("email"));
        if (account == null) {
            return error(1110, "Unable to find email");
        }
        if (!account.password.equals(form.get("password"))) {
            return error(1105, "Incorrect password");
        }
        return signedIn(account, false);
    }

    private JSONObject unbind(Map<String, String> form) throws JSONException {
        Session session = sessions.get(form.get("session_key"));
        if (session == null) {
            return error(1128, "Session not found");
        }
        Account account = accounts.get(session.fpid);
        if (form.containsKey("email")) {
            if (account.email == null || !account.email.equals(form.get("email"))) {
                return error(1110, "Unable to find email");
            }
            account.email = null;
            account.password = null;
        } else if (!account.platformIds.remove(form.get("platform_id"))) {
            return error(1135, "Platform information is not found");
        }
        sessions.remove(form.get("session_key"));
        return signedIn(account, false);
    }

    private JSONObject checkSession(Map<String, String> form) throws JSONException {
        Session session = sessions.get(form.get("session_key"));
        if (session == null) {
            return error(1128, "Session not found");
        }
        long now = System.currentTimeMillis() / 1000L;
        if (session.expireOn <= now) {
            return error(1129, "Session expired");
        }
        return ok(new JSONObject().put("fpid", session.fpid).put("expire_in", session.expireOn - now));
    }

    private JSONObject accountInfo(Map<String, String> form) throws JSONException {
        Account account = accounts.get(form.get("fpid"));
        if (account == null) {
            return error(1118, "Account not found");
        }
        return ok(new JSONObject().put("fpid", account.fpid).put("email", account.email)
                .put("platform_ids", new JSONArray(account.platformIds)));
    }

    private JSONObject changePassword(Map<String, String> form) throws JSONException {
        Account account = accounts.get(form.get("fpid"));
        if (account == null || account.password == null) {
            return error(1118, "Account not found");
        }
        String newPassword = form.get("new_password");
        if (!account.password.equals(form.get("old_password"))) {
            return error(1105, "Incorrect password");
        }
        if (account.password.equals(newPassword)) {
            return error(1116, "New password is similar to old one");
        }
        if (newPassword == null || newPassword.length() < 6 || newPassword.length() > 20) {
            return error(1112, "Password length error");
        }
        account.password = newPassword;
        return ok(new JSONObject().put("fpid", account.fpid));
    }

    /**
     * The mail with the reset link is not sent; the answer is what the SDK reads.
     */
    private JSONObject resetPassword(Map<String, String> form) throws JSONException {
        Account account = findByEmail(form.get("email"));
        if (account == null) {
            return error(1110, "Unable to find email");
        }
        return ok(new JSONObject().put("fpid", account.fpid));
    }

    private Account newAccount() {
        Account account = new Account();
        account.fpid = String.valueOf(100000 + accounts.size() + 1);
        account.createdTs = System.currentTimeMillis() / 1000L;
        accounts.put(account.fpid, account);
        return account;
    }

    private Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject signedIn(Account account, boolean isNew) throws JSONException {
        Session session = new Session();
        session.fpid = account.fpid;
        long expireIn = data.getLong("session_expire_in");
        session.expireOn = System.currentTimeMillis() / 1000L + expireIn;
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionKey, session);
        return ok(new JSONObject().put("fpid", account.fpid).put("session_key", sessionKey)
                .put("session_expire_in", expireIn).put("is_new", isNew)
                .put("created_ts", String.valueOf(account.createdTs))
                .put("email", account.email == null ? JSONObject.NULL : account.email)
                .put("platform_ids", new JSONArray(account.platformIds)));
    }

    private static JSONObject ok(JSONObject answer) throws JSONException {
        return new JSONObject().put("status", 1).put("data", answer);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", 0).put("error_code", code).put("error_msg", message);
    }

    // ---------------------------------------------------------------- payment verification

    /**
     * Takes a purchase whose signed data names the product asked for, from a user, for the
     * game's payment app, and answers what the SDK logs for it.
     */
    private synchronized void payment(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = form(exchange);
            JSONObject googleiab = gameConfig("production").getJSONObject("payment").getJSONObject("googleiab");
            JSONObject signedData = new JSONObject(String.valueOf(form.get("signed_data")));
            String sku = form.get("product_id");
            JSONObject product = data.getJSONObject("products").optJSONObject(String.valueOf(sku));
            if (!googleiab.getString("payment_app_id").equals(form.get("appid")) || isEmpty(form.get("uid"))
                    || isEmpty(form.get("signature")) || product == null || !sku.equals(signedData.optString("productId"))) {
                kept.computeIfAbsent("payment_refused", k -> new ArrayList<>()).add(Arrays.asList(form.get("signed_data")));
                answer(exchange, 200, new JSONObject().put("status", 0).put("error", "purchase refused"));
                return;
            }
            JSONObject answer = new JSONObject().put("orderId", signedData.optString("orderId"))
                    .put("real_amount", product.getString("amount")).put("real_currency", product.getString("currency"))
                    .put("virtual_currency", product.getString("virtual_currency")).put("payment_type", "googleiap")
                    .put("through_cargo", form.get("through_cargo"));
            kept.computeIfAbsent("payment", k -> new ArrayList<>()).add(Arrays.asList(form.get("signed_data")));
            answer(exchange, 200, new JSONObject().put("status", 1).put("data", answer));
        } catch (Exception e) {
            answer(exchange, 400, e.toString());
        }
    }

    // ---------------------------------------------------------------- collectors

    /**
     * BI and RUM: the tag must be the game's, signed with its key, and num must count the lines.
     */
    private synchronized void logCollector(HttpExchange exchange) throws IOException {
        try {
            String collector = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String body = read(exchange);
            String[] lines = body.split("\n");
            String tag = String.valueOf(query.get("tag"));
            JSONObject module = gameConfig(tag.contains(".test") ? "sandbox" : "production").getJSONObject(collector);
            String appTag = module.getString(collector + "_app_tag");
            String key = module.getString(collector + "_app_key");
            boolean knownTag = "rum".equals(collector) ? tag.equals(appTag) : tag.equals(appTag + ".core") || tag.equals(appTag + ".custom");
            String signature = md5(tag + ":" + query.get("timestamp") + ":" + key);
            if (!knownTag || !signature.equals(query.get("signature"))) {
                answer(exchange, 403, "wrong signature");
                return;
            }
            if (!String.valueOf(lines.length).equals(query.get("num"))) {
                answer(exchange, 400, "num does not match the lines");
                return;
            }
            kept.computeIfAbsent(collector, k -> new ArrayList<>()).add(Arrays.asList(lines));
            kept.computeIfAbsent(tag, k -> new ArrayList<>()).add(Arrays.asList(lines));
            answer(exchange, 200, "ok");
        } catch (Exception e) {
            answer(exchange, 400, e.toString());
        }
    }

    /**
     * The analytics agent posts a JSON array of records; each is kept as one line.
     */
    private synchronized void analytics(HttpExchange exchange) throws IOException {
        try {
            if (!"/analytics".equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 404, "no such collector");
                return;
            }
            JSONArray records = new JSONArray(read(exchange));
            List<String> batch = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                batch.add(records.getJSONObject(i).toString());
            }
            kept.computeIfAbsent("analytics", k -> new ArrayList<>()).add(batch);
            answer(exchange, 200, new JSONObject().put("taken", records.length()));
        } catch (Exception e) {
            answer(exchange, 400, e.toString());
        }
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(read(exchange));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void answer(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    /**
     * AES under the MD5 of the key, as hex: the form DeviceUtils.decryptAES reads.
     */
    public static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
