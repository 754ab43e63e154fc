/*
 * Robolectric tests for the server menu that the home screen's server list opens. They cover its
 * overview header, its channels tab, its members tab and the chats that a tapped channel or member
 * leads to. Each test opens the menu through open(position). Content arrives from the local chat
 * service asynchronously, so the tests poll with waitFor before asserting. Timeout cases advance
 * the main looper's clock with idle. They cut the service off by signing in against a port whose
 * ServerSocket has already been closed, so connections there are refused.
 */
package leap.droidcord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import leap.droidcord.data.FontCache;

public class GuildMenuTest extends AppTest {
    /** The server menu as MainActivity's list opens it. */
    private GuildMenuActivity open(int position) {
        MainActivity home = home();
        // Row 0 is the server the overview test expects to be named Taberna, and row 1 is the one
        // the large-server test opens.
        click((ListView) home.findViewById(R.id.servers), position);
        return next(home, GuildMenuActivity.class);
    }

    private ListView members(GuildMenuActivity menu) {
        // The tab is switched before the list is read. The overview test expects the member count
        // only after this switch, so the switch is what leads to members being loaded.
        menu.getTabHost().setCurrentTabByTag("members");
        return (ListView) menu.findViewById(R.id.guild_members);
    }

    @Test
    public void overviewShowsIconNameInStoropiaAndCounts() {
        GuildMenuActivity menu = open(0);
        TextView name = (TextView) menu.findViewById(R.id.guild_overview_name);
        assertEquals("Taberna", name.getText().toString());
        assertSame(FontCache.getStoropia(menu), name.getTypeface());
        // The channel count is filled in some time after the menu opens, so the test polls instead
        // of asserting at once.
        waitFor(() -> text(menu, R.id.guild_overview_meta).equals("3 canales"));
        ImageView icon = (ImageView) menu.findViewById(R.id.guild_overview_icon);
        // Waiting for a BitmapDrawable means the fetched icon image has been set on the view.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        members(menu);
        // Once members load, the meta line gains their count after a middle dot, going from 3
        // channels to 3 channels and 4 members.
        waitFor(() -> text(menu, R.id.guild_overview_meta).equals("3 canales · 4 miembros"));
    }

    @Test
    public void channelsTabListsVisibleTextChannelsInOrderAndOpensTheChat() {
        GuildMenuActivity menu = open(0);
        ListView channels = (ListView) menu.findViewById(R.id.guild_channels);
        waitFor(() -> channels.getAdapter().getCount() > 0);
        // The count is checked right after it first turns nonzero, so all three rows are expected
        // to arrive together rather than one by one.
        assertEquals(3, channels.getAdapter().getCount());
        assertEquals("#general", rowText(channels, 0, R.id.guild_menu_channel_name));
        assertEquals("#anuncios", rowText(channels, 1, R.id.guild_menu_channel_name));
        assertEquals("#mods", rowText(channels, 2, R.id.guild_menu_channel_name));
        // Tapping the third row, #mods, has to select channel 212 before the chat opens.
        click(channels, 2);
        next(menu, ChatActivity.class);
        assertEquals(212L, MainActivity.s.selectedChannel.id);
    }

    @Test
    public void membersTabListsChunkedMembersSortedWithPresenceAndActivity() {
        ListView list = members(open(0));
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Betito comes ahead of Ana, so the order is not by name alone; the test name ties it to
        // presence.
        assertEquals("Betito", rowText(list, 0, R.id.guild_member_name));
        assertEquals("Jugando a Minecraft", rowText(list, 0, R.id.guild_member_secondary));
        assertEquals("Ana", rowText(list, 1, R.id.guild_member_name));
        assertEquals("carla", rowText(list, 2, R.id.guild_member_name));
        assertEquals("Darío", rowText(list, 3, R.id.guild_member_name));
        // For Darío, the second line holds the username dario, which differs from the display name
        // shown above it.
        assertEquals("dario", rowText(list, 3, R.id.guild_member_secondary));
    }

