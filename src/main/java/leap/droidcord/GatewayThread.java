/*
 * Holds the realtime socket and keeps it alive. run opens the socket and then waits on this object
 * in a loop: Hello (op 10) sets heartbeatInterval and wakes it, after which each wait ends in a
 * heartbeat (op 1) carrying the last sequence, and onClose wakes it so the loop sees the socket
 * closed. receive runs on the socket's thread, answers Hello with the identify message (op 2) and
 * posts op 0 events to the UI thread. There dispatch updates server members, DM presences and the
 * member-loading counters in s, then runs the State callbacks.
 */
package leap.droidcord;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

import cc.nnproject.json.JSON;
import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

import leap.droidcord.model.DirectMessage;
import leap.droidcord.model.Guild;
import leap.droidcord.model.GuildMember;

/**
 * The gateway connection (v9, JSON). The thread lives as long as the socket: it connects, sends
 * the heartbeat at the interval that Hello gives, and ends when the socket closes. Events are
 * handled on the UI thread.
 */
public class GatewayThread extends Thread {
    // Named in full: Thread.State would shadow it here.
    private final leap.droidcord.State s;
    private final String url;
    private final String token;
    private WebSocketClient socket;
    private int heartbeatInterval;
    /**
     * The last s value seen, kept as text; it is null until an event carries one, and the
     * heartbeat then writes the JSON literal null.
     */
    private String sequence;

    public GatewayThread(leap.droidcord.State s, String url, String token) {
        this.s = s;
        this.url = url;
        this.token = token;
        // As a daemon, this thread does not keep the process alive on its own.
        setDaemon(true);
    }

