/*
 * Parses a chat message's author, text, timestamp and embeds. The author's id and avatar hash
 * serve as the message's icon.
 */
package leap.droidcord.model;

import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

/** A chat message; its icon is the author's avatar. */
public class Message implements HasIcon {
    public long authorId;
    public String authorName;
    public String content;
    /** ISO 8601, as the service gives it. */
    public String timestamp;
    public JSONArray embeds;
    private String authorAvatar;

    public Message(JSONObject data) {
        JSONObject author = data.getObject("author");
        authorId = Long.parseLong(author.getString("id"));
        authorName = author.getString("global_name", null);
        // The author name falls back from global_name to username, and then to an empty string.
        if (authorName == null) authorName = author.getString("username", "");
        authorAvatar = author.getString("avatar", null);
        content = data.getString("content", "");
        timestamp = data.getString("timestamp", null);
        // A missing embeds array becomes an empty one, so callers can iterate without a null
        // check.
        embeds = data.getArray("embeds", new JSONArray());
    }

    public Long getIconID() {
        return Long.valueOf(authorId);
    }

    public String getIconHash() {
        return authorAvatar;
    }

    public String getIconType() {
        return "avatars";
    }
}
