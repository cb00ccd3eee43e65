// Stand-in for the app's backend servers (not served here): the REST and JSON-RPC hosts api.*.example
// (/rest/0.2/..., /jsonrpc/0.2/) and the health-data host health-data.example (/mobile/...). One HTTPS
// server on port 443 of this machine, at the address that the JVM flag -Djdk.net.hosts.file=stubs/backend/hosts
// gives the host names; -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 (password "backend")
// makes the app trust its self-signed certificate (backend.p12). It keeps users, sessions (session
// cookie) and each user's records in memory; written from what the app's code sends and reads.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {

    static final String DIR = "stubs/backend/";
    static final String COOKIE = "SESION";
    private static final char[] PASS = "backend".toCharArray();

    /** REST entity -> the host (before ".example") that serves it; "sesion" is served by two. */
    private static final Map<String, String> HOSTS = Map.ofEntries(
            Map.entry("usuario", "api.app-backend"), Map.entry("recdatbck", "api.health-records"),
            Map.entry("patologia", "api.health-records"), Map.entry("checkin", "api.health-app"),
            Map.entry("medicamento", "api.medplanner"), Map.entry("dato", "api.controlapp"),
            Map.entry("lookup", "api.clinicapp"), Map.entry("doctor", "api.clinicapp"),
            Map.entry("chat", "api.service"), Map.entry("mensaje", "api.backend"),
            Map.entry("push", "api.push-service"));

    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    final Records records = new Records(this);
    private final Health health = new Health();
    private long lastUserId;
    private static Backend running;

    /** The push receipts received so far, oldest first (the app posts them and never reads them back). */
    public static List<JSONObject> pushes() {
        return running.records.pushes;
    }

    /** The health variables received for the patient of that CIP, oldest first (the client never reads them back). */
    public static List<JSONObject> healthData(String cip) {
        return running.health.variables.getOrDefault(running.health.patients.get(cip), List.of());
    }

    /** A professional's message in that chat, as the professionals' own side (which the app is not) writes it. */
    public static void answer(long chatId, String body) throws JSONException {
        running.records.answer(chatId, body);
    }

    /**
     * Starts the server once per JVM (a second call, from any class loader, reuses it). Run from the
     * project root: the key store is read from stubs/backend/.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperties().containsKey("backend.running")) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "backend.p12")) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        // the JVM's first TLS provider (under Robolectric that is Conscrypt, which breaks the JDK's own)
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("api.service.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Backend backend = running = new Backend();
        server.createContext("/", backend::handle);
        server.start();
        System.getProperties().put("backend.running", "true");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (host.equals("health-data.example") && path.startsWith("/mobile/")) {
                Health.Reply r = health.handle(ex.getRequestMethod(), path.substring(8), query(ex), ex.getRequestHeaders(), body);
                send(ex, r.status, r.type, r.body);
                return;
            }
            if (!host.startsWith("api.") || !host.endsWith(".example")) throw new Fail(404, "Servidor desconocido");
            if (path.startsWith("/jsonrpc/0.2/") && ex.getRequestMethod().equals("POST")) {
                reply = rpc(ex, new JSONArray(body)).toString();
            } else if (path.startsWith("/rest/0.2/")) {
                reply = rest(ex, host.substring(0, host.length() - 8), path.substring(10).split("/"), body);
            } else {
                throw new Fail(404, "Ruta desconocida");
            }
        } catch (Exception e) {
            if (!(e instanceof Fail || e instanceof JSONException)) e.printStackTrace();
            Fail f = e instanceof Fail ? (Fail) e : new Fail(e instanceof JSONException ? 400 : 500, String.valueOf(e.getMessage()));
            status = f.code;
            try {
                reply = f.body().toString();
            } catch (JSONException impossible) {
                reply = "{}";
            }
        }
        send(ex, status, "application/json; charset=utf-8", reply);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    // ---- REST

    private String rest(HttpExchange ex, String host, String[] p, String body) throws JSONException {
        String method = ex.getRequestMethod(), entity = p[0];
        long id = p.length > 1 && p[1].matches("\\d+") ? Long.parseLong(p[1]) : 0;
        if (entity.equals("sesion") && method.equals("POST")
                && (host.equals("api.service") || host.equals("api.app-backend"))) {
            return signIn(ex, new JSONObject(body), host.equals("api.app-backend")).toString();
        }
        if (!host.equals(HOSTS.get(entity))) throw new Fail(404, "Ruta desconocida");
        if (entity.equals("usuario") && method.equals("POST") && p.length == 1) return register(new JSONObject(body)).toString();
        if (entity.equals("push") && method.equals("POST")) return records.push(new JSONObject(body)).toString();
        JSONObject user = user(ex);
        long uid = user.getLong("id");
        switch (method + " " + entity) {
            case "PUT usuario":
            case "DELETE usuario":
                if (p.length != 2 || !p[1].equals("yo")) break;
                if (method.equals("DELETE")) return deleteUser(uid);
                return updateUser(user, new JSONObject(body)).toString();
            case "GET recdatbck":
                return records.bundle(uid).toString();
            case "POST patologia":
            case "POST checkin":
                if (p.length == 1) return records.create(uid, entity, new JSONObject(body)).toString();
                if (entity.equals("patologia")) break;
                // the app undoes a taken dose by posting it again with "realizado" "0"
                records.delete(uid, entity, id);
                return "true";
            case "DELETE patologia":
            case "DELETE checkin":
            case "DELETE medicamento":
            case "DELETE dato":
            case "DELETE doctor":
            case "DELETE chat":
                records.delete(uid, entity, id);
                return "true";
            case "GET medicamento":
                if (p.length > 1 && p[1].equals("buscar")) return Records.searchMedicines(query(ex)).toString();
                break;
            case "GET lookup":
                return Records.professional(query(ex).get("code")).toString();
            case "GET chat":
                if (p.length == 2 && p[1].matches("\\d+")) return records.chats(uid, id).toString();
                break;
            case "GET mensaje":
                return records.messages(uid, p).toString();
        }
        throw new Fail(404, "Ruta desconocida");
    }

    // ---- JSON-RPC: every call of the batch is answered, in order

    private JSONArray rpc(HttpExchange ex, JSONArray calls) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject user = null;
        Fail denied = null;
        try {
            user = user(ex);
        } catch (Fail f) {
            denied = f;
        }
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"));
            try {
                if (denied != null) throw denied;
                answer.put("result", records.call(user, call.getString("method"), call.optJSONObject("params")));
            } catch (Fail f) {
                answer.put("error", f.body().put("code", f.code));
            }
            out.put(answer);
        }
        return out;
    }

    // ---- users and sessions

    private JSONObject register(JSONObject body) throws JSONException {
        JSONObject data = new JSONObject();
        String nickname = body.optString("nickname").trim();
        if (nickname.isEmpty()) data.put("nickname", "El nombre de usuario es obligatorio. ");
        else if (byNickname(nickname) != null) data.put("nickname", "El nombre de usuario ya existe. ");
        if (body.optString("password").isEmpty()) data.put("password", "La contraseña es obligatoria. ");
        if (data.length() > 0) throw new Fail(400, "Revise los datos: ", data);
        JSONObject user = copy(body);
        user.remove("restore");
        user.put("id", ++lastUserId).put("nickname", nickname)
                .put("recovery_key", UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        users.put(lastUserId, user);
        return publicUser(user);
    }

    /** POST sesion: opens a session for this device; only the account host may move the user to a new device. */
    private JSONObject signIn(HttpExchange ex, JSONObject body, boolean accountHost) throws JSONException {
        JSONObject user = byNickname(body.optString("nickname").trim());
        if (user == null && !accountHost) throw new Fail(410, "El usuario ya no existe.");
        if (user == null || !user.optString("password").equals(body.optString("password"))) {
            throw new Fail(401, "Usuario o contraseña incorrectos.");
        }
        String device = body.optString("device_id");
        if (!device.equals(user.optString("device_id"))) {
            if (!accountHost || !body.optBoolean("restore")) {
                throw new Fail(409, "Su usuario está activo en otro dispositivo.");
            }
            user.put("device_id", device);
        }
        user.put("device_token", body.optString("device_token", user.optString("device_token")));
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user.getLong("id"), device));
        // one cookie for every api.*.example host
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Domain=.example; Path=/");
        return publicUser(user);
    }

    private JSONObject updateUser(JSONObject user, JSONObject body) throws JSONException {
        String nickname = body.optString("nickname", user.optString("nickname")).trim();
        JSONObject other = byNickname(nickname);
        if (nickname.isEmpty() || (other != null && other != user)) {
            throw new Fail(400, "Revise los datos: ", new JSONObject().put("nickname",
                    nickname.isEmpty() ? "El nombre de usuario es obligatorio. " : "El nombre de usuario ya existe. "));
        }
        for (java.util.Iterator<String> k = body.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("id") && !key.equals("recovery_key") && !key.equals("device_id")
                    && !(key.equals("password") && body.optString(key).isEmpty())) {
                user.put(key, body.get(key));
            }
        }
        user.put("nickname", nickname);
        return publicUser(user);
    }

    private String deleteUser(long uid) {
        users.remove(uid);
        sessions.values().removeIf(s -> s.user == uid);
        records.deleteAll(uid);
        return "true";
    }

    /** The session of the request's cookie: 401 none, 410 its user is gone, 409 the user moved to another device. */
    JSONObject user(HttpExchange ex) {
        Session session = null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) for (String header : cookies) for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv[0].equals(COOKIE) && kv.length == 2 && sessions.containsKey(kv[1])) session = sessions.get(kv[1]);
        }
        if (session == null) throw new Fail(401, "Sesión no válida.");
        JSONObject user = users.get(session.user);
        if (user == null) throw new Fail(410, "El usuario ya no existe.");
        if (!session.device.equals(user.optString("device_id"))) {
            throw new Fail(409, "Su usuario está activo en otro dispositivo.");
        }
        return user;
    }

    private JSONObject byNickname(String nickname) {
        for (JSONObject u : users.values()) if (u.optString("nickname").equalsIgnoreCase(nickname)) return u;
        return null;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject out = copy(user);
        out.remove("password");
        out.remove("device_id");
        return out;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static final class Session {
        final long user;
        final String device;

        Session(long user, String device) {
            this.user = user;
            this.device = device;
        }
    }

    /** An error answer: REST sends it with its status, JSON-RPC inside the reply as {code, message, data}. */
    static final class Fail extends RuntimeException {
        final int code;
        final Object data;

        Fail(int code, String message) {
            this(code, message, null);
        }

        Fail(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }

        JSONObject body() throws JSONException {
            return new JSONObject().put("message", getMessage()).put("data", data == null ? JSONObject.NULL : data);
        }
    }
}
