/*
 * A LinearLayout subclass that adds no behaviour, usable from code or from XML layouts.
 */
package leap.droidcord.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Embed extends LinearLayout {
    public Embed(Context context) {
        super(context);
    }

    public Embed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
