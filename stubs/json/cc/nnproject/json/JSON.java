/*
 * Stand-in for the JSON library cc.nnproject.json, which no registry serves: only the members that
 * the app calls, each handing the work on to the platform's own org.json.
 */
package cc.nnproject.json;

public final class JSON {
    private JSON() {
    }

    public static JSONObject getObject(String text) {
        try {
            return new JSONObject(new org.json.JSONObject(text));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public static JSONArray getArray(String text) {
        try {
            return new JSONArray(new org.json.JSONArray(text));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Turns this library's values into the platform's before they are stored. */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject) return ((JSONObject) value).json;
        if (value instanceof JSONArray) return ((JSONArray) value).json;
        return value == null ? org.json.JSONObject.NULL : value;
    }
}
