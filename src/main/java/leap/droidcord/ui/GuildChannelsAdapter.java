/*
 * Backs the channel list with the Vector it is given, held by reference, one row per channel. Each
 * row shows "#" and the channel name.
 */
package leap.droidcord.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import leap.droidcord.R;
import leap.droidcord.model.Channel;

/** Backs the channel list, one row per channel with its name. */
public class GuildChannelsAdapter extends BaseAdapter {
    private final Context context;
    private final Vector<Channel> channels;

    public GuildChannelsAdapter(Context context, Vector<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The channel id is the row id, so ids stay tied to channels when the order changes.
        return channels.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its text is reset.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.guild_menu_channel_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.guild_menu_channel_name)).setText("#" + channels.get(position).name);
        return convertView;
    }
}
