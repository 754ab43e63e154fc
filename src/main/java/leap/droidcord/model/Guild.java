/*
 * Reads a server's id, name and icon hash from JSON, and serves as an icon source under the
 * "icons" folder; channels, members, roles and me are filled later by other code.
 */
package leap.droidcord.model;

import cc.nnproject.json.JSONObject;

import java.util.Vector;

/** A server; channels, members, roles and me stay null until loaded. */
public class Guild implements HasIcon {
    public long id;
    public String name;
    public String iconHash;
    public Vector<Channel> channels;
    public Vector<GuildMember> members;
    public Vector<Role> roles;
    public GuildMember me;

    public Guild(JSONObject data) {
        id = Long.parseLong(data.getString("id"));
        name = data.getString("name");
        iconHash = data.getString("icon", null);
    }

    public Long getIconID() {
        return Long.valueOf(id);
    }

    public String getIconHash() {
        return iconHash;
    }

    public String getIconType() {
        return "icons";
    }
}
