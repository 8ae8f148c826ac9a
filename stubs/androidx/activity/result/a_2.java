/*
 * Stand-in for a library string helper (not served by the package registries): a(String) starts a
 * StringBuilder holding the text.
 */
package androidx.activity.result;

public class a_2 {
    public static StringBuilder a(String text) {
        return new StringBuilder(text);
    }
}
