// Stand-in for the app's backend servers (not served here): each user's records (medications,
// pathologies, controls, doctors, check-ins, dose times, their links, chats and messages), the
// JSON-RPC methods and REST reads over them, the restore bundle, and the medicine catalogue and
// professional directory that the searches read.
package backend;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend.Fail;

final class Records {

    /** The first nine make up the restore bundle, under these names. */
    private static final String[] TABLES = {"medicamento", "patologia", "dato", "doctor", "checkin", "toma",
            "medicamento_patologia", "autorizado_medicamento", "autorizado_dato", "chat", "mensaje"};

    private static final String MEDICINES = "["
            + "{codigo:'600001',nombre:'Paracetamol 1 g comprimidos',presentacion:'40 comprimidos',grupo_descripcion:'Analgésicos y antipiréticos',codigo_interno_descripcion:'N02BE01',generico:1},"
            + "{codigo:'600002',nombre:'Ibuprofeno 600 mg comprimidos recubiertos',presentacion:'40 comprimidos',grupo_descripcion:'Antiinflamatorios no esteroideos',codigo_interno_descripcion:'M01AE01',generico:1},"
            + "{codigo:'600003',nombre:'Omeprazol 20 mg cápsulas duras',presentacion:'28 cápsulas',grupo_descripcion:'Inhibidores de la bomba de protones',codigo_interno_descripcion:'A02BC01',generico:1},"
            + "{codigo:'600004',nombre:'Enalapril 10 mg comprimidos',presentacion:'28 comprimidos',grupo_descripcion:'Inhibidores de la ECA',codigo_interno_descripcion:'C09AA02',generico:1},"
            + "{codigo:'600005',nombre:'Metformina 850 mg comprimidos',presentacion:'50 comprimidos',grupo_descripcion:'Biguanidas',codigo_interno_descripcion:'A10BA02',generico:0},"
            + "{codigo:'600006',nombre:'Simvastatina 20 mg comprimidos',presentacion:'28 comprimidos',grupo_descripcion:'Inhibidores de la HMG CoA reductasa',codigo_interno_descripcion:'C10AA01',generico:0}]";

    private static final String PROFESSIONALS = "["
            + "{codigo_doctor:'DOC001',medico_id:501,profesion_id:2,nombre:'Ana Ejemplo',telefono:'900000001',direccion:'Calle Ficticia 10, Ciudad',es_centro:0},"
            + "{codigo_doctor:'DOC002',medico_id:502,profesion_id:1,nombre:'Luis Muestra',telefono:'900000002',direccion:'Calle Ficticia 12, Ciudad',es_centro:0},"
            + "{codigo_doctor:'ENF001',medico_id:503,profesion_id:4,nombre:'Marta Prueba',telefono:'900000003',direccion:'Calle Ficticia 10, Ciudad',es_centro:0},"
            + "{codigo_doctor:'CEN001',medico_id:601,profesion_id:8,nombre:'Centro de Salud Ejemplo',telefono:'900000100',direccion:'Avenida Ficticia 1, Ciudad',es_centro:1}]";

    /** Right answers of the adherence test (questions 0-3; 1 = yes, 2 = no). */
    private static final int[] ADHERENT = {2, 1, 2, 2};

    private final Map<String, Map<Long, JSONObject>> tables = new LinkedHashMap<>();
    final List<JSONObject> pushes = new ArrayList<>();
    private final Backend backend;
    private long lastId;

    Records(Backend backend) {
        this.backend = backend;
        for (String t : TABLES) tables.put(t, new LinkedHashMap<>());
    }

    // ---- rows

    JSONObject create(long uid, String table, JSONObject params) throws JSONException {
        JSONObject row = Backend.copy(params);
        row.put("usuario_id", uid);
        fill(uid, table, row, true);
        row.put("id", ++lastId);
        tables.get(table).put(lastId, row);
        return view(table, row);
    }

    JSONObject update(long uid, String table, long id, JSONObject params) throws JSONException {
        JSONObject row = Backend.copy(find(uid, table, id));
        for (java.util.Iterator<String> k = params.keys(); k.hasNext(); ) {
            String key = k.next();
            row.put(key, params.get(key));
        }
        row.put("id", id).put("usuario_id", uid);
        fill(uid, table, row, false);
        tables.get(table).put(id, row);
        return view(table, row);
    }

    /** Removes a row and the rows that point at it (check-ins, dose times, links, messages). */
    void delete(long uid, String table, long id) throws JSONException {
        find(uid, table, id);
        tables.get(table).remove(id);
        for (Map<Long, JSONObject> rows : tables.values()) {
            rows.values().removeIf(r -> r.optLong("usuario_id") == uid && r.optLong(table + "_id") == id);
        }
    }

