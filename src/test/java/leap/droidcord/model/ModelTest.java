/*
 * Unit tests for building the model from JSON. They check which text channels a member may see
 * once role and member permission overwrites are applied, and how guild members and direct
 * messages choose a display name.
 */
package leap.droidcord.model;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import cc.nnproject.json.JSON;

public class ModelTest {
    /**
     * Role 1 shares the guild's id and so acts as the everyone role, granting 1024. Role 7 takes
     * the given permissions and role 8 grants nothing. The member is user 50 holding meRoles.
     */
    private static Guild guild(String meRoles, String rolePermissions) {
        Guild guild = new Guild(JSON.getObject("{\"id\":\"1\",\"name\":\"G\"}"));
        guild.roles = Role.parseRoles(JSON.getArray("[{\"id\":\"1\",\"permissions\":\"1024\"},"
                + "{\"id\":\"7\",\"permissions\":\"" + rolePermissions + "\"},{\"id\":\"8\",\"permissions\":\"0\"}]"));
        guild.me = new GuildMember(null, guild, JSON.getObject("{\"user\":{\"id\":\"50\",\"username\":\"me\"},\"roles\":" + meRoles + "}"));
        return guild;
    }

    private static String names(Guild guild) {
        // Channel hidden denies 1024 to everyone. Channel staff denies it to everyone but allows
        // it to role 8. Channel muted denies it to user 50 alone. The voice channel, type 2,
        // appears in no expected list.
        Vector<Channel> channels = Channel.parseChannels(null, guild, JSON.getArray("["
                + "{\"id\":\"12\",\"type\":0,\"name\":\"hidden\",\"position\":2,\"permission_overwrites\":[{\"id\":\"1\",\"allow\":\"0\",\"deny\":\"1024\"}]},"
                + "{\"id\":\"13\",\"type\":0,\"name\":\"staff\",\"position\":1,\"permission_overwrites\":[{\"id\":\"1\",\"allow\":\"0\",\"deny\":\"1024\"},{\"id\":\"8\",\"allow\":\"1024\",\"deny\":\"0\"}]},"
                + "{\"id\":\"14\",\"type\":0,\"name\":\"muted\",\"position\":0,\"permission_overwrites\":[{\"id\":\"50\",\"allow\":\"0\",\"deny\":\"1024\"}]},"
                + "{\"id\":\"15\",\"type\":2,\"name\":\"voice\",\"position\":0},"
                + "{\"id\":\"16\",\"type\":5,\"name\":\"news\",\"position\":0},"
                + "{\"id\":\"11\",\"type\":0,\"name\":\"general\",\"position\":0}]"));
        StringBuilder out = new StringBuilder();
        // Names come back ordered by position, then by id: general (0, 11), muted (0, 14), news
        // (0, 16), staff (1), hidden (2).
        for (Channel channel : channels) out.append(channel.name).append(' ');
        return out.toString().trim();
    }

    @Test
    public void channelsFollowEveryoneRoleAndMemberOverwritesAndAdministratorSeesAll() {
        // With no roles, the everyone deny hides hidden and staff, and the member deny hides
        // muted.
        assertEquals("general news", names(guild("[]", "0")));
        // Role 8's allow on staff outweighs the everyone deny there.
        assertEquals("general news staff", names(guild("[\"8\"]", "0")));
        // Permissions of 8 on role 7 are the test name's administrator case: every text channel
        // shows, including muted with its member-level deny.
        assertEquals("general muted news staff hidden", names(guild("[\"7\"]", "8")));
    }

    @Test
    public void displayNamesFallBackFromNickToGlobalNameToUsername() {
        // The user object is left open so each case can close it, optionally after adding a
        // global_name inside the user.
        String user = "{\"id\":\"5\",\"username\":\"pepe\"";
        assertEquals("Pepito", new GuildMember(null, null, JSON.getObject("{\"nick\":\"Pepito\",\"user\":" + user + ",\"global_name\":\"Pepe\"}}")).getDisplayName());
        // A JSON null nick counts as no nick, so global_name is used.
        assertEquals("Pepe", new GuildMember(null, null, JSON.getObject("{\"nick\":null,\"user\":" + user + ",\"global_name\":\"Pepe\"}}")).getDisplayName());
        assertEquals("pepe", new GuildMember(null, null, JSON.getObject("{\"user\":" + user + "}}")).getDisplayName());
        assertEquals("Pepe", new DirectMessage(null, JSON.getObject("{\"id\":\"9\",\"type\":1,\"recipients\":[" + user + ",\"global_name\":\"Pepe\"}]}")).name);
        assertEquals("pepe", new DirectMessage(null, JSON.getObject("{\"id\":\"9\",\"type\":1,\"recipients\":[" + user + "}]}")).name);
        // A group DM, type 3, takes its own name instead of a recipient's.
        assertEquals("Grupo", new DirectMessage(null, JSON.getObject("{\"id\":\"9\",\"type\":3,\"name\":\"Grupo\",\"recipients\":[" + user + "}]}")).name);
    }
}
