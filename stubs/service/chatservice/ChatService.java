// Stand-in for the chat service: the REST API v9 and the CDN on one HTTP server, plus the
// WebSocket gateway (Gateway.java). All state is kept in memory, read from seed.json.
package chatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'+00:00'");

    final File dir;
    final JSONArray users, guilds, privateChannels;
    final JSONObject messages, relationships;
    long nextId;
    HttpServer http;
    Gateway gateway;

    ChatService(File dataFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        dir = dataFile.getAbsoluteFile().getParentFile();
        users = seed.getJSONArray("users");
        guilds = seed.getJSONArray("guilds");
        privateChannels = seed.getJSONArray("private_channels");
        messages = seed.getJSONObject("messages");
        relationships = seed.getJSONObject("relationships");
        // New ids count up by one from the largest numeric id in the seed, unlike the real
        // service, whose ids are snowflakes that carry a creation time.
        nextId = maxId(seed) + 1;
    }

    public static ChatService start(String host, int apiPort, int gatewayPort, File dataFile) throws Exception {
        ChatService s = new ChatService(dataFile);
        s.http = HttpServer.create(new InetSocketAddress(host, apiPort), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.gateway = new Gateway(s, new InetSocketAddress(host, gatewayPort));
        try {
            s.gateway.begin();
        } catch (Exception e) {
            s.http.stop(0);
            throw e;
        }
        return s;
    }

    public int apiPort() {
        return http.getAddress().getPort();
    }

    public int gatewayPort() {
        return gateway.getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            gateway.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        ChatService s = start("127.0.0.1", Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("API:     http://127.0.0.1:" + s.apiPort() + "/api/v9");
        System.out.println("Gateway: ws://127.0.0.1:" + s.gatewayPort());
        System.out.println("CDN:     http://127.0.0.1:" + s.apiPort());
        Thread.currentThread().join();
    }

    // ---- HTTP: routing, API, CDN ----

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;

        ApiError(int status, String message, int code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Requests are never rate limited in this stub, unlike the real API, which answers 429 once
     * its limits are exceeded.
     */
    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith("/api/v9/")) {
                    Object r = api(ex, path.substring(8));
                    body = r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
                    status = r == null ? 204 : 200;
                } else {
                    body = cdn(path);
                    type = "image/png";
                }
            }
        } catch (ApiError | JSONException e) {
            ApiError a = e instanceof ApiError ? (ApiError) e : new ApiError(400, "400: Bad Request", 50109);
            status = a.status;
            body = obj("message", a.getMessage(), "code", a.code).toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        }
        if (body != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        ex.close();
    }

    byte[] cdn(String path) throws IOException {
        String[] p = path.split("/");
        if (p.length == 4 && p[3].endsWith(".png") && (p[1].equals("icons") || p[1].equals("avatars"))) {
            boolean icon = p[1].equals("icons");
            JSONObject o = find(icon ? guilds : users, "id", p[2]);
            String hash = p[3].substring(0, p[3].length() - 4);
            // Every guild icon gets the same file cdn/icons.png and every avatar cdn/avatars.png,
            // whatever the hash, and only .png paths are served. The real CDN returns the image
            // stored for that hash and in other formats too.
            if (o != null && hash.equals(str(o, icon ? "icon" : "avatar")))
                return Files.readAllBytes(new File(dir, "cdn/" + p[1] + ".png").toPath());
        }
        throw new ApiError(404, "404: Not Found", 0);
    }

    static boolean is(String request, String pattern) {
        String[] a = request.split("/"), b = pattern.split("/");
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++)
            if (!b[i].equals("*") && !b[i].equals(a[i])) return false;
        return true;
    }

    Object api(HttpExchange ex, String path) throws IOException, JSONException {
        JSONObject me = find(users, "token", ex.getRequestHeaders().getFirst("Authorization"));
        if (me == null) throw new ApiError(401, "401: Unauthorized", 0);
        String uid = me.optString("id"), q = ex.getRequestMethod() + " " + path;
        String[] p = path.split("/");
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        JSONArray out = new JSONArray();
        if (is(q, "GET users/@me")) return userObj(me);
        if (is(q, "GET users/@me/guilds")) {
            for (JSONObject g : list(guilds))
                if (member(g, uid) != null)
                    out.put(obj("id", g.optString("id"), "name", nv(g, "name"), "icon", nv(g, "icon"),
                            "owner", uid.equals(g.optString("owner_id")), "permissions", permissions(g, uid)));
            return out;
        }
        if (is(q, "GET users/@me/channels")) {
            for (JSONObject c : list(privateChannels))
                if (contains(c.optJSONArray("recipients"), uid)) out.put(dmObj(c, uid));
            return out;
        }
        if (is(q, "POST users/@me/channels")) {
            String other = userOr404(str(body, "recipient_id")).optString("id");
            for (JSONObject c : list(privateChannels)) {
                JSONArray r = c.optJSONArray("recipients");
                if (c.optInt("type") == 1 && contains(r, uid) && contains(r, other)) return dmObj(c, uid);
            }
            JSONObject c = obj("id", newId(), "type", 1, "recipients", new JSONArray().put(uid).put(other));
            privateChannels.put(c);
            return dmObj(c, uid);
        }
        if (is(q, "GET users/@me/relationships")) {
            JSONObject mine = relations(uid);
            for (Iterator<String> it = mine.keys(); it.hasNext(); ) {
                JSONObject u = find(users, "id", it.next());
                if (u != null) out.put(obj("id", u.optString("id"), "type", mine.optInt(u.optString("id")), "user", userObj(u)));
            }
            return out;
        }
        if (is(q, "PUT users/@me/relationships/*")) {
            JSONObject target = userOr404(p[3]);
            if (p[3].equals(uid)) throw new ApiError(400, "Cannot send friend request to self", 80003);
            if (!target.optBoolean("friend_requests", true))
                throw new ApiError(403, "Incoming friend requests disabled.", 80000);
            int current = relations(uid).optInt(p[3]);
            if (current != 1) {
                set(relations(uid), p[3], current == 3 ? 1 : 4);
                set(relations(p[3]), uid, current == 3 ? 1 : 3);
            }
            return null;
        }
        if (is(q, "DELETE users/@me/relationships/*")) {
            userOr404(p[3]);
            relations(uid).remove(p[3]);
            relations(p[3]).remove(uid);
            return null;
        }
        if (is(q, "GET users/*")) return userObj(userOr404(p[1]));
        if (is(q, "GET users/*/profile")) {
            JSONObject u = userOr404(p[1]);
            return obj("user", set(userObj(u), "bio", nv(u, "bio")), "user_profile", obj("bio", nv(u, "bio")));
        }
        if (is(q, "GET guilds/*/channels")) {
            for (JSONObject c : list(myGuild(p[1], uid).optJSONArray("channels")))
                out.put(set(new JSONObject(c.toString()), "guild_id", p[1]));
            return out;
        }
        if (is(q, "GET guilds/*/roles")) {
            for (JSONObject r : list(myGuild(p[1], uid).optJSONArray("roles")))
                out.put(obj("id", r.optString("id"), "name", nv(r, "name"), "permissions", nv(r, "permissions"),
                        "position", nv(r, "position")));
            return out;
        }
        if (is(q, "GET guilds/*/members/*")) {
            JSONObject m = member(myGuild(p[1], uid), p[3]);
            if (m == null) throw new ApiError(404, "Unknown Member", 10007);
            return memberObj(m);
        }
        if (is(q, "GET channels/*/messages")) {
            checkChannel(p[1], uid);
            int limit = 50;
            // Only the limit parameter is read here, whereas the real API also pages through
            // history with before, after and around.
            String query = ex.getRequestURI().getQuery();
            for (String kv : query == null ? new String[0] : query.split("&"))
                if (kv.matches("limit=\\d{1,9}")) limit = Math.max(1, Math.min(100, Integer.parseInt(kv.substring(6))));
            JSONArray stored = messages.optJSONArray(p[1]);
            for (int i = stored == null ? -1 : stored.length() - 1; i >= 0 && out.length() < limit; i--)
                out.put(messageObj(p[1], stored.optJSONObject(i)));
            return out;
        }
        if (is(q, "POST channels/*/messages")) {
            checkChannel(p[1], uid);
            // Only content is read, so a message needs text in this stub, unlike the real API,
            // which also accepts messages made of embeds or files alone.
            String content = str(body, "content");
            if (content == null || content.isBlank()) throw new ApiError(400, "Cannot send an empty message", 50006);
            JSONObject m = obj("id", newId(), "author", uid, "content", content,
                    "timestamp", ZonedDateTime.now(ZoneOffset.UTC).format(TIME), "embeds", new JSONArray());
            if (messages.optJSONArray(p[1]) == null) set(messages, p[1], new JSONArray());
            messages.optJSONArray(p[1]).put(m);
            return messageObj(p[1], m);
        }
        throw new ApiError(404, "404: Not Found", 0);
    }

    // ---- state ----

    String newId() {
        return Long.toString(nextId++);
    }

    JSONObject userOr404(String id) {
        JSONObject u = find(users, "id", id);
        if (u == null) throw new ApiError(404, "Unknown User", 10013);
        return u;
    }

    JSONObject myGuild(String id, String uid) {
        JSONObject g = find(guilds, "id", id);
        if (g == null || member(g, uid) == null) throw new ApiError(404, "Unknown Guild", 10004);
        return g;
    }

    static JSONObject member(JSONObject guild, String uid) {
        return find(guild.optJSONArray("members"), "user", uid);
    }

    static String permissions(JSONObject guild, String uid) {
        JSONArray mine = member(guild, uid).optJSONArray("roles");
        BigInteger bits = BigInteger.ZERO;
        for (JSONObject r : list(guild.optJSONArray("roles")))
            if (r.optString("id").equals(guild.optString("id")) || contains(mine, r.optString("id")))
                bits = bits.or(new BigInteger(r.optString("permissions", "0")));
        return bits.toString();
    }

    JSONObject relations(String uid) {
        if (relationships.optJSONObject(uid) == null) set(relationships, uid, new JSONObject());
        return relationships.optJSONObject(uid);
    }

    void checkChannel(String id, String uid) {
        for (JSONObject g : list(guilds))
            if (find(g.optJSONArray("channels"), "id", id) != null && member(g, uid) != null) return;
        JSONObject c = find(privateChannels, "id", id);
        if (c == null || !contains(c.optJSONArray("recipients"), uid))
            throw new ApiError(404, "Unknown Channel", 10003);
    }

    // ---- reply objects ----

    static JSONObject userObj(JSONObject u) {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "username", "global_name", "avatar", "discriminator"})
            set(o, k, nv(u, k));
        return o;
    }

    JSONObject memberObj(JSONObject m) {
        JSONArray roles = m.optJSONArray("roles");
        return obj("user", userObj(find(users, "id", m.optString("user"))), "nick", nv(m, "nick"),
                "roles", roles == null ? new JSONArray() : roles);
    }

    JSONObject dmObj(JSONObject c, String uid) {
        JSONArray recipients = c.optJSONArray("recipients"), others = new JSONArray();
        for (int i = 0; i < recipients.length(); i++)
            if (!recipients.optString(i).equals(uid)) others.put(userObj(find(users, "id", recipients.optString(i))));
        JSONArray stored = messages.optJSONArray(c.optString("id"));
        String last = stored == null || stored.length() == 0 ? null
                : stored.optJSONObject(stored.length() - 1).optString("id");
        JSONObject o = obj("id", c.optString("id"), "type", c.optInt("type"), "last_message_id", last, "recipients", others);
        if (c.optInt("type") == 3)
            for (String k : new String[] {"name", "icon", "owner_id"})
                set(o, k, nv(c, k));
        return o;
    }

    JSONObject messageObj(String channelId, JSONObject m) {
        JSONArray embeds = m.optJSONArray("embeds");
        // Messages always come back with type 0 and no attachments in this stub, whereas the real
        // service also returns other message types and attached files.
        return obj("id", m.optString("id"), "channel_id", channelId, "type", 0, "content", nv(m, "content"),
                "timestamp", nv(m, "timestamp"), "author", userObj(find(users, "id", m.optString("author"))),
                "embeds", embeds == null ? new JSONArray() : embeds, "attachments", new JSONArray());
    }

    // ---- JSON helpers ----

    static JSONObject set(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            set(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static Object nv(JSONObject o, String key) {
        return o.opt(key) == null ? JSONObject.NULL : o.opt(key);
    }

    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            out.add(a.optJSONObject(i));
        return out;
    }

    static JSONObject find(JSONArray a, String key, String value) {
        for (JSONObject o : list(a))
            if (o.optString(key).equals(value)) return o;
        return null;
    }

    static boolean contains(JSONArray a, String s) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optString(i).equals(s)) return true;
        return false;
    }

    static long maxId(Object o) {
        long max = 0;
        if (o instanceof JSONObject)
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = ((JSONObject) o).opt(k);
                if (k.equals("id") && v instanceof String && ((String) v).matches("\\d{1,18}"))
                    max = Math.max(max, Long.parseLong((String) v));
                max = Math.max(max, maxId(v));
            }
        else if (o instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) o).length(); i++)
                max = Math.max(max, maxId(((JSONArray) o).opt(i)));
        return max;
    }
}