    /** Adds a message from the chat's professional to its user, not yet delivered. */
    void answer(long chatId, String body) throws JSONException {
        JSONObject chat = tables.get("chat").get(chatId);
        if (chat == null) throw new Fail(404, "No existe chat " + chatId + ".");
        JSONObject row = new JSONObject().put("chat_id", chatId).put("body", body).put("usuario_id", chat.getLong("usuario_id"))
                .put("sender_id", chat.optLong("peer_id")).put("origin", 1).put("timestamp", Backend.now()).put("delivered", 0)
                .put("creator", professional(chat.optLong("peer_id")).optString("nombre")).put("id", ++lastId);
        tables.get("mensaje").put(lastId, row);
    }

    void deleteAll(long uid) {
        for (Map<Long, JSONObject> rows : tables.values()) rows.values().removeIf(r -> r.optLong("usuario_id") == uid);
    }

    private JSONObject find(long uid, String table, long id) {
        JSONObject row = tables.get(table).get(id);
        if (row == null || row.optLong("usuario_id") != uid) throw new Fail(404, "No existe " + table + " " + id + ".");
        return row;
    }

    private List<JSONObject> rows(long uid, String table) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : tables.get(table).values()) if (r.optLong("usuario_id") == uid) out.add(r);
        return out;
    }

    /** Checks a row (400 with the wrong fields) and sets what the server decides. */
    private void fill(long uid, String table, JSONObject row, boolean created) throws JSONException {
        JSONObject bad = new JSONObject();
        if (table.matches("medicamento|patologia|doctor") && row.optString("nombre").trim().isEmpty()) {
            bad.put("nombre", "El nombre es obligatorio. ");
        }
        if (table.equals("dato") && (row.optInt("tipo_dato_id", -1) < 0 || row.optInt("tipo_dato_id") > 11)) {
            bad.put("tipo_dato_id", "Tipo de dato desconocido. ");
        }
        if (table.matches("checkin|toma") && row.optLong("medicamento_id") == 0 && row.optLong("dato_id") == 0) {
            bad.put("medicamento_id", "Falta el medicamento o el dato. ");
        }
        if (table.equals("toma")) {
            String[] hm = row.optString("hora").split(":");
            if (hm.length < 2 || !hm[0].matches("\\d{1,2}") || !hm[1].matches("\\d{1,2}")) bad.put("hora", "Hora no válida. ");
            else row.put("hora", String.format("%02d:%02d:00", Integer.parseInt(hm[0]), Integer.parseInt(hm[1])));
        }
        if (table.equals("mensaje") && row.optString("body").trim().isEmpty()) bad.put("body", "El mensaje está vacío. ");
        if (table.equals("chat") && professional(row.optLong("peer_id")) == null) bad.put("peer_id", "Profesional desconocido. ");
        for (java.util.Iterator<String> k = row.keys(); k.hasNext(); ) {
            String key = k.next();
            String target = key.endsWith("_id") ? key.substring(0, key.length() - 3) : "";
            if (tables.containsKey(target) && row.optLong(key) != 0) {
                JSONObject ref = tables.get(target).get(row.optLong(key));
                if (ref == null || ref.optLong("usuario_id") != uid) bad.put(key, "No existe " + target + " " + row.optLong(key) + ". ");
            }
        }
        if (bad.length() > 0) throw new Fail(400, "Revise los datos: ", bad);

        String nickname = backend.users.get(uid).optString("nickname");
        if (table.equals("doctor")) {
            JSONObject p = byCode(row.optString("codigo_doctor"));
            row.put("medico_id", p != null ? p.getLong("medico_id") : 0);
        } else if (table.equals("checkin") && row.optLong("dato_id") != 0
                && tables.get("dato").get(row.optLong("dato_id")).optInt("tipo_dato_id") == 11) {
            // adherence test: the answers come as [[question, option], ...] in "comentario"
            JSONArray answers = new JSONArray(row.optString("comentario", "[]"));
            int right = 0;
            for (int i = 0; i < answers.length(); i++) {
                int q = answers.getJSONArray(i).getInt(0);
                if (q >= 0 && q < ADHERENT.length && answers.getJSONArray(i).getInt(1) == ADHERENT[q]) right++;
            }
            row.put("valor_numerico", right == ADHERENT.length ? "1" : "0").put("valor_texto", "");
        } else if (table.equals("chat") && created) {
            row.put("user_id", uid).put("created_at", Backend.now()).put("created_by", nickname).put("created_by_id", uid);
        } else if (table.equals("mensaje") && created) {
            row.put("sender_id", uid).put("origin", 0).put("timestamp", Backend.now()).put("delivered", 0).put("creator", nickname);
        }
    }

    /** A row as answered; a chat also carries its message counts and the names of both sides. */
    private JSONObject view(String table, JSONObject row) throws JSONException {
        JSONObject out = Backend.copy(row);
        if (table.equals("chat")) {
            int total = 0, undelivered = 0;
            for (JSONObject m : tables.get("mensaje").values()) {
                if (m.optLong("chat_id") != row.getLong("id")) continue;
                total++;
                if (m.optInt("origin") != 0 && m.optInt("delivered") == 0) undelivered++;
            }
            long uid = row.getLong("usuario_id");
            JSONObject peer = professional(row.optLong("peer_id"));
            out.put("total_messages", total).put("undelivered_messages", undelivered)
                    .put("user", new JSONObject().put(Long.toString(uid), new JSONObject().put("name", backend.users.get(uid).optString("nickname"))))
                    .put("peer", new JSONObject().put(Long.toString(row.optLong("peer_id")), new JSONObject().put("name", peer == null ? "" : peer.optString("nombre"))));
        }
        return out;
    }

    // ---- JSON-RPC: crear.E, modificar.E/{id}, crear.E/{id}/F (link or dose time), borrar.E/{id}/F

    Object call(JSONObject user, String method, JSONObject params) throws JSONException {
        long uid = user.getLong("id");
        String[] m = method.split("[./]");
        if (params == null) params = new JSONObject();
        if (m.length >= 2 && tables.containsKey(m[1])) {
            if (m.length == 2 && m[0].equals("crear")) return create(uid, m[1], params);
            long id = m.length > 2 && m[2].matches("\\d+") ? Long.parseLong(m[2]) : -1;
            if (m.length == 3 && m[0].equals("modificar")) return update(uid, m[1], id, params);
            String link = m.length != 4 ? "" : m[3].equals("toma") ? "toma"
                    : m[1].equals("doctor") ? "autorizado_" + m[3] : m[3].equals("doctor") ? "autorizado_" + m[1] : m[1] + "_" + m[3];
            if (tables.containsKey(link) && m[0].equals("crear")) {
                return create(uid, link, Backend.copy(params).put(m[1] + "_id", find(uid, m[1], id).getLong("id")));
            }
            if (tables.containsKey(link) && m[0].equals("borrar")) {
                find(uid, m[1], id);
                tables.get(link).values().removeIf(r -> r.optLong("usuario_id") == uid && r.optLong(m[1] + "_id") == id);
                return new JSONObject();
            }
        }
        throw new Fail(404, "Método desconocido: " + method);
    }

    // ---- REST reads

    JSONObject bundle(long uid) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < 9; i++) out.put(TABLES[i], new JSONArray(rows(uid, TABLES[i])));
        return out;
    }

    JSONArray chats(long uid, long peerId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : rows(uid, "chat")) if (c.optLong("peer_id") == peerId) out.put(view("chat", c));
        return out;
    }

    /** mensaje/all[/chat] lists (and delivers what was sent to the user); mensaje/check[/chat] lists the undelivered. */
    JSONArray messages(long uid, String[] p) throws JSONException {
        boolean all = p.length > 1 && p[1].equals("all");
        if (p.length < 2 || !(all || p[1].equals("check"))) throw new Fail(404, "Ruta desconocida");
        long chat = p.length > 2 ? find(uid, "chat", Long.parseLong(p[2])).getLong("id") : 0;
        JSONArray out = new JSONArray();
        for (JSONObject msg : rows(uid, "mensaje")) {
            boolean toUser = msg.optInt("origin") != 0;
            if ((chat != 0 && msg.optLong("chat_id") != chat) || (!all && !(toUser && msg.optInt("delivered") == 0))) continue;
            out.put(Backend.copy(msg));
            if (all && toUser) msg.put("delivered", 1);
        }
        return out;
    }

    static JSONArray searchMedicines(Map<String, String> q) throws JSONException {
        JSONArray catalogue = new JSONArray(MEDICINES), out = new JSONArray();
        String name = plain(q.getOrDefault("nombre", "")), code = q.getOrDefault("codigo", "").trim();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject med = catalogue.getJSONObject(i);
            String c = med.getString("codigo");
            // a scanned EAN-13 holds the national code in digits 7-12
            boolean hit = q.containsKey("codigo") ? code.equals(c) || (code.length() == 13 && code.substring(6, 12).equals(c))
                    : !name.isEmpty() && plain(med.getString("nombre")).contains(name);
            if (hit) out.put(med);
        }
        return out;
    }

    static JSONObject professional(String code) throws JSONException {
        JSONObject p = byCode(code == null ? "" : code);
        if (p == null) throw new Fail(404, "No hay ningún profesional con el código " + code + ".");
        return p;
    }

    private static JSONObject byCode(String code) throws JSONException {
        JSONArray all = new JSONArray(PROFESSIONALS);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("codigo_doctor").equalsIgnoreCase(code.trim())) return all.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject professional(long medicoId) throws JSONException {
        JSONArray all = new JSONArray(PROFESSIONALS);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getLong("medico_id") == medicoId) return all.getJSONObject(i);
        return null;
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    // ---- push receipts (POST push, no session)

    JSONObject push(JSONObject receipt) throws JSONException {
        if (!receipt.has("action") || !receipt.has("found")) throw new Fail(400, "Faltan action o found.");
        pushes.add(receipt);
        return new JSONObject();
    }
}
