/*
 * Stand-in for the JSON library cc.nnproject.json, which no registry serves: only the members that
 * the app calls, each handing the work on to the platform's own org.json.
 */
package cc.nnproject.json;

public class JSONArray {
    final org.json.JSONArray json;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int size() {
        return json.length();
    }

    public void add(Object value) {
        json.put(JSON.unwrap(value));
    }

    public String getString(int index) {
        return json.isNull(index) ? null : json.optString(index);
    }

    public JSONObject getObject(int index) {
        org.json.JSONObject value = json.optJSONObject(index);
        return value == null ? null : new JSONObject(value);
    }
}
