/*
 * Stand-in for the JSON library cc.nnproject.json, which no registry serves: only the members that
 * the app calls, each handing the work on to the platform's own org.json.
 */
package cc.nnproject.json;

public class JSONObject {
    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) {
        String value = getString(key, null);
        if (value == null) throw new IllegalArgumentException("No value for " + key);
        return value;
    }

    /** A missing key or a JSON null gives the default; numbers come as their text. */
    public String getString(String key, String def) {
        return json.isNull(key) ? def : json.optString(key);
    }

    public int getInt(String key, int def) {
        return json.optInt(key, def);
    }

    public JSONObject getObject(String key) {
        JSONObject value = getObject(key, null);
        if (value == null) throw new IllegalArgumentException("No object for " + key);
        return value;
    }

    public JSONObject getObject(String key, JSONObject def) {
        org.json.JSONObject value = json.optJSONObject(key);
        return value == null ? def : new JSONObject(value);
    }

    public JSONArray getArray(String key, JSONArray def) {
        org.json.JSONArray value = json.optJSONArray(key);
        return value == null ? def : new JSONArray(value);
    }

    public void put(String key, Object value) {
        try {
            json.put(key, JSON.unwrap(value));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public String toString() {
        return json.toString();
    }
}
