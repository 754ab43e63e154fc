/*
 * Decides which text channels the current member can see and returns them sorted. Base permissions
 * are the OR of the @everyone role and each role the member holds. Administrator skips every
 * overwrite. Otherwise the channel's overwrites are applied in the order @everyone, then roles,
 * then the member, and the VIEW_CHANNEL bit decides. guild.roles and guild.me must be loaded, or
 * the loops dereference null.
 */
package leap.droidcord.model;

import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import leap.droidcord.State;

public class Channel {
    /**
     * Bit masks: ADMINISTRATOR is 8 and VIEW_CHANNEL is 1024.
     */
    private static final long ADMINISTRATOR = 1L << 3;
    private static final long VIEW_CHANNEL = 1L << 10;

    public long id;
    public String name;
    private int position;

    /**
     * Keeps the text and announcement channels (types 0 and 5) that guild.me may view, in position
     * order. Roles and guild.me must be loaded first.
     */
    public static Vector<Channel> parseChannels(State s, Guild guild, JSONArray data) {
        long base = 0;
        for (int i = 0; i < guild.roles.size(); i++) {
            Role role = guild.roles.get(i);
            // The @everyone role has the server's id.
            if (role.id == guild.id || guild.me.roles.contains(Long.valueOf(role.id))) {
                base |= role.permissions;
            }
        }
        Vector<Channel> channels = new Vector<Channel>();
        for (int i = 0; i < data.size(); i++) {
            JSONObject json = data.getObject(i);
            int type = json.getInt("type", -1);
            if (type != 0 && type != 5) continue;
            // Example: @everyone grants 1024, the channel denies 1024 to @everyone, and one of the
            // member's roles allows 1024. apply gives 0, then roleAllow sets 1024 again, so the
            // channel is kept.
            if ((base & ADMINISTRATOR) == 0
                    && (applyOverwrites(guild, base, json.getArray("permission_overwrites", null)) & VIEW_CHANNEL) == 0) {
                continue;
            }
            Channel channel = new Channel();
            channel.id = Long.parseLong(json.getString("id"));
            channel.name = json.getString("name", "");
            channel.position = json.getInt("position", 0);
            channels.add(channel);
        }
        Collections.sort(channels, new Comparator<Channel>() {
            public int compare(Channel left, Channel right) {
                // Equal positions fall back to id order, so the result does not depend on input
                // order.
                if (left.position != right.position) return left.position < right.position ? -1 : 1;
                return Long.compare(left.id, right.id);
            }
        });
        return channels;
    }

    /** @everyone's overwrite first, then the member's roles' together, then the member's own. */
    private static long applyOverwrites(Guild guild, long permissions, JSONArray overwrites) {
        if (overwrites == null) return permissions;
        // Role overwrites are merged before they are applied, so an allow from any role beats a
        // deny from another role.
        long roleAllow = 0, roleDeny = 0;
        JSONObject everyone = null, member = null;
        for (int i = 0; i < overwrites.size(); i++) {
            JSONObject overwrite = overwrites.getObject(i);
            // Overwrite ids are strings of digits, and a non-numeric id throws
            // NumberFormatException.
            long id = Long.parseLong(overwrite.getString("id"));
            if (id == guild.id) {
                everyone = overwrite;
            } else if (id == guild.me.id) {
                member = overwrite;
            } else if (guild.me.roles.contains(Long.valueOf(id))) {
                roleAllow |= Long.parseLong(overwrite.getString("allow", "0"));
                roleDeny |= Long.parseLong(overwrite.getString("deny", "0"));
            }
        }
        permissions = apply(permissions, everyone);
        // The deny bits are cleared first and the allow bits set after, so a bit that is both
        // denied and allowed ends up allowed.
        permissions = (permissions & ~roleDeny) | roleAllow;
        return apply(permissions, member);
    }

    private static long apply(long permissions, JSONObject overwrite) {
        if (overwrite == null) return permissions;
        // Deny before allow here too, so an overwrite's allow wins over its own deny.
        permissions &= ~Long.parseLong(overwrite.getString("deny", "0"));
        return permissions | Long.parseLong(overwrite.getString("allow", "0"));
    }
}
