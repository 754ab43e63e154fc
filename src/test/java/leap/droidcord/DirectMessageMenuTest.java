/*
 * Tests the DM menu that opens from the home DM list. Rows follow the seed order: Beto, Fede, Eva,
 * then a group. The tests cover the overview's name, username and bio, the switch to the chat tab,
 * where presence comes from, the timeout when the gateway cannot be reached, and the friend
 * buttons. The friend tests check results on the service itself through /users/@me/relationships,
 * not only on screen.
 */
package leap.droidcord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DirectMessageMenuTest extends AppTest {
    /** The DM menu as MainActivity's list opens it. */
    private DirectMessageMenuActivity open(MainActivity home, int position) {
        ListView dms = (ListView) home.findViewById(R.id.direct_messages);
        // The DM list fills in the background, so the click waits until the row exists.
        waitFor(() -> dms.getAdapter().getCount() > position);
        click(dms, position);
        return next(home, DirectMessageMenuActivity.class);
    }

    private static boolean shown(DirectMessageMenuActivity dm, int id) {
        return dm.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void overviewShowsNameUsernameAndBioAndTheChatTabOpensTheChat() {
        MainActivity home = home();
        DirectMessageMenuActivity dm = open(home, 0);
        assertEquals("Beto", text(dm, R.id.dm_overview_name));
        assertEquals("@beto", text(dm, R.id.dm_overview_meta));
        // The bio arrives from a later request, so the test waits for it.
        waitFor(() -> text(dm, R.id.dm_overview_bio).equals("Juego por las tardes."));
        dm.getTabHost().setCurrentTabByTag("chat");
        next(dm, ChatActivity.class);
        // Opening the chat tab sets the first DM, id 400, as the selected conversation.
        assertEquals(400L, MainActivity.s.selectedDm.id);

        DirectMessageMenuActivity fede = open(home, 1);
        // Fede has no bio, so its view ends hidden.
        waitFor(() -> !shown(fede, R.id.dm_overview_bio));
        DirectMessageMenuActivity group = open(home, 3);
        // A group shows "Grupo" in place of a username, and hides both the presence row and the
        // friend buttons.
        assertEquals("Grupo", text(group, R.id.dm_overview_meta));
        assertFalse(shown(group, R.id.dm_overview_presence_row));
        assertFalse(shown(group, R.id.dm_overview_friend_buttons));
    }

    @Test
    public void presenceComesFromLoadedMembersElseFromTheGateway() {
        MainActivity home = home();
        DirectMessageMenuActivity beto = open(home, 0);
        // Beto's presence has to arrive before it is shown, so the test waits for it.
        waitFor(() -> text(beto, R.id.dm_overview_presence_text).equals("En línea"));
        assertEquals("Jugando a Minecraft", text(beto, R.id.dm_overview_activity_text));

        click((ListView) home.findViewById(R.id.servers), 0);
        GuildMenuActivity guild = next(home, GuildMenuActivity.class);
        guild.getTabHost().setCurrentTabByTag("members");
        // Opening the members tab loads all 4 members of the server, along with their presence.
        waitFor(() -> ((ListView) guild.findViewById(R.id.guild_members)).getAdapter().getCount() == 4);
        // Clearing the DM's own presence makes the reopened menu fall back to the loaded member's
        // status.
        MainActivity.s.directMessages.get(0).presenceStatus = null;
        assertEquals("En línea", text(open(home, 0), R.id.dm_overview_presence_text));
    }

    @Test
    public void presenceIsOfflineWhenTheLookupTimesOut() throws Exception {
        MainActivity home = home();
        // Points the saved gateway address at a port that is freed right after, so a new
        // connection to it fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        signIn("token-ana", closed.getLocalPort());
        closed.close();
        DirectMessageMenuActivity fede = open(home, 1);
        // The text still reads unknown after 4000 ms and reads offline after 1500 ms more, so the
        // lookup gives up between 4 and 5.5 seconds.
        idle(4000);
        assertEquals("Estado desconocido", text(fede, R.id.dm_overview_presence_text));
        idle(1500);
        assertEquals("Desconectado", text(fede, R.id.dm_overview_presence_text));
    }

    @Test
    public void addingAFriendShowsPendingWhichCancels() throws Exception {
        DirectMessageMenuActivity fede = open(home(), 1);
        waitFor(() -> shown(fede, R.id.dm_overview_friend_buttons));
        fede.findViewById(R.id.dm_friend_add).performClick();
        // Pending shows at once, and the service already lists a relationship with user 105.
        assertTrue(shown(fede, R.id.dm_friend_pending));
        assertTrue(MainActivity.s.http.get("/users/@me/relationships").contains("\"105\""));
        // Clicking pending cancels the request, and the relationship with 105 is gone again.
        fede.findViewById(R.id.dm_friend_pending).performClick();
        waitFor(() -> shown(fede, R.id.dm_friend_add));
        assertFalse(MainActivity.s.http.get("/users/@me/relationships").contains("\"105\""));
    }

    @Test
    public void aFriendIsRemovedOnlyAfterConfirming() throws Exception {
        DirectMessageMenuActivity beto = open(home(), 0);
        waitFor(() -> shown(beto, R.id.dm_overview_friend_buttons));
        // Removing a friend first asks for confirmation, and the test reads the dialog's message.
        beto.findViewById(R.id.dm_friend_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(beto.getString(R.string.friend_delete_confirm_msg),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        // Only the positive button removes the friend, and the check afterwards is that user 101
        // is no longer listed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(beto, R.id.dm_friend_add));
        assertFalse(MainActivity.s.http.get("/users/@me/relationships").contains("\"101\""));
    }

    @Test
    public void aRefusedFriendRequestShowsWhy() {
        // The service refuses a friend request to Eva.
        DirectMessageMenuActivity eva = open(home(), 2);
        waitFor(() -> shown(eva, R.id.dm_overview_friend_buttons));
        eva.findViewById(R.id.dm_friend_add).performClick();
        // Runs the posted toast before the test reads it.
        idle(0);
        assertEquals(eva.getString(R.string.error_friend_request_restricted), ShadowToast.getTextOfLatestToast());
        // After the refusal, the add button stays in place.
        assertTrue(shown(eva, R.id.dm_friend_add));
    }
}
