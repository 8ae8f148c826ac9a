/*
 * Stand-in for the support library's typeface builder (not served by the package registries):
 * d_2.a.b(...) builds a Typeface from the font provider's file that best fits the style.
 */
package y;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import fonts.l_2;

public class d_2 {
    public static final d_2 a = new d_2();

    /**
     * Null when there is no font or its file cannot be read.
     */
    public Typeface b(Context context, CancellationSignal cancellationSignal, l_2[] fonts, int style) {
        if (fonts == null || fonts.length == 0) {
            return null;
        }
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        l_2 best = fonts[0];
        for (l_2 font : fonts) {
            if (distance(font, weight, italic) < distance(best, weight, italic)) {
                best = font;
            }
        }
        File copy = null;
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(best.a, "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            copy = File.createTempFile("font", ".ttf", context.getCacheDir());
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                 FileOutputStream out = new FileOutputStream(copy)) {
                in.transferTo(out);
            }
            return Typeface.createFromFile(copy);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
    }

    private static int distance(l_2 font, int weight, boolean italic) {
        // Italic match outweighs weight here; the support library scores twice the weight distance
        // plus 1 for an italic mismatch, so weight mostly decides there.
        return Math.abs(font.c - weight) + (font.d == italic ? 0 : 1000);
    }
}
