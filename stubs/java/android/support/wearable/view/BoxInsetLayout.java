// Stand-in for the wearable view library's BoxInsetLayout, which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame the app finds by id to pad its content on square screens.
 */
public class BoxInsetLayout extends FrameLayout {

    /**
     * Applies no round-screen insets, unlike the library.
     */
    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
