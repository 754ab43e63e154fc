/*
 * Shows one conversation's messages and lets the user send text or sound messages. onCreate fixes
 * channelId from the current selection in the shared State, then loads recent messages on
 * s.executor and appends them on the UI thread; send adds the service's reply in the same way.
 * Changes to the messages vector are posted to the UI thread and followed by notifyDataSetChanged,
 * and MessagesAdapter reads that vector. Sound messages are built by AppSounds and, when
 * displayed, are shown as a play button that plays a bundled asset.
 */
package leap.droidcord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import cc.nnproject.json.JSONObject;

import leap.droidcord.data.AppSounds;
import leap.droidcord.model.Message;
import leap.droidcord.widget.Embed;

/** The messages of the conversation selected in s (a server channel or a DM), and the composer. */
public class ChatActivity extends Activity {
    private State s;
    private long channelId;
    /**
     * Read by the adapter on the UI thread; background tasks only post changes to it.
     */
    private final Vector<Message> messages = new Vector<Message>();
    private MessagesAdapter adapter;
    private EditText composer;
    private Drawable defaultAvatar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s = MainActivity.s;
        // MainActivity.s is static, and in the shown code only MainActivity.onCreate assigns it,
        // so it can be null here; with no state or no selected conversation the screen closes at
        // once.
        if (s == null || (s.isDM ? s.selectedDm == null : s.selectedChannel == null)) {
            finish();
            return;
        }
        // Captured once, so later changes to s.selectedDm or s.selectedChannel do not redirect
        // this screen's fetches or sends.
        channelId = s.isDM ? s.selectedDm.id : s.selectedChannel.id;
        setTitle(s.isDM ? s.selectedDm.name : "#" + s.selectedChannel.name);
        setContentView(R.layout.activity_chat);
        defaultAvatar = getResources().getDrawable(R.drawable.ic_launcher);
        adapter = new MessagesAdapter();
        ((ListView) findViewById(R.id.messages)).setAdapter(adapter);
        composer = (EditText) findViewById(R.id.msg_composer);
        findViewById(R.id.msg_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = composer.getText().toString().trim();
                // Input that is empty after trimming sends nothing.
                if (text.length() == 0) return;
                // The field is cleared before the request runs, not after it succeeds.
                composer.setText("");
                send(text);
            }
        });
        findViewById(R.id.app_sound_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseSound();
            }
        });
        s.executor.execute(new Runnable() { public void run() {
            try {
                final Vector<Message> loaded = s.api.fetchMessages(channelId);
                // The append is posted because the adapter's data must change on the UI thread,
                // not on the executor thread.
                s.runOnUiThread(new Runnable() { public void run() {
                    messages.addAll(loaded);
                    adapter.notifyDataSetChanged();
                }});
            } catch (Exception e) {
                e.printStackTrace();
                s.error(e.getMessage());
            }
        }});
    }

    private void send(final String content) {
        s.executor.execute(new Runnable() { public void run() {
            try {
                final Message sent = s.api.sendMessage(channelId, content);
                s.runOnUiThread(new Runnable() { public void run() {
                    messages.add(sent);
                    adapter.notifyDataSetChanged();
                }});
            } catch (Exception e) {
                s.error(e.getMessage());
            }
        }});
    }

    private void chooseSound() {
        final Vector<AppSounds.SoundInfo> sounds = AppSounds.getSounds(this);
        // With no sounds the user gets an error message and no dialog.
        if (sounds.isEmpty()) {
            s.error(getString(R.string.error_no_sounds));
            return;
        }
        String[] titles = new String[sounds.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = sounds.get(i).title;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.sound_menu_title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes titles, built in the same order as sounds, so the chosen
                        // title maps to its sound.
                        send(AppSounds.buildMessage(sounds.get(which).id));
                    }
                })
                .show();
    }

    private void playSound(String soundId) {
        AppSounds.SoundInfo sound = AppSounds.findById(this, soundId);
        // The player is released either on completion or in the catch below, so each call frees
        // its own instance.
        MediaPlayer player = new MediaPlayer();
        try {
            // An unknown id is thrown so that it reaches the same release and error path as a
            // failed load.
            if (sound == null) throw new IllegalArgumentException("No sound " + soundId);
            AssetFileDescriptor file = getAssets().openFd(sound.assetPath);
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The descriptor can be closed once setDataSource has taken its offset and length.
            file.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // prepare is synchronous, so playback starts only after the asset is loaded.
            player.prepare();
            player.start();
        } catch (Exception e) {
            player.release();
            s.error(getString(R.string.error_sound_playback));
        }
    }

    /** The local time of an ISO 8601 timestamp in UTC, as the service gives it. */
    private String formatTime(String timestamp) {
        try {
            // The pattern stops at seconds, and parse(String) need not consume the whole text, so
            // trailing fractions or an offset are ignored; the UTC zone fixes the instant before
            // the device's time format renders it in local time.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return DateFormat.getTimeFormat(this).format(iso.parse(timestamp));
        } catch (Exception e) {
            // Unparseable or null timestamps give an empty string, which setText still shows as a
            // visible, empty view.
            return "";
        }
    }

    private static void setText(View parent, int id, String text) {
        TextView view = (TextView) parent.findViewById(id);
        view.setText(text);
        // Only null hides the view; an empty string leaves it visible.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private class MessagesAdapter extends BaseAdapter {
        public int getCount() {
            return messages.size();
        }

        public Object getItem(int position) {
            return messages.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View row, ViewGroup parent) {
            // Rows are recycled, so every view in them is rewritten below.
            if (row == null) row = getLayoutInflater().inflate(R.layout.message, parent, false);
            Message message = messages.get(position);
            s.icons.load((ImageView) row.findViewById(R.id.msg_avatar), defaultAvatar, message, 32);
            setText(row, R.id.msg_author, message.authorName);
            setText(row, R.id.msg_timestamp, formatTime(message.timestamp));
            final String soundId = AppSounds.extractSoundId(message.content);
            // The text is hidden when it holds a sound reference, which is shown as a play button
            // instead, or when it is empty.
            setText(row, R.id.msg_content, soundId != null || message.content.length() == 0 ? null : message.content);
            LinearLayout attachments = (LinearLayout) row.findViewById(R.id.msg_attachments);
            // Clears the attachments of whatever message this recycled row showed before.
            attachments.removeAllViews();
            if (soundId != null) {
                View item = getLayoutInflater().inflate(R.layout.app_sound_message_item, attachments, false);
                AppSounds.SoundInfo sound = AppSounds.findById(ChatActivity.this, soundId);
                // An id with no bundled sound is still listed by its raw id; pressing play then
                // reports a playback error.
                setText(item, R.id.audio_attachment_name, sound != null ? sound.title : soundId);
                item.findViewById(R.id.audio_play_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        playSound(soundId);
                    }
                });
                attachments.addView(item);
            }
            for (int i = 0; i < message.embeds.size(); i++) {
                JSONObject data = message.embeds.getObject(i);
                Embed embed = (Embed) getLayoutInflater().inflate(R.layout.embed, attachments, false);
                JSONObject author = data.getObject("author", new JSONObject());
                JSONObject provider = data.getObject("provider", new JSONObject());
                setText(embed, R.id.embed_site_name, provider.getString("name", null));
                setText(embed, R.id.embed_author, author.getString("name", null));
                setText(embed, R.id.embed_title, data.getString("title", null));
                setText(embed, R.id.embed_content, data.getString("description", null));
                // The embed color has no alpha, so OR-ing 0xFF000000 makes it opaque: 0x00FF00
                // becomes 0xFF00FF00; with no color, 0x4F545C is used.
                embed.findViewById(R.id.embed_color).setBackgroundColor(0xFF000000 | data.getInt("color", 0x4F545C));
                attachments.addView(embed);
            }
            return row;
        }
    }
}
