/*
 * Stand-in for the support library's font info (not served by the package registries): one row of
 * a font provider, with the font file's uri (a), ttc index (b), weight (c), italic flag (d) and
 * the row's result code (e).
 */
package fonts;

import android.net.Uri;

public final class l_2 {
    public final Uri a;
    public final int b;
    public final int c;
    public final boolean d;
    public final int e;

    public l_2(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
        this.a = uri;
        this.b = ttcIndex;
        this.c = weight;
        this.d = italic;
        this.e = resultCode;
    }
}
