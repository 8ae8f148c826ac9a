/*
 * Closes a Cursor that may be null and swallows any exception that close throws, so callers can
 * use it in finally blocks.
 */
package app.util;

import android.database.Cursor;

public class CursorUtil {

    /**
     * Closes the cursor if there is one; a failure while closing is ignored.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (Exception ignored) {
        }
    }
}
