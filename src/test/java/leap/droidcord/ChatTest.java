/*
 * Tests the chat screen against the service that AppTest starts with its seed data. openGeneral
 * walks the path a user takes: the home server list, then GuildMenuActivity, then ChatActivity,
 * and it waits until the two seeded messages are shown. The tests check the message rows with an
 * embed and a sound, sending text, an empty send that adds nothing, sending a chosen sound that
 * plays, and the toast shown when playback fails.
 */
package leap.droidcord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import leap.droidcord.widget.Embed;

public class ChatTest extends AppTest {
    /** #general of the first server, opened from its channel list; once its messages are shown. */
    private ListView openGeneral() {
        MainActivity home = home();
        click((ListView) home.findViewById(R.id.servers), 0);
        GuildMenuActivity menu = next(home, GuildMenuActivity.class);
        ListView channels = (ListView) menu.findViewById(R.id.guild_channels);
        // Channels load in the background, so the click waits until a row exists.
        waitFor(() -> channels.getAdapter().getCount() > 0);
        click(channels, 0);
        ListView messages = (ListView) next(menu, ChatActivity.class).findViewById(R.id.messages);
        // The seed holds two messages in this channel, so a count of 2 means loading has finished.
        waitFor(() -> messages.getAdapter().getCount() == 2);
        return messages;
    }

    private static View row(ListView messages, int position) {
        // Builds a fresh row with no view to recycle, so each call shows the current data.
        return messages.getAdapter().getView(position, null, messages);
    }

    @Test
    public void readsTheMessagesWithEmbedAndSoundOldestFirst() {
        ListView messages = openGeneral();
        View first = row(messages, 0);
        assertEquals("Beto", text(first, R.id.msg_author));
        assertEquals("Mirad esto", text(first, R.id.msg_content));
        // Only checks that a timestamp is shown, not its text.
        assertTrue(text(first, R.id.msg_timestamp).length() > 0);
        Embed embed = (Embed) ((android.view.ViewGroup) first.findViewById(R.id.msg_attachments)).getChildAt(0);
        assertEquals("Noticia del día", text(embed, R.id.embed_title));
        assertEquals("Abre la taberna nueva.", text(embed, R.id.embed_content));
        assertEquals("Diario Local", text(embed, R.id.embed_author));
        assertEquals("diario.example", text(embed, R.id.embed_site_name));

        View sound = row(messages, 1);
        assertEquals("carla", text(sound, R.id.msg_author));
        // A message that has only a sound hides its text view.
        assertEquals(View.GONE, sound.findViewById(R.id.msg_content).getVisibility());
        assertEquals("Ding", text(sound, R.id.audio_attachment_name));
    }

    @Test
    public void sendsTypedTextButNotAnEmptyComposer() throws Exception {
        ListView messages = openGeneral();
        ChatActivity chat = (ChatActivity) messages.getContext();
        // Sending with an empty composer comes first; the later wait for exactly 3 rows shows it
        // added nothing.
        chat.findViewById(R.id.msg_send).performClick();
        ((EditText) chat.findViewById(R.id.msg_composer)).setText("  Hola a todos ");
        chat.findViewById(R.id.msg_send).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 3);
        assertEquals("Ana", text(row(messages, 2), R.id.msg_author));
        assertEquals("Hola a todos", text(row(messages, 2), R.id.msg_content));
        assertEquals("", ((EditText) chat.findViewById(R.id.msg_composer)).getText().toString());
        // Reads the stored history back from the service. Splitting on "content" gives 4 parts for
        // 3 messages, so exactly one message was stored.
        String stored = MainActivity.s.http.get("/channels/211/messages?limit=50");
        assertTrue(stored.startsWith("[{") && stored.split("\"content\"").length == 4);
    }

    @Test
    public void sendsAChosenSoundWhichPlays() {
        ListView messages = openGeneral();
        ChatActivity chat = (ChatActivity) messages.getContext();
        chat.findViewById(R.id.app_sound_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The seed offers two sounds, and the first is named Campana.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertEquals("Campana", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> messages.getAdapter().getCount() == 3);
        View sent = row(messages, 2);
        assertEquals("Campana", text(sent, R.id.audio_attachment_name));

        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener only sees players created after it is set, so it must be set before the
        // click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Media info with duration 500 and preparation delay 0 lets the player prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        sent.findViewById(R.id.audio_play_button).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void aSoundThatCannotPlayShowsAnError() {
        ListView messages = openGeneral();
        // Null media info makes any player fail to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        row(messages, 1).findViewById(R.id.audio_play_button).performClick();
        // Runs the tasks posted to the main looper, so the toast from the failure is shown.
        idle(0);
        assertEquals(messages.getContext().getString(R.string.error_sound_playback), ShadowToast.getTextOfLatestToast());
    }
}
