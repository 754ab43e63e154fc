// Stand-in for the chat service: the WebSocket gateway (hello, heartbeat, identify, guild member
// requests and member-list subscriptions), answering from ChatService's in-memory state.
package chatservice;

import static chatservice.ChatService.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Gateway extends WebSocketServer {
    static class Session {
        String userId;
        int seq;
    }

    final ChatService svc;
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception failure;

    Gateway(ChatService svc, InetSocketAddress address) {
        super(address);
        this.svc = svc;
        setReuseAddr(true);
    }

    void begin() throws Exception {
        start();
        started.await();
        if (failure != null) throw failure;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            failure = e;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
        conn.send(obj("op", 10, "d", obj("heartbeat_interval", 41250), "s", null, "t", null).toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            // Text that is not valid JSON is dropped silently here, whereas the real gateway
            // closes the connection with code 4002.
            return;
        }
        int op = msg.optInt("op", -1);
        JSONObject d = msg.optJSONObject("d") == null ? new JSONObject() : msg.optJSONObject("d");
        synchronized (svc) {
            // Opcodes other than 1, 2, 8 and 14 are ignored here, while the real gateway closes
            // with code 4001; a second identify simply runs again, where the real one closes with
            // 4005.
            if (op == 1)
                conn.send(obj("op", 11).toString());
            else if (op == 2)
                identify(conn, s, d);
            else if (s.userId == null)
                conn.close(4003, "Not authenticated");
            else if (op == 8)
                requestMembers(conn, s, d);
            else if (op == 14)
                subscribe(conn, s, d);
        }
    }

    void dispatch(WebSocket conn, Session s, String type, JSONObject d) {
        conn.send(obj("op", 0, "t", type, "s", ++s.seq, "d", d).toString());
    }

    void identify(WebSocket conn, Session s, JSONObject d) {
        JSONObject u = find(svc.users, "token", str(d, "token"));
        if (u == null) {
            conn.close(4004, "Authentication failed");
            return;
        }
        s.userId = u.optString("id");
        JSONArray guilds = new JSONArray();
        for (JSONObject g : list(svc.guilds))
            if (member(g, s.userId) != null) guilds.put(obj("id", g.optString("id")));
        // READY lists each guild only by id, and no GUILD_CREATE events follow, unlike the real
        // gateway, which marks guilds unavailable in READY and then sends a GUILD_CREATE for each.
        dispatch(conn, s, "READY", obj("v", 9, "user", userObj(u),
                "session_id", UUID.randomUUID().toString().replace("-", ""), "guilds", guilds));
    }

    static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) v).length(); i++)
                out.add(((JSONArray) v).optString(i));
        else if (v instanceof String)
            out.add((String) v);
        return out;
    }

    JSONObject presence(String userId) {
        JSONObject u = find(svc.users, "id", userId);
        String status = u.optString("status", "offline");
        JSONArray activities = u.optJSONArray("activities");
        return obj("user", obj("id", userId), "status", status,
                "activities", status.equals("offline") || activities == null ? new JSONArray() : activities);
    }

    void requestMembers(WebSocket conn, Session s, JSONObject d) {
        String query = str(d, "query") == null ? "" : str(d, "query").toLowerCase(Locale.ROOT);
        int limit = d.optInt("limit");
        boolean byId = !d.isNull("user_ids");
        for (String gid : strings(d.opt("guild_id"))) {
            JSONObject g = find(svc.guilds, "id", gid);
            if (g == null || member(g, s.userId) == null) continue;
            List<JSONObject> found = new ArrayList<>();
            JSONArray notFound = new JSONArray();
            if (byId) {
                for (String id : strings(d.opt("user_ids")))
                    if (member(g, id) != null) found.add(member(g, id));
                    else notFound.put(id);
            } else if (g.optBoolean("large") && query.isEmpty() && limit == 0) {
                continue;
            } else {
                for (JSONObject m : list(g.optJSONArray("members"))) {
                    String name = find(svc.users, "id", m.optString("user")).optString("username").toLowerCase(Locale.ROOT);
                    String nick = str(m, "nick") == null ? "" : str(m, "nick").toLowerCase(Locale.ROOT);
                    if ((limit <= 0 || found.size() < limit) && (name.startsWith(query) || nick.startsWith(query)))
                        found.add(m);
                }
            }
            int count = Math.max(1, (found.size() + 999) / 1000);
            for (int i = 0; i < count; i++) {
                JSONArray members = new JSONArray(), presences = new JSONArray();
                for (JSONObject m : found.subList(i * 1000, Math.min(found.size(), i * 1000 + 1000))) {
                    members.put(svc.memberObj(m));
                    // client_status is always an empty object here, while the real gateway fills
                    // it with the member's per-platform statuses.
                    presences.put(set(presence(m.optString("user")), "client_status", new JSONObject()));
                }
                JSONObject chunk = obj("guild_id", gid, "members", members, "chunk_index", i, "chunk_count", count,
                        "not_found", notFound);
                if (!d.isNull("nonce")) set(chunk, "nonce", d.opt("nonce"));
                if (d.optBoolean("presences")) set(chunk, "presences", presences);
                dispatch(conn, s, "GUILD_MEMBERS_CHUNK", chunk);
            }
        }
    }

    String displayName(JSONObject m) {
        JSONObject u = find(svc.users, "id", m.optString("user"));
        String nick = str(m, "nick"), global = str(u, "global_name");
        return nick != null ? nick : global != null ? global : u.optString("username");
    }

    void subscribe(WebSocket conn, Session s, JSONObject d) {
        JSONObject g = find(svc.guilds, "id", str(d, "guild_id"));
        if (g == null || member(g, s.userId) == null) return;
        List<JSONObject> online = new ArrayList<>(), offline = new ArrayList<>();
        for (JSONObject m : list(g.optJSONArray("members"))) {
            boolean off = find(svc.users, "id", m.optString("user")).optString("status", "offline").equals("offline");
            (off ? offline : online).add(m);
        }
        Comparator<JSONObject> byName = Comparator.comparing(this::displayName, String.CASE_INSENSITIVE_ORDER);
        online.sort(byName);
        offline.sort(byName);
        // Only an online and an offline group are built; the real member list also splits online
        // members into groups for hoisted roles.
        JSONObject onlineGroup = obj("id", "online", "count", online.size());
        JSONObject offlineGroup = obj("id", "offline", "count", offline.size());
        List<JSONObject> rows = new ArrayList<>();
        rows.add(obj("group", onlineGroup));
        for (JSONObject m : online)
            rows.add(row(m));
        rows.add(obj("group", offlineGroup));
        for (JSONObject m : offline)
            rows.add(row(m));
        JSONArray ops = new JSONArray();
        Set<String> seen = new HashSet<>();
        JSONObject channels = d.optJSONObject("channels") == null ? new JSONObject() : d.optJSONObject("channels");
        for (Iterator<String> it = channels.keys(); it.hasNext(); ) {
            JSONArray ranges = channels.optJSONArray(it.next());
            for (int i = 0; ranges != null && i < ranges.length(); i++) {
                JSONArray r = ranges.optJSONArray(i);
                if (r == null || !seen.add(r.optInt(0) + ":" + r.optInt(1))) continue;
                int start = r.optInt(0), end = r.optInt(1);
                JSONArray items = new JSONArray();
                for (int k = Math.max(0, start); k <= Math.min(end, rows.size() - 1); k++)
                    items.put(rows.get(k));
                ops.put(obj("op", "SYNC", "range", new JSONArray().put(start).put(end), "items", items));
            }
        }
        dispatch(conn, s, "GUILD_MEMBER_LIST_UPDATE", obj("guild_id", g.optString("id"), "id", "everyone",
                "member_count", online.size() + offline.size(), "online_count", online.size(),
                "groups", new JSONArray().put(onlineGroup).put(offlineGroup), "ops", ops));
    }

    JSONObject row(JSONObject m) {
        return obj("member", set(svc.memberObj(m), "presence", presence(m.optString("user"))));
    }
}
