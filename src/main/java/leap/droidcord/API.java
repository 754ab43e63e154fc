/*
 * Wraps the service's REST endpoints over s.http: each method builds a path, sends it, and turns
 * the JSON reply into model objects or raw JSONObjects. The blocking fetches let errors reach the
 * caller, while the a-prefixed methods catch them and report through s.error or a null result.
 * aCreateDirectMessage and aFetchRelationships also write into shared State collections, so their
 * callbacks can read the updated s.directMessages or s.relationships.
 */
package leap.droidcord;

import java.util.Vector;
import java.util.concurrent.ExecutionException;

import cc.nnproject.json.JSON;
import cc.nnproject.json.JSONArray;
import cc.nnproject.json.JSONObject;

import leap.droidcord.model.DirectMessage;
import leap.droidcord.model.Guild;
import leap.droidcord.model.Message;

/**
 * The service's API calls. Those named a... run on s.executor and hand their result to the
 * callback on that thread; the others block and throw.
 */
public class API {
    public interface Callback<T> {
        void call(T result);
    }

    private final State s;

    API(State s) {
        this.s = s;
    }

    /**
     * The service gives the id as a JSON string, so it is parsed to a long; a non-numeric id
     * throws NumberFormatException to the caller.
     */
    public long fetchMyUserId() throws Exception {
        return Long.parseLong(JSON.getObject(s.http.get("/users/@me")).getString("id"));
    }

    public Vector<Guild> fetchGuilds() throws Exception {
        JSONArray data = JSON.getArray(s.http.get("/users/@me/guilds"));
        Vector<Guild> guilds = new Vector<Guild>();
        for (int i = 0; i < data.size(); i++) {
            guilds.add(new Guild(data.getObject(i)));
        }
        return guilds;
    }

    /** One-to-one and group DMs. */
    public Vector<DirectMessage> fetchDirectMessages() throws Exception {
        JSONArray data = JSON.getArray(s.http.get("/users/@me/channels"));
        Vector<DirectMessage> dms = new Vector<DirectMessage>();
        for (int i = 0; i < data.size(); i++) {
            dms.add(new DirectMessage(s, data.getObject(i)));
        }
        return dms;
    }

    /** The channel's recent messages, oldest first. */
    public Vector<Message> fetchMessages(long channelId) throws Exception {
        JSONArray data = JSON.getArray(s.http.get("/channels/" + channelId + "/messages?limit=50"));
        Vector<Message> messages = new Vector<Message>();
        // Walking from the last index reverses the response order: a response ordered [c, b, a]
        // yields [a, b, c].
        for (int i = data.size() - 1; i >= 0; i--) {
            messages.add(new Message(data.getObject(i)));
        }
        return messages;
    }

    public Message sendMessage(long channelId, String content) throws Exception {
        JSONObject body = new JSONObject();
        body.put("content", content);
        // The returned Message is built from the service's reply, not from the local content, so
        // it carries whatever fields the service filled in.
        return new Message(JSON.getObject(s.http.send("POST", "/channels/" + channelId + "/messages", body)));
    }

    /** The DM, existing or new, is put in s.directMessages; the callback gets null on failure. */
    public void aCreateDirectMessage(final long userId, final Callback<DirectMessage> callback) {
        s.executor.execute(new Runnable() { public void run() {
            DirectMessage dm = null;
            try {
                JSONObject body = new JSONObject();
                // recipient_id is sent as a string, the same form in which ids arrive in
                // responses.
                body.put("recipient_id", String.valueOf(userId));
                dm = new DirectMessage(s, JSON.getObject(s.http.send("POST", "/users/@me/channels", body)));
                // Locking the vector keeps the check-then-add atomic against other code that
                // synchronizes on it.
                synchronized (s.directMessages) {
                    for (int i = 0; i < s.directMessages.size(); i++) {
                        // When a DM with the same id is already listed, that instance replaces the
                        // new one, so the caller gets the object the lists already hold; an
                        // existing DM with id 7 makes contains true below, and nothing is added.
                        if (s.directMessages.get(i).id == dm.id) dm = s.directMessages.get(i);
                    }
                    if (!s.directMessages.contains(dm)) s.directMessages.add(dm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on the executor thread whether the request succeeded or not; callers that touch
            // views must post to the UI thread themselves.
            callback.call(dm);
        }});
    }

    public void aFetchRelationships(final Runnable done) {
        s.executor.execute(new Runnable() { public void run() {
            try {
                JSONArray data = JSON.getArray(s.http.get("/users/@me/relationships"));
                // Cleared only after the request succeeded, so a failed request leaves the
                // previous map as it was.
                s.relationships.clear();
                for (int i = 0; i < data.size(); i++) {
                    JSONObject relationship = data.getObject(i);
                    // Keys are the id strings; a missing type is stored as 0.
                    s.relationships.put(relationship.getString("id"), Integer.valueOf(relationship.getInt("type", 0)));
                }
            } catch (Exception e) {
                s.error(e.getMessage());
            }
            // done runs on the executor thread whether or not the fetch succeeded.
            done.run();
        }});
    }

    /**
     * Blocks until the service answers (the request itself runs on s.executor, off the UI thread);
     * a refusal throws with the matching error_friend_request_* text.
     */
    public void sendFriendRequest(final long userId, String username, String discriminator) throws Exception {
        try {
            // get() blocks the calling thread until the request finishes; an InterruptedException
            // is not caught here and propagates unchanged.
            s.executor.submit(new java.util.concurrent.Callable<String>() { public String call() throws Exception {
                return s.http.send("PUT", "/users/@me/relationships/" + userId, new JSONObject());
            }}).get();
        } catch (ExecutionException e) {
            // Network and parsing failures carry no service body, so they all map to the generic
            // text.
            if (!(e.getCause() instanceof HTTPClient.ServiceException)) {
                throw new Exception(s.context.getString(R.string.error_friend_request_generic));
            }
            JSONObject body = ((HTTPClient.ServiceException) e.getCause()).body;
            int code = body.getInt("code", 0);
            // captcha_key is checked first, so a captcha reply wins over any code; otherwise 80000
            // picks the restricted text, 80004 the discriminator text, and any other code,
            // including a missing one read as 0, the generic text.
            int text = body.has("captcha_key") ? R.string.error_friend_request_captcha
                    : code == 80000 ? R.string.error_friend_request_restricted
                    : code == 80004 ? R.string.error_friend_request_discriminator
                    : R.string.error_friend_request_generic;
            throw new Exception(s.context.getString(text));
        }
    }

    /** Removes a friend or cancels a request; done runs only when the service accepted. */
    public void aRemoveFriend(final long userId, final Runnable done) {
        s.executor.execute(new Runnable() { public void run() {
            try {
                // A null body means no Content-Type and no output stream on the request.
                s.http.send("DELETE", "/users/@me/relationships/" + userId, null);
                // Skipped when the send throws; it runs on the executor thread.
                done.run();
            } catch (Exception e) {
                s.error(e.getMessage());
            }
        }});
    }

    public void aFetchUserProfile(long userId, Callback<JSONObject> callback) {
        fetchObject("/users/" + userId + "/profile", callback);
    }

    public void aFetchUserInfo(long userId, Callback<JSONObject> callback) {
        fetchObject("/users/" + userId, callback);
    }

    /** The callback gets null on failure. */
    private void fetchObject(final String path, final Callback<JSONObject> callback) {
        s.executor.execute(new Runnable() { public void run() {
            JSONObject result = null;
            try {
                result = JSON.getObject(s.http.get(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.call(result);
        }});
    }
}
