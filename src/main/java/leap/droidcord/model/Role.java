/*
 * Parses the guild's roles. Each permissions value is a decimal string turned into a long
 * bitfield, with a missing value read as "0"; Channel.parseChannels ORs these bitfields together.
 */
package leap.droidcord.model;

import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

import java.util.Vector;

public class Role {
    public long id;
    public long permissions;

    public static Vector<Role> parseRoles(JSONArray data) {
        Vector<Role> roles = new Vector<Role>();
        for (int i = 0; i < data.size(); i++) {
            JSONObject json = data.getObject(i);
            Role role = new Role();
            role.id = Long.parseLong(json.getString("id"));
            role.permissions = Long.parseLong(json.getString("permissions", "0"));
            roles.add(role);
        }
        return roles;
    }
}
