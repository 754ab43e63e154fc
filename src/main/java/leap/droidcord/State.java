/*
 * Holds the state that every screen shares: the HTTP client, API and icon cache built from saved
 * preferences, the loaded guilds, DMs and relationships, the selected conversation, and the
 * gateway's progress on member lists and presence. The constructor builds http before api and
 * icons, because API and IconCache are handed this State. Background work goes to executor.
 * Results must come back through handler, which is bound to the main looper, before they touch
 * views. error uses that route, so it can show a long toast from any thread.
 */
package leap.droidcord;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import leap.droidcord.model.Channel;
import leap.droidcord.model.DirectMessage;
import leap.droidcord.model.Guild;

/** What every screen shares, reached through MainActivity.s. */
public class State {
    /**
     * The application context, not the one passed in, so a State never keeps an activity alive.
     */
    final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts threads on demand and reuses idle ones, with no upper bound on their
     * number.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final HTTPClient http;
    public final API api;
    public final IconCache icons;

    public long myUserId;
    public final Vector<Guild> guilds = new Vector<Guild>();
    public final Vector<DirectMessage> directMessages = new Vector<DirectMessage>();
    /** The user id as a string to the relationship type: 1 friend, 3 incoming, 4 outgoing. */
    public final Hashtable<String, Integer> relationships = new Hashtable<String, Integer>();
    public boolean relationshipsFetched;

    /** The conversation that ChatActivity opens. */
    public boolean isDM;
    public Guild selectedGuild;
    public Channel selectedChannel;
    public DirectMessage selectedDm;

    public GatewayThread gateway;
    /**
     * Volatile so that a write from another thread, such as the gateway's, is seen by readers
     * without locking.
     */
    public volatile boolean gatewayReady;
    public long observedGuildMembersId;
    /**
     * Chunk counters for the guild in observedGuildMembersId; guildMembersComplete marks when all
     * chunks have arrived.
     */
    public int guildMemberChunkCount;
    public int guildMemberChunksLoaded;
    public boolean guildMembersComplete;
    public Runnable onGuildMembersChanged;
    public long observedDirectMessageUserId;
    public Runnable onDirectMessagePresenceChanged;

    /** Reads the token and the addresses that LoginActivity saved. */
    public State(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        http = new HTTPClient(prefs.getString("api", null), prefs.getString("token", null));
        api = new API(this);
        icons = new IconCache(this, prefs.getString("cdn", null));
    }

    public boolean gatewayActive() {
        // False before the thread starts and after it ends, as well as when there is no gateway.
        return gateway != null && gateway.isAlive();
    }

    public void runOnUiThread(Runnable runnable) {
        // post always queues the runnable, even on the main thread, so it runs later rather than
        // inline.
        handler.post(runnable);
    }

    public void error(final String message) {
        runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }});
    }
}
