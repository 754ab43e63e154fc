/*
 * Builds a DM list entry from channel JSON: a group (type 3) uses the channel's own id and icon,
 * and a one-to-one DM uses its recipient's id, avatar and username. presenceStatus, activityName
 * and bio are not set here, and stay null until other code fills them.
 */
package leap.droidcord.model;

import cc.nnproject.json.JSONObject;

import leap.droidcord.State;

public class DirectMessage implements HasIcon {
    public long id;
    public boolean isGroup;
    /** For a one-to-one DM, the recipient's user id; for a group, the channel's id. */
    public long iconID;
    public String name;
    public String username;
    public String presenceStatus;
    public String activityName;
    public String bio;
    private String iconHash;

    public DirectMessage(State s, JSONObject data) {
        id = Long.parseLong(data.getString("id"));
        // A missing type defaults to 1, so the entry counts as one-to-one.
        isGroup = data.getInt("type", 1) == 3;
        // Only the first recipient is read. A missing recipients array throws NullPointerException
        // here.
        JSONObject recipient = data.getArray("recipients", null).getObject(0);
        // The name falls back from the channel name to the recipient's global_name, then to the
        // recipient's username, and may end null.
        name = data.getString("name", null);
        if (name == null) name = recipient.getString("global_name", null);
        if (name == null) name = recipient.getString("username", null);
        if (isGroup) {
            iconID = id;
            iconHash = data.getString("icon", null);
        } else {
            iconID = Long.parseLong(recipient.getString("id"));
            iconHash = recipient.getString("avatar", null);
            username = recipient.getString("username", null);
        }
    }

    public boolean hasPresence() {
        return presenceStatus != null;
    }

    public boolean isActive() {
        return GuildMember.isActiveStatus(presenceStatus);
    }

    public boolean hasActivity() {
        return activityName != null;
    }

    public String getActivityName() {
        return activityName;
    }

    public Long getIconID() {
        return Long.valueOf(iconID);
    }

    public String getIconHash() {
        return iconHash;
    }

    public String getIconType() {
        // Group icons and user avatars are served from different CDN folders.
        return isGroup ? "channel-icons" : "avatars";
    }
}