    @Test
    public void aLargeServerFallsBackToTheSubscription() {
        GuildMenuActivity menu = open(1);
        ListView list = members(menu);
        waitFor(() -> MainActivity.s.gatewayReady);
        // Two seconds after the gateway is ready, the large server still has no members. By nine
        // seconds the fallback has filled three rows, so it takes effect somewhere between those
        // two times.
        idle(2000);
        assertEquals(0, list.getAdapter().getCount());
        idle(7000);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Beto", rowText(list, 0, R.id.guild_member_name));
        assertEquals("Jugando a Tetris", rowText(list, 1, R.id.guild_member_secondary));
        assertEquals("Ana", rowText(list, 2, R.id.guild_member_name));
    }

    @Test
    public void membersFailAfterThirtySecondsWhenNothingAnswers() throws Exception {
        GuildMenuActivity menu = open(0);
        // Port 0 binds a free port, and closing it right after sign-in leaves a port that refuses
        // connections, so no request is ever answered.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        signIn("token-ana", closed.getLocalPort());
        closed.close();
        members(menu);
        // The listener being set shows the menu has started its member request before the clock is
        // moved.
        waitFor(() -> MainActivity.s.onGuildMembersChanged != null);
        // At 29 seconds the screen must still show the loading text. Another 1.5 seconds passes
        // the 30-second limit, which must bring the error toast and the empty-list text.
        idle(29000);
        assertEquals(menu.getString(R.string.guild_loading_members), text(menu, R.id.guild_members_empty));
        idle(1500);
        assertEquals(menu.getString(R.string.error_loading_members), ShadowToast.getTextOfLatestToast());
        assertEquals(menu.getString(R.string.guild_empty_members), text(menu, R.id.guild_members_empty));
    }

    @Test
    public void leavingWhileTheGatewayIsNotReadyStopsTheMemberRequestRetries() throws Exception {
        MainActivity home = home();
        click((ListView) home.findViewById(R.id.servers), 0);
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        signIn("token-ana", closed.getLocalPort());
        closed.close();
        // The screen is built through a controller from the intent the home screen started, so the
        // test can pause, stop and destroy it itself.
        ActivityController<GuildMenuActivity> screen = Robolectric.buildActivity(GuildMenuActivity.class,
                peekStarted(home)).setup();
        members(screen.get());
        waitFor(() -> MainActivity.s.onGuildMembersChanged != null);
        idle(1000);
        // Destroying the screen while member requests keep retrying must cancel them. The check
        // below fails if any main-looper task is still due after the current time.
        screen.pause().stop().destroy();
        idle(1000);
        // Icons may still land from other threads, but nothing is left to run later.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis());
    }

    @Test
    public void aMemberTappedOpensTheirDmCreatingItWhenThereIsNone() {
        GuildMenuActivity menu = open(0);
        ListView list = members(menu);
        waitFor(() -> list.getAdapter().getCount() == 4);
        click(list, 0);
        // Betito already has DM 400, so the menu opens it directly by its id.
        assertEquals(400L, next(menu, DirectMessageMenuActivity.class).getIntent().getLongExtra("dmId", 0));

        click(list, 2);
        // Carla has no DM yet, so one is created first and the screen opens only after the service
        // replies, hence the wait.
        waitFor(() -> peekStarted(menu) != null);
        DirectMessageMenuActivity dm = next(menu, DirectMessageMenuActivity.class);
        assertEquals("carla", dm.getTitle().toString());
        // The created DM must be added to the home list and made the selected one.
        assertTrue(MainActivity.s.directMessages.contains(MainActivity.s.selectedDm));
    }

    @Test
    public void aFailedDmCreationOpensTheMemberByUserId() {
        GuildMenuActivity menu = open(0);
        ListView list = members(menu);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // With the service stopped, DM creation fails, and the menu falls back to a screen keyed
        // by the member's user id, which is 103 for Darío.
        service.stop();
        click(list, 3);
        waitFor(() -> peekStarted(menu) != null);
        DirectMessageMenuActivity dm = next(menu, DirectMessageMenuActivity.class);
        assertEquals(103L, dm.getIntent().getLongExtra("userId", 0));
        assertEquals("Darío", text(dm, R.id.dm_overview_name));
    }
}
