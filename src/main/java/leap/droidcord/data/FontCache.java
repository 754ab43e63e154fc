/*
 * Loads the Storopia font from assets on first use and keeps it for later calls. If loading
 * throws, Typeface.DEFAULT is cached instead and is never retried.
 */
package leap.droidcord.data;

import android.content.Context;
import android.graphics.Typeface;

public final class FontCache {
    private static Typeface storopia;

    private FontCache() {
    }

    public static Typeface getStoropia(Context context) {
        if (storopia != null) {
            return storopia;
        }
        try {
            storopia = Typeface.createFromAsset(context.getAssets(), "fonts/Storopia.ttf");
        } catch (Exception e) {
            storopia = Typeface.DEFAULT;
        }
        return storopia;
    }
}
