/*
 * Robolectric tests for signing in and for the home screen. They check token validation and the
 * saved settings, the server and direct-message lists, where a tap on each list leads, and how a
 * refused token is reported. The tests point the app at the local chat service through its ports.
 */
package leap.droidcord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {
    @Test
    public void signInRefusesAnEmptyTokenAndSavesAGoodOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved token, the launcher sends the user to the login screen.
        LoginActivity login = next(launcher, LoginActivity.class);
        // Submitting with an empty token must flag the field and save nothing.
        login.findViewById(R.id.login_button).performClick();
        EditText token = (EditText) login.findViewById(R.id.token);
        assertEquals(login.getString(R.string.error_field_required), token.getError().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertNull(prefs.getString("token", null));

        EditText api = (EditText) login.findViewById(R.id.api_url);
        assertEquals(login.getString(R.string.api_url_default), api.getText().toString());
        token.setText("token-ana");
        // The API URL ends in /api/v9 because the service routes only paths under that prefix to
        // its API. The CDN URL uses the same port because one HTTP server serves both.
        api.setText("http://127.0.0.1:" + service.apiPort() + "/api/v9");
        ((EditText) login.findViewById(R.id.gateway_url)).setText("ws://127.0.0.1:" + service.gatewayPort());
        ((EditText) login.findViewById(R.id.cdn_url)).setText("http://127.0.0.1:" + service.apiPort());
        login.findViewById(R.id.login_button).performClick();
        // A valid submit saves both the token and the gateway URL, and the home screen is started
        // next.
        assertEquals("token-ana", prefs.getString("token", null));
        assertEquals("ws://127.0.0.1:" + service.gatewayPort(), prefs.getString("gateway", null));
        next(login, MainActivity.class);
        // Loading ends with both of the signed-in user's servers listed.
        waitFor(() -> MainActivity.s.guilds.size() == 2);
    }

    @Test
    public void homeListsServersAndDirectMessagesAndATapOpensTheirMenu() {
        MainActivity home = home();
        // The direct messages arrive asynchronously, so the test waits for them before reading
        // either list.
        waitFor(() -> MainActivity.s.directMessages.size() > 0);
        ListView servers = (ListView) home.findViewById(R.id.servers);
        ListView dms = (ListView) home.findViewById(R.id.direct_messages);
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("Plaza Grande", rowText(servers, 1, R.id.guild_item_name));
        assertEquals(4, dms.getAdapter().getCount());
        assertEquals("Beto", rowText(dms, 0, R.id.dm_item_name));
        // Row 3 shows a group's own name rather than a recipient's.
        assertEquals("Amigos", rowText(dms, 3, R.id.dm_item_name));
        assertEquals(100L, MainActivity.s.myUserId);

        click(servers, 1);
        Intent intent = peekStarted(home);
        assertEquals(GuildMenuActivity.class.getName(), intent.getComponent().getClassName());
        // The tap passes the server's id, 300, to the menu screen.
        assertEquals(300L, intent.getLongExtra("guildId", 0));
        // Taking the started intent off the queue lets next() below see the one that the DM tap
        // starts.
        shadowOf((android.app.Activity) home).getNextStartedActivity();
        click(dms, 0);
        assertEquals("Beto", next(home, DirectMessageMenuActivity.class).getTitle().toString());
    }

    @Test
    public void aRefusedTokenShowsTheServiceMessage() {
        // An unknown token matches no user, so the service answers 401 with the message "401:
        // Unauthorized". The app is expected to show that message unchanged in a toast.
        signIn("no-such-token", service.gatewayPort());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("401: Unauthorized", ShadowToast.getTextOfLatestToast());
    }
}
