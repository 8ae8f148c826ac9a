/*
 * Stand-in for a library accessibility action command (not served by the package registries):
 * a(view, arguments) performs the action on the view.
 */
package g0;

import android.view.View;

public interface d_2 {
    boolean a(View view, a_2 arguments);

    /** The arguments an action is performed with. */
    abstract class a_2 {
    }
}
