/*
 * Device stand-in for a downloadable-fonts provider app, which Robolectric lacks. Tests register it
 * as an installed provider. A query names a font; the provider serves the font file
 * fonts/<name>.ttf from the class path, and answers RESULT_CODE_FONT_NOT_FOUND for a name it
 * does not have and RESULT_CODE_MALFORMED_QUERY for an empty name or a path.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FontProvider extends ContentProvider {
    private final List<String> served = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String name = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        MatrixCursor cursor = new MatrixCursor(new String[]{Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX,
                Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE});
        if (name == null || name.isEmpty() || name.contains("/")) {
            cursor.addRow(new Object[]{0, 0, 0, 400, 0, Columns.RESULT_CODE_MALFORMED_QUERY});
        } else if (getClass().getClassLoader().getResource(resource(name)) == null) {
            cursor.addRow(new Object[]{0, 0, 0, 400, 0, Columns.RESULT_CODE_FONT_NOT_FOUND});
        } else {
            if (!served.contains(name)) {
                served.add(name);
            }
            long id = served.indexOf(name) + 1;
            // Weight 400 and italic 0 are fixed for every font, even an oblique one, unlike a real
            // provider, which reports each font's own values.
            cursor.addRow(new Object[]{id, id, 0, 400, 0, Columns.RESULT_CODE_OK});
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int index = (int) Long.parseLong(uri.getLastPathSegment()) - 1;
        if (index < 0 || index >= served.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getCacheDir(), "font-provider-" + (index + 1) + ".ttf");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource(served.get(index)));
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static String resource(String name) {
        return "fonts/" + name + ".ttf";
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
