/*
 * Stand-in for a library array map (not served by the package registries): a plain HashMap.
 */
package l;

import java.util.HashMap;

public class h_2<K, V> extends HashMap<K, V> {
}
