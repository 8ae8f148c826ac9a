/*
 * Integer ARGB colour arithmetic: replacing the alpha byte, and alpha-compositing one colour over
 * another in floating point before rounding back to 0–255 channels.
 */
package util;

import android.graphics.Color;

public class ColorMath {

    /**
     * The color with its alpha replaced, for example (0x80FF0000, 0x40) gives 0x40FF0000.
     */
    public static int setAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Lays foreground over background (source-over).
     */
    public static int composite(int foreground, int background) {
        float fa = Color.alpha(foreground) / 255f;
        float ba = Color.alpha(background) / 255f;
        // Worked example: 50% red over opaque white gives fa 0.5, ba 1 and a 1; red stays 255,
        // green and blue become 127.5, which rounds to 128, so the result is 0xFFFF8080.
        float a = fa + ba * (1 - fa);
        // Both inputs fully transparent would divide by zero below.
        if (a == 0) {
            return Color.TRANSPARENT;
        }
        int r = Math.round((Color.red(foreground) * fa + Color.red(background) * ba * (1 - fa)) / a);
        int g = Math.round((Color.green(foreground) * fa + Color.green(background) * ba * (1 - fa)) / a);
        int b = Math.round((Color.blue(foreground) * fa + Color.blue(background) * ba * (1 - fa)) / a);
        return Color.argb(Math.round(a * 255), r, g, b);
    }
}
