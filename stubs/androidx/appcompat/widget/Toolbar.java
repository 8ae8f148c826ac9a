/*
 * Stand-in for the AppCompat Toolbar (not served by the package registries): the platform Toolbar,
 * which adds its title as a TextView child.
 */
package androidx.appcompat.widget;

import android.content.Context;

public class Toolbar extends android.widget.Toolbar {
    /**
     * Lacks AppCompat's AttributeSet constructors.
     */
    public Toolbar(Context context) {
        super(context);
    }
}
