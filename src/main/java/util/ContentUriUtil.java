/*
 * Reads a file path from a content Uri by querying its "_data" column. Every failure is folded
 * into a null result.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.util.CursorUtil;

public class ContentUriUtil {

    /**
     * Returns the "_data" column of the first row the query gives, or null when there is no row,
     * no such column or the query fails. The cursor is always closed.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Projecting only "_data" keeps the cursor to the one needed column; selection and
            // selectionArgs pass through unchanged.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex gives -1 when the provider omits the column.
                int index = cursor.getColumnIndex("_data");
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any exception from the query is printed and the method falls through to null.
            e.printStackTrace();
        } finally {
            // Runs even when the return inside try fires.
            CursorUtil.closeQuietly(cursor);
        }
        return null;
    }
}
