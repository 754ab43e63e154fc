/*
 * Binds a Vector of GuildMember objects to list rows, inflating the guild_menu_member_item layout
 * and filling in each member's avatar, presence dot, display name and a second line of text. The
 * vector passed in is read directly, with no copy, so count, item and id lookups all index into
 * that same vector. Row views are recycled through a ViewHolder kept in each view's tag. Drawables
 * shared by every row are loaded once in the constructor.
 */
package leap.droidcord.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import leap.droidcord.R;
import leap.droidcord.State;
import leap.droidcord.model.GuildMember;

public class GuildMembersAdapter extends BaseAdapter {

    private final Context context;
    private final State state;
    private final Vector<GuildMember> members;

    private final Drawable defaultAvatar, activePresence, inactivePresence;
    private final Drawable gamepadIcon;

    public GuildMembersAdapter(Context context, State state, Vector<GuildMember> members) {
        this.context = context;
        this.state = state;
        this.members = members;

        // Get icons ready before hand for better performance.
        defaultAvatar = context.getResources().getDrawable(R.drawable.ic_launcher);
        activePresence = context.getResources().getDrawable(R.drawable.members_active);
        inactivePresence = context.getResources().getDrawable(R.drawable.members_active_no);
        gamepadIcon = context.getResources().getDrawable(R.drawable.member_gamepad);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the member's own id field rather than the position, so ids stay tied to
        // members.
        return members.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a fresh row is inflated and searched with findViewById; a recycled row gets its
        // cached child views back from the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.guild_menu_member_item, parent, false);
            holder = new ViewHolder();

            holder.icon = convertView.findViewById(R.id.guild_member_icon);
            holder.presence = convertView.findViewById(R.id.guild_member_presence);
            holder.name = convertView.findViewById(R.id.guild_member_name);
            holder.activityIcon = convertView.findViewById(R.id.guild_member_activity_icon);
            holder.secondary = convertView.findViewById(R.id.guild_member_secondary);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        GuildMember member = (GuildMember)getItem(position);

        // Avatar loading goes through the shared icon loader in state, with the preloaded default
        // avatar and a size of 64.
        state.icons.load(holder.icon, defaultAvatar, member, 64);
        holder.presence.setImageDrawable(member.isActive() ? activePresence : inactivePresence);
        holder.name.setText(member.getDisplayName());

        // Both branches set the activity icon's visibility and the secondary text, because a
        // recycled row may still show the previous member's activity.
        if(member.hasActivity()) {
            holder.activityIcon.setVisibility(View.VISIBLE);
            holder.activityIcon.setImageDrawable(gamepadIcon);
            holder.secondary.setText("Jugando a " + member.getActivityName());
        } else {
            holder.activityIcon.setVisibility(View.GONE);
            holder.secondary.setText(member.getSecondaryName());
        }

        // Selection is set on every bind, since a TextView only runs marquee scrolling while
        // selected, if its layout uses that ellipsizing.
        holder.name.setSelected(true);
        holder.secondary.setSelected(true);

        return convertView;
    }

    /**
     * Caches one row's five child views so that rebinding a recycled row needs no lookups.
     */
    private static class ViewHolder {
        ImageView icon;
        ImageView presence;
        TextView name;
        ImageView activityIcon;
        TextView secondary;
    }
}
