/*
 * STAND-IN, not the real backend: a small HTTP server on 127.0.0.1 that serves the paths
 * NortaViaApiClient calls (under /api/v1/), in the client's envelope {success, code, message, data},
 * with real in-memory state (shops, accounts, tokens, orders). Plans, gateways and support config
 * come from stubs/catalog.json.
 * It stands in for a licence, billing and sign-in service, so: the licence always refuses (status
 * "none", or "pending" while the device has an order awaiting review, never "active"), an order
 * stays unpaid ("pending"), and sign-in is a plain password check.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubBackend {
    private static final String BASE = "/api/v1/";

    private final HttpServer server;
    private final JSONObject catalog;
    private final long accessTtlMs;
    private final Map<String, Account> accountsByPhone = new HashMap<>();
    private final Map<String, Session> sessionsByAccess = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int orderCounter = 0;

    private static final class Account {
        String shopUuid, phone, username, password, shopName, ownerName, city;
    }

    private static final class Session {
        Account account;
        String access, refresh;
        long accessExpiresAt;
    }

    private static final class Order {
        String orderNo, planCode, gatewayId, deviceId, paymentRef = "";
        int amount;
    }

    private static final class Reply extends Exception {
        final int status;
        final String code;

        Reply(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** port 0 takes a free one; accessTtlMs is how long an access token lives. */
    public StubBackend(int port, long accessTtlMs) throws IOException, JSONException {
        this.catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "catalog.json")), StandardCharsets.UTF_8));
        this.accessTtlMs = accessTtlMs;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** The base URL to hand to the app's client. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        int status = 200;
        JSONObject envelope;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
            JSONObject data = route(ex, ex.getRequestMethod() + " " + path, body);
            data.put("server_time_ms", System.currentTimeMillis());
            envelope = envelope(true, "OK", "OK");
            envelope.put("data", data);
        } catch (Reply r) {
            status = r.status;
            envelope = envelope(false, r.code, r.getMessage());
        } catch (JSONException e) {
            status = 400;
            envelope = envelope(false, "BAD_REQUEST", "Malformed request.");
        }
        byte[] out = envelope.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject envelope(boolean success, String code, String message) {
        try {
            return new JSONObject().put("success", success).put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(HttpExchange ex, String call, JSONObject body) throws Reply, JSONException {
        String deviceId = ex.getRequestHeaders().getFirst("X-Device-Id");
        switch (call) {
            case "GET app/config":
                return new JSONObject().put("support", catalog.getJSONObject("support")).put("sync_minutes", catalog.getInt("sync_minutes"));
            case "POST app/setup": {
                Account a = createAccount(body.optString("phone"), body.optString("login_password"), body.optString("shop_name"));
                a.ownerName = body.optString("owner_name");
                a.city = body.optString("city");
                return new JSONObject().put("shop_uuid", a.shopUuid).put("username", a.username);
            }
            case "POST auth/register": {
                Account a = createAccount(body.optString("phone"), body.optString("password"), body.optString("shop_name"));
                a.ownerName = body.optString("name");
                a.city = body.optString("city");
                return new JSONObject().put("shop_uuid", a.shopUuid);
            }
            case "POST auth/login": {
                Account a = accountsByPhone.get(normalizePhone(body.optString("phone")));
                if (a == null || !a.password.equals(body.optString("password"))) {
                    throw new Reply(401, "UNAUTHORIZED", "Invalid phone or password.");
                }
                Session s = newSession(a);
                return new JSONObject().put("access_token", s.access).put("refresh_token", s.refresh)
                    .put("shop_uuid", a.shopUuid).put("user", new JSONObject().put("role", "owner"));
            }
            case "POST auth/refresh": {
                Session old = sessionsByRefresh.remove(body.optString("refresh_token"));
                if (old == null) throw new Reply(401, "TOKEN_EXPIRED", "Refresh token is not valid.");
                sessionsByAccess.remove(old.access);
                Session s = newSession(old.account);
                return new JSONObject().put("access_token", s.access).put("refresh_token", s.refresh);
            }
            case "GET auth/me": {
                Account a = requireSession(ex).account;
                return new JSONObject().put("shop_uuid", a.shopUuid).put("user", new JSONObject()
                    .put("phone", a.phone).put("username", a.username).put("name", a.ownerName).put("role", "owner"));
            }
            case "POST auth/logout": {
                Session s = requireSession(ex);
                sessionsByAccess.remove(s.access);
                sessionsByRefresh.remove(s.refresh);
                return new JSONObject();
            }
            case "GET app/plans":
                return new JSONObject().put("plans", catalog.getJSONArray("plans"));
            case "GET app/gateways":
                return new JSONObject().put("gateways", catalog.getJSONArray("gateways"));
            case "POST app/pay/start": {
                JSONObject plan = find(catalog.getJSONArray("plans"), "code", body.optString("plan_code"));
                JSONObject gateway = find(catalog.getJSONArray("gateways"), "id", body.optString("gateway_id"));
                if (plan == null || gateway == null) throw new Reply(400, "BAD_REQUEST", "Unknown plan or payment gateway.");
                Order o = new Order();
                o.orderNo = String.format("ORD-%05d", ++orderCounter);
                o.planCode = plan.getString("code");
                o.gatewayId = gateway.getString("id");
                o.amount = plan.getInt("price");
                o.deviceId = body.optString("device_id", deviceId);
                orders.put(o.orderNo, o);
                return new JSONObject().put("order_no", o.orderNo).put("amount", o.amount).put("plan_code", o.planCode)
                    .put("gateway_name", gateway.getString("name")).put("status", "pending");
            }
            case "POST app/pay/confirm": {
                Order o = requireOrder(body.optString("order_no"));
                o.paymentRef = body.optString("payment_ref");
                return orderJson(o);
            }
            case "GET app/pay/status":
                return orderJson(requireOrder(query(ex, "order_no")));
            case "GET app/license":
                return licence(deviceId);
            case "GET license/status":
                requireSession(ex);
                return licence(deviceId);
            default:
                throw new Reply(404, "NOT_FOUND", "No such endpoint: " + call);
        }
    }

    private Account createAccount(String phone, String password, String shopName) throws Reply {
        String norm = normalizePhone(phone);
        if (norm.length() < 7 || password.length() < 6 || shopName.isBlank()) {
            throw new Reply(400, "BAD_REQUEST", "Shop name, phone and a 6+ character password are required.");
        }
        if (accountsByPhone.containsKey(norm)) throw new Reply(409, "CONFLICT", "An account with this phone already exists.");
        Account a = new Account();
        a.shopUuid = UUID.randomUUID().toString();
        a.phone = norm;
        a.username = norm;
        a.password = password;
        a.shopName = shopName;
        accountsByPhone.put(norm, a);
        return a;
    }

    private Session newSession(Account a) {
        Session s = new Session();
        s.account = a;
        s.access = UUID.randomUUID().toString();
        s.refresh = UUID.randomUUID().toString();
        s.accessExpiresAt = System.currentTimeMillis() + accessTtlMs;
        sessionsByAccess.put(s.access, s);
        sessionsByRefresh.put(s.refresh, s);
        return s;
    }

    private Session requireSession(HttpExchange ex) throws Reply {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw new Reply(401, "NO_TOKEN", "Sign in first.");
        Session s = sessionsByAccess.get(auth.substring(7));
        if (s == null || System.currentTimeMillis() >= s.accessExpiresAt) {
            throw new Reply(401, "TOKEN_EXPIRED", "Access token expired.");
        }
        return s;
    }

    private Order requireOrder(String orderNo) throws Reply {
        Order o = orders.get(orderNo);
        if (o == null) throw new Reply(404, "NOT_FOUND", "Order not found.");
        return o;
    }

    private static JSONObject orderJson(Order o) throws JSONException {
        return new JSONObject().put("order_no", o.orderNo).put("status", "pending").put("amount", o.amount);
    }

    /** Never active: pending while this device has a submitted order, otherwise none. */
    private JSONObject licence(String deviceId) throws JSONException {
        String status = "none";
        for (Order o : orders.values()) {
            if (o.deviceId.equals(deviceId) && !o.paymentRef.isEmpty()) status = "pending";
        }
        return new JSONObject().put("license", new JSONObject().put("status", status).put("plan_name", "").put("days_left", 0));
    }

    private static JSONObject find(JSONArray arr, String key, String value) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            if (arr.getJSONObject(i).getString(key).equals(value)) return arr.getJSONObject(i);
        }
        return null;
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                String[] kv = part.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String normalizePhone(String raw) {
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.startsWith("92") && digits.length() == 12) return "0" + digits.substring(2);
        if (digits.length() == 10 && digits.startsWith("3")) return "0" + digits;
        return digits;
    }
}
