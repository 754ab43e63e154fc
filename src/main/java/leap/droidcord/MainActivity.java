/*
 * Without a saved token this screen hands over to LoginActivity; otherwise it builds the shared
 * State, shows servers and DMs in two tabs and fills both in one background load. The tab lists
 * are given s.guilds and s.directMessages, and load fills those vectors on the UI thread before
 * notifying the adapters. Tapping a row opens the menu activity of that server or DM by its id.
 */
package leap.droidcord;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.Vector;

import leap.droidcord.model.DirectMessage;
import leap.droidcord.model.Guild;
import leap.droidcord.ui.HomeListAdapter;

/** The launcher: the account's servers and direct messages, in two tabs. */
public class MainActivity extends TabActivity {
    /**
     * Static so that ChatActivity and other screens reach the same State; it is replaced each time
     * this activity is created with a saved token.
     */
    public static State s;

    private HomeListAdapter<Guild> guildsAdapter;
    private HomeListAdapter<DirectMessage> directMessagesAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty token sends the user to sign-in and closes this screen before any
        // State is built.
        if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(this).getString("token", null))) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        s = new State(this);

        TabHost tabs = getTabHost();
        LayoutInflater.from(this).inflate(R.layout.activity_main, tabs.getTabContentView(), true);
        tabs.addTab(tabs.newTabSpec("servers")
                .setIndicator("Servidores", getResources().getDrawable(R.drawable.servers))
                .setContent(R.id.servers));
        tabs.addTab(tabs.newTabSpec("direct_messages")
                .setIndicator("Mensajes directos", getResources().getDrawable(R.drawable.direct))
                .setContent(R.id.direct_messages));

        // The adapters are given the State vectors directly; load fills those vectors and then
        // notifies the adapters.
        guildsAdapter = new HomeListAdapter<Guild>(this, s, s.guilds,
                R.layout.guild_list_item, R.id.guild_item_icon, R.id.guild_item_name) {
            protected String getName(Guild guild) {
                return guild.name;
            }
        };
        directMessagesAdapter = new HomeListAdapter<DirectMessage>(this, s, s.directMessages,
                R.layout.dm_list_item, R.id.dm_item_icon, R.id.dm_item_name) {
            protected String getName(DirectMessage dm) {
                return dm.name;
            }
        };
        ListView guildsList = (ListView) findViewById(R.id.servers);
        ListView directMessagesList = (ListView) findViewById(R.id.direct_messages);
        guildsList.setAdapter(guildsAdapter);
        directMessagesList.setAdapter(directMessagesAdapter);
        guildsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes s.guilds, the same vector the adapter was given.
                startActivity(GuildMenuActivity.createIntent(MainActivity.this, s.guilds.get(position).id));
            }
        });
        directMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(DirectMessageMenuActivity.createIntent(MainActivity.this, s.directMessages.get(position).id));
            }
        });
        load();
    }

    protected void onResume() {
        super.onResume();
        // A DM created from a server's member list joins s.directMessages while this screen is away.
        if (directMessagesAdapter != null) directMessagesAdapter.notifyDataSetChanged();
    }

    private void load() {
        // Copied to a local so that the background task keeps this State even if s is reassigned
        // meanwhile.
        final State state = s;
        state.executor.execute(new Runnable() { public void run() {
            try {
                // The three fetches run one after another; if any throws, none of the results is
                // applied.
                final long myUserId = state.api.fetchMyUserId();
                final Vector<Guild> guilds = state.api.fetchGuilds();
                final Vector<DirectMessage> directMessages = state.api.fetchDirectMessages();
                // The shared vectors and adapters are changed only on the UI thread.
                state.runOnUiThread(new Runnable() { public void run() {
                    state.myUserId = myUserId;
                    state.guilds.addAll(guilds);
                    state.directMessages.addAll(directMessages);
                    guildsAdapter.notifyDataSetChanged();
                    directMessagesAdapter.notifyDataSetChanged();
                }});
            } catch (Exception e) {
                e.printStackTrace();
                state.error(e.getMessage());
            }
        }});
    }
}
