package leap.droidcord;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.net.URL;
import java.util.Hashtable;

import leap.droidcord.model.HasIcon;

/** Server icons and avatars from the CDN saved at sign-in, cached by item and size. */
public class IconCache {
    private final State s;
    private final String cdn;
    private final Hashtable<String, Bitmap> cache = new Hashtable<String, Bitmap>();

    IconCache(State s, String cdn) {
        this.s = s;
        this.cdn = cdn;
    }

    public Bitmap get(HasIcon item, int size) {
        String path = path(item, size);
        return path == null ? null : cache.get(path);
    }

    /**
     * Shows the fallback, then the image once fetched. The view is tagged with the path it waits
     * for, so a recycled row never receives another item's image.
     */
    public void load(final ImageView view, Drawable fallback, HasIcon item, int size) {
        final String path = path(item, size);
        view.setTag(path);
        Bitmap cached = path == null ? null : cache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(fallback);
        if (path == null) return;
        s.executor.execute(new Runnable() { public void run() {
            try {
                byte[] data = HTTPClient.readAll(new URL(cdn + path).openStream());
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) return;
                cache.put(path, bitmap);
                s.runOnUiThread(new Runnable() { public void run() {
                    if (path.equals(view.getTag())) view.setImageBitmap(bitmap);
                }});
            } catch (Exception e) {
                // The fallback stays.
            }
        }});
    }

    private static String path(HasIcon item, int size) {
        if (item.getIconHash() == null) return null;
        return "/" + item.getIconType() + "/" + item.getIconID() + "/" + item.getIconHash() + ".png?size=" + size;
    }
}