    public void run() {
        try {
            socket = new WebSocketClient(new URI(url + "/?v=9&encoding=json")) {
                public void onOpen(ServerHandshake handshake) {
                }

                public void onMessage(String text) {
                    receive(JSON.getObject(text));
                }

                public void onClose(int code, String reason, boolean remote) {
                    synchronized (GatewayThread.this) {
                        GatewayThread.this.notifyAll();
                    }
                }

                public void onError(Exception e) {
                    e.printStackTrace();
                }
            };
            // A failed connect ends the thread; the finally still clears s.gatewayReady.
            if (!socket.connectBlocking()) return;
            synchronized (this) {
                while (socket.isOpen()) {
                    // Before Hello the loop polls every second; after it, each wait lasts one
                    // interval unless a notifyAll ends it early, and when Hello's notifyAll wakes
                    // it a heartbeat goes out at once, because the interval is now set.
                    wait(heartbeatInterval > 0 ? heartbeatInterval : 1000);
                    if (heartbeatInterval > 0 && socket.isOpen()) {
                        socket.send("{\"op\":1,\"d\":" + sequence + "}");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, so readiness is false once the socket is gone.
            s.gatewayReady = false;
        }
    }

    public void send(JSONObject message) {
        socket.send(message.toString());
    }

    private void receive(final JSONObject message) {
        // Keeps the previous value when the message has no s field.
        sequence = message.getString("s", sequence);
        int op = message.getInt("op", -1);
        if (op == 10) {
            JSONObject properties = new JSONObject();
            properties.put("os", "Android");
            properties.put("browser", "Android");
            properties.put("device", "Android");
            JSONObject identify = new JSONObject();
            identify.put("token", token);
            identify.put("properties", properties);
            JSONObject msg = new JSONObject();
            msg.put("op", 2);
            msg.put("d", identify);
            send(msg);
            // The interval is set under the same lock the heartbeat loop waits on, and notifyAll
            // wakes it so heartbeats start without waiting out the one-second poll.
            synchronized (this) {
                // 41250 ms is used when Hello carries no interval.
                heartbeatInterval = message.getObject("d").getInt("heartbeat_interval", 41250);
                notifyAll();
            }
        } else if (op == 0) {
            // dispatch changes shared lists that adapters read, so it runs on the UI thread.
            s.runOnUiThread(new Runnable() { public void run() {
                dispatch(message.getString("t", ""), message.getObject("d"));
            }});
        }
    }

    private void dispatch(String type, JSONObject data) {
        if ("READY".equals(type)) {
            s.gatewayReady = true;
        } else if ("GUILD_MEMBERS_CHUNK".equals(type)) {
            // guild is null when the chunk is for another server, but the members are still parsed
            // so that a DM recipient's presence can be read from them.
            Guild guild = observedGuild(data);
            JSONArray members = data.getArray("members", new JSONArray());
            JSONArray presences = data.getArray("presences", new JSONArray());
            for (int i = 0; i < members.size(); i++) {
                JSONObject member = members.getObject(i);
                String userId = member.getObject("user").getString("id");
                // Each member is compared with every presence by user id and gets its presence
                // attached before parsing, so the work grows with members times presences.
                for (int j = 0; j < presences.size(); j++) {
                    if (userId.equals(presences.getObject(j).getObject("user").getString("id"))) {
                        member.put("presence", presences.getObject(j));
                    }
                }
                GuildMember parsed = new GuildMember(s, guild, member);
                if (guild != null) addMember(guild, parsed);
                if (parsed.id == s.observedDirectMessageUserId) showDirectMessagePresence(parsed);
            }
            if (guild != null) {
                // chunk_count defaults to 1; with chunk_count 3, guildMembersComplete turns true
                // once the loaded count reaches 3.
                s.guildMemberChunkCount = data.getInt("chunk_count", 1);
                s.guildMemberChunksLoaded++;
                s.guildMembersComplete = s.guildMemberChunksLoaded >= s.guildMemberChunkCount;
                if (s.onGuildMembersChanged != null) s.onGuildMembersChanged.run();
            }
        } else if ("GUILD_MEMBER_LIST_UPDATE".equals(type)) {
            Guild guild = observedGuild(data);
            if (guild == null) return;
            JSONArray ops = data.getArray("ops", new JSONArray());
            for (int i = 0; i < ops.size(); i++) {
                JSONArray items = ops.getObject(i).getArray("items", new JSONArray());
                for (int j = 0; j < items.size(); j++) {
                    // Items without a member entry are skipped.
                    JSONObject member = items.getObject(j).getObject("member", null);
                    if (member != null) addMember(guild, new GuildMember(s, guild, member));
                }
            }
            if (s.onGuildMembersChanged != null) s.onGuildMembersChanged.run();
        }
    }

    /** The server whose member list is loading, when the event is for it. */
    private Guild observedGuild(JSONObject data) {
        long guildId = Long.parseLong(data.getString("guild_id"));
        // Events for any server other than the observed one are ignored, and so is a matching
        // server whose members list is null.
        if (guildId != s.observedGuildMembersId) return null;
        for (int i = 0; i < s.guilds.size(); i++) {
            Guild guild = s.guilds.get(i);
            if (guild.id == guildId && guild.members != null) return guild;
        }
        return null;
    }

    /** Replaces the member's earlier entry, so the list holds no duplicates. */
    private static void addMember(Guild guild, GuildMember member) {
        // A linear scan by id: a member with id 5 already at index 2 is overwritten there, so it
        // keeps its position.
        for (int i = 0; i < guild.members.size(); i++) {
            if (guild.members.get(i).id == member.id) {
                guild.members.set(i, member);
                return;
            }
        }
        guild.members.add(member);
    }

    private void showDirectMessagePresence(GuildMember member) {
        // A member without presence data changes nothing and fires no callback.
        if (!member.hasPresence()) return;
        for (int i = 0; i < s.directMessages.size(); i++) {
            setPresence(s.directMessages.get(i), member);
        }
        // The selected DM may be a separate object from the listed ones, so it is updated as well.
        setPresence(s.selectedDm, member);
        if (s.onDirectMessagePresenceChanged != null) s.onDirectMessagePresenceChanged.run();
    }

    private static void setPresence(DirectMessage dm, GuildMember member) {
        // Only one-to-one DMs whose iconID equals the member's id take the presence.
        if (dm == null || dm.isGroup || dm.iconID != member.id) return;
        dm.presenceStatus = member.presenceStatus;
        dm.activityName = member.getActivityName();
    }
}
