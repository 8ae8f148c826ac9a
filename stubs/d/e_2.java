/*
 * Stand-in for the support library's base activity that MainActivity extends (not served by the
 * package registries). It is a plain platform Activity.
 */
package d;

import android.app.Activity;

public class e_2 extends Activity {
}
