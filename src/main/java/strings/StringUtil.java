/*
 * Joins strings through a single StringBuilder.
 */
package strings;

public class StringUtil {

    /**
     * Joins the parts in order; a null part is written as "null", as string concatenation does.
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        // concat() with no parts returns "".
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
