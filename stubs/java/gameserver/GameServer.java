// Stand-in for the game's server (a server: not rebuilt): the two IM endpoints that AppActivity.loginById
// posts to, on a loopback port. Start it with
//   mvn -q compile exec:java -Dexec.mainClass=gameserver.GameServer -Dexec.args=PORT
// and point the app at it with AppActivity.setHostUrl(chatUrl, "http://127.0.0.1:PORT").
package gameserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Runs two JSON-over-POST endpoints on the loopback address. Registration maps a user name to a
 * numeric id and a random hex key. Login checks a code built from that id, key and a timestamp,
 * then returns the stored user. Login can only succeed for an id that register has already stored
 * a key for. The two handlers share the three maps and are synchronized, so their map updates
 * never interleave. answer unwraps each request's Data object, passes it to a handler and wraps
 * the result back under Data, or replies 403 with an Error field when the handler returns null or
 * throws.
 */
public class GameServer {
    private final Map<String, JSONObject> usersById = new HashMap<>();
    private final Map<String, String> idsByName = new HashMap<>();
    private final Map<String, String> keysById = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        // Binding to the loopback address makes the server reachable only from the same machine; a
        // backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/lottery/PostRegistIMUserId", exchange -> game.answer(exchange, game::register));
        server.createContext("/api/lottery/PostIMLoginCode", exchange -> game.answer(exchange, game::login));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the port; 0 lets the system pick one, which the printed line then reports.
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("game server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** {"Data":{"user_name":..,"vip":..}} -> {"user_id":..,"key":..}; the same name keeps its id and key. */
    private synchronized JSONObject register(JSONObject data) {
        String name = data.getString("user_name");
        if (name == null) return null;
        String id = idsByName.get(name);
        if (id == null) {
            // Ids count up from 100000 by the number of names already known, so the third new name
            // gets 100002; a returning name keeps its first id.
            id = String.valueOf(100000 + idsByName.size());
            idsByName.put(name, id);
            // The 16 random bytes become a 32-character hex key, stored per id, so repeat
            // registrations return the same key.
            byte[] key = new byte[16];
            random.nextBytes(key);
            keysById.put(id, hex(key));
        }
        JSONObject user = new JSONObject();
        user.put("user_id", id);
        user.put("user_name", name);
        user.put("vip", data.getString("vip"));
        // The user record is replaced on each registration, so a later vip value overwrites the
        // earlier one while the id and key stay fixed.
        usersById.put(id, user);
        JSONObject answer = new JSONObject();
        answer.put("user_id", id);
        answer.put("key", keysById.get(id));
        return answer;
    }

    /** {"Data":{"user_id","code","timestamp"}} -> {"mine":{user}} when code is the MD5 of the sorted characters of user_id + key + timestamp. */
    private synchronized JSONObject login(JSONObject data) {
        String id = data.getString("user_id");
        String key = keysById.get(id);
        // An unknown or missing id has no stored key and is refused.
        if (key == null) return null;
        // Example: id "100000", key "ab" and timestamp "7" give "100000ab7", which sorts by char
        // value to "0000017ab"; the MD5 hex of that string must equal code.
        char[] sign = (id + key + data.getString("timestamp")).toCharArray();
        Arrays.sort(sign);
        // md5 yields lowercase hex and equals is case-sensitive, so an uppercase code is refused.
        if (!md5(new String(sign)).equals(data.getString("code"))) return null;
        JSONObject answer = new JSONObject();
        answer.put("mine", usersById.get(id));
        return answer;
    }

    private void answer(HttpExchange exchange, Function<JSONObject, JSONObject> handler) throws IOException {
        JSONObject result = null;
        // Non-POST requests skip the handler and get the 403 refusal.
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                String body = new String(readAll(exchange), StandardCharsets.UTF_8);
                JSONObject data = JSONObject.parseObject(body).getJSONObject("Data");
                result = data == null ? null : handler.apply(data);
            } catch (RuntimeException e) {
                result = null;
            }
        }
        JSONObject answer = new JSONObject();
        if (result != null) {
            answer.put("Data", result);
        } else {
            answer.put("Error", "refused");
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact body length is sent, so the client reads a fixed-length response.
        exchange.sendResponseHeaders(result != null ? 200 : 403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops once read returns -1 at end of stream, or 0.
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps negative bytes to 0..255, so each byte gives exactly two
            // digits; for example, -1 gives "ff".
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
