/*
 * Stand-in for the support library's font provider client (not served by the package
 * registries): a(...) finds the provider that a request names and queries it for font rows.
 */
package fonts;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.FontsContract.Columns;

import java.util.ArrayList;
import java.util.List;

public class d_2 {

    /**
     * Throws NameNotFoundException when no installed package provides the authority; status 1
     * when another package than the requested one does.
     */
    public static k_2 a(Context context, e_2 request, CancellationSignal cancellationSignal)
            throws PackageManager.NameNotFoundException {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(request.a, 0);
        if (info == null) {
            throw new PackageManager.NameNotFoundException("No package found for authority: " + request.a);
        }
        // The support library throws NameNotFoundException when another package provides the
        // authority, and gives status 1 only when that package's signatures match none of the
        // request's certificates; no signature is checked here.
        if (!info.packageName.equals(request.b)) {
            return new k_2(1, null);
        }
        Uri uri = new Uri.Builder().scheme("content").authority(request.a).build();
        Uri fileBaseUri = uri.buildUpon().appendPath("file").build();
        List<l_2> fonts = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX, Columns.WEIGHT,
                        Columns.ITALIC, Columns.RESULT_CODE},
                "query = ?", new String[]{request.c}, null, cancellationSignal)) {
            while (cursor != null && cursor.moveToNext()) {
                int fileId = cursor.getColumnIndex(Columns.FILE_ID);
                Uri fontUri = fileId >= 0
                        ? ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileId))
                        : ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndex(Columns._ID)));
                fonts.add(new l_2(fontUri, intColumn(cursor, Columns.TTC_INDEX, 0),
                        intColumn(cursor, Columns.WEIGHT, 400), intColumn(cursor, Columns.ITALIC, 0) == 1,
                        intColumn(cursor, Columns.RESULT_CODE, 0)));
            }
        }
        return new k_2(0, fonts.toArray(new l_2[0]));
    }

    private static int intColumn(Cursor cursor, String column, int fallback) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getInt(index) : fallback;
    }
}
