// Stand-in for the health-data server health-data.example (not served here), as the es.in2.ticsalut
// client uses it: terms page, patient login by CIP and token, logout, and the variables it sends,
// kept per patient.
package backend;

import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Health {

    final Map<String, String> patients = new HashMap<>();
    private final Set<String> logged = new HashSet<>();
    final Map<String, List<JSONObject>> variables = new HashMap<>();

    static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    Reply handle(String method, String path, Map<String, String> query, Headers headers, String body) throws JSONException {
        if (method.equals("GET") && path.matches("termsAndConditions/(es|ca)")) {
            boolean es = path.endsWith("es");
            return new Reply(200, "text/html; charset=utf-8", "<html><body><h3>"
                    + (es ? "Condiciones de uso" : "Condicions d'ús") + "</h3><p>"
                    + (es ? "Sus datos de salud se enviarán a su historia clínica para que los vean sus profesionales."
                          : "Les vostres dades de salut s'enviaran a la vostra història clínica perquè les vegin els vostres professionals.")
                    + "</p></body></html>");
        }
        String token = headers.getFirst("x-token");
        if (token == null || token.isEmpty()) return json(401, "Falta x-token");
        if (method.equals("GET") && path.equals("login")) {
            String cip = query.getOrDefault("cip", "").trim().toUpperCase();
            if (cip.isEmpty() || query.getOrDefault("token", "").isEmpty() || headers.getFirst("idApp") == null) {
                return json(400, "Faltan cip, token o idApp");
            }
            String id = patients.computeIfAbsent(cip, c -> "P" + (patients.size() + 1));
            logged.add(id);
            return new Reply(200, "application/json", new JSONObject().put("idPatient", id).toString());
        }
        if (method.equals("GET") && path.equals("logout")) {
            return logged.remove(String.valueOf(headers.getFirst("idPatient"))) ? json(200, "ok") : json(401, "Paciente sin sesión");
        }
        if (method.equals("POST") && path.equals("data")) {
            JSONObject data = new JSONObject(body);
            if (!logged.contains(data.optString("idPatient"))) return json(401, "Paciente sin sesión");
            JSONArray values = data.getJSONArray("data");
            List<JSONObject> kept = variables.computeIfAbsent(data.getString("idPatient"), p -> new ArrayList<>());
            for (int i = 0; i < values.length(); i++) {
                JSONObject v = values.getJSONObject(i);
                kept.add(new JSONObject().put("datetime", v.getLong("datetime")).put("variable", v.getString("variable"))
                        .put("value", v.getString("value")).put("os", data.optString("os")).put("idApp", data.optString("idApp")));
            }
            return json(200, "ok");
        }
        return json(404, "Ruta desconocida");
    }

    private static Reply json(int status, String message) throws JSONException {
        return new Reply(status, "application/json", new JSONObject().put("message", message).toString());
    }
}
