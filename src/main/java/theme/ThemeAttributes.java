/*
 * Looks up theme attributes in a Context's theme. resolve returns the TypedValue or null, and
 * resolveInt turns a missing value into an exception.
 */
package theme;

import android.content.Context;
import android.util.TypedValue;

public class ThemeAttributes {

  /**
   * The attribute's value in the context's theme, or null when the theme does not have it.
   */
  public static TypedValue resolve(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true follows resource references, so the TypedValue holds the final value rather
    // than a reference to it.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value;
    }
    return null;
  }

  /**
   * The attribute's data; throws IllegalArgumentException naming who asked when the theme lacks
   * it.
   */
  public static int resolveInt(Context context, int attr, String who) {
    TypedValue value = resolve(context, attr);
    if (value == null) {
      throw new IllegalArgumentException(String.format(
        "%s requires a value for the %s attribute to be set in your app theme.",
        who, context.getResources().getResourceName(attr)));
    }
    // For an integer or colour attribute, data is the value itself.
    return value.data;
  }
}
