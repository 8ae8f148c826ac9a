/*
 * Stand-in for the Material Components swipe-to-dismiss behaviour (not served by the package
 * registries): only the members SwipeDismissDelegate uses.
 */
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior {
    /** The swipe direction: 0 start to end, 1 end to start. */
    public int c;

    /** The listener told of a dismissed view, or null. */
    public OnDismissListener listener;

    public interface OnDismissListener {
        void onDismiss(View view);
    }

    /** Whether the view may be dismissed by a swipe: any view may. */
    public boolean s(View view) {
        return true;
    }
}
