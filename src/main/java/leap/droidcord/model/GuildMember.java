/*
 * Parses a guild member from a member object with a nested user, plus an optional presence. Role
 * ids go into roles, which Channel.parseChannels checks with contains. The display name prefers
 * nick, then global name, then username. isActiveStatus and parseActivityName are static so that
 * DirectMessage and gateway presence code can share them.
 */
package leap.droidcord.model;

import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

import java.util.Vector;

import leap.droidcord.State;

public class GuildMember implements HasIcon {
    public long id;
    public String nick;
    public Vector<Long> roles = new Vector<Long>();
    public String presenceStatus;
    private String username;
    private String globalName;
    private String avatar;
    private String discriminator;
    private String activityName;

    /** A member object; its "presence", when the gateway gives one, is read too. */
    public GuildMember(State s, Guild guild, JSONObject data) {
        JSONObject user = data.getObject("user");
        id = Long.parseLong(user.getString("id"));
        username = user.getString("username", null);
        globalName = user.getString("global_name", null);
        avatar = user.getString("avatar", null);
        discriminator = user.getString("discriminator", null);
        nick = data.getString("nick", null);
        JSONArray roleIds = data.getArray("roles", null);
        // The null check sits in the loop condition, so a missing roles array leaves the vector
        // empty.
        for (int i = 0; roleIds != null && i < roleIds.size(); i++) {
            roles.add(Long.valueOf(roleIds.getString(i)));
        }
        // Member lists that come without presence leave presenceStatus and activityName null.
        JSONObject presence = data.getObject("presence", null);
        if (presence != null) {
            presenceStatus = presence.getString("status", null);
            activityName = parseActivityName(presence);
        }
    }

    /** The first activity that isn't a custom status (type 4), or null. */
    public static String parseActivityName(JSONObject presence) {
        JSONArray activities = presence.getArray("activities", null);
        for (int i = 0; activities != null && i < activities.size(); i++) {
            JSONObject activity = activities.getObject(i);
            // Returns the name of the first activity that is not type 4. A missing type reads as
            // 0, so such an activity counts.
            if (activity.getInt("type", 0) != 4) return activity.getString("name", null);
        }
        return null;
    }

    public static boolean isActiveStatus(String status) {
        // Any other value, including "offline" and null, is not active.
        return "online".equals(status) || "idle".equals(status) || "dnd".equals(status);
    }

    public String getUsername() {
        return username;
    }

    public String getGlobalName() {
        return globalName;
    }

    public String getIconHash() {
        return avatar;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public String getDisplayName() {
        // The nick wins, then the global name, then the username.
        if (nick != null) return nick;
        return globalName != null ? globalName : username;
    }

    public String getSecondaryName() {
        return username;
    }

    public boolean hasPresence() {
        return presenceStatus != null;
    }

    public boolean isActive() {
        return isActiveStatus(presenceStatus);
    }

    public boolean hasActivity() {
        return activityName != null;
    }

    public String getActivityName() {
        return activityName;
    }

    public Long getIconID() {
        return Long.valueOf(id);
    }

    public String getIconType() {
        return "avatars";
    }
}
