/*
 * Adapts a Vector of icon-bearing items to a list; a subclass supplies only getName. Each row
 * inflates the given layout and finds its icon and name views by the ids passed in. The icon is
 * loaded through state.icons, with the launcher icon shown as the default.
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
import leap.droidcord.model.HasIcon;

/** A home list row: icon and name. The caller's vector is kept by reference. */
public abstract class HomeListAdapter<T extends HasIcon> extends BaseAdapter {
    private final Context context;
    private final State state;
    private final Vector<T> items;
    private final int layout, iconId, nameId;
    private final Drawable defaultIcon;

    public HomeListAdapter(Context context, State state, Vector<T> items, int layout, int iconId, int nameId) {
        this.context = context;
        this.state = state;
        this.items = items;
        this.layout = layout;
        this.iconId = iconId;
        this.nameId = nameId;
        // Loaded once and shared by every row as the fallback image.
        defaultIcon = context.getResources().getDrawable(R.drawable.ic_launcher);
    }

    protected abstract String getName(T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so an id does not follow an item when the vector changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        T item = items.get(position);
        // A recycled row gets a new load for its new item at size 64.
        state.icons.load((ImageView) convertView.findViewById(iconId), defaultIcon, item, 64);
        ((TextView) convertView.findViewById(nameId)).setText(getName(item));
        return convertView;
    }
}
