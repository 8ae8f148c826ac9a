/*
 * A PathInterpolator with fixed control points, so it needs no arguments.
 */
package interpolator;

import android.view.animation.PathInterpolator;

/**
 * The standard easing curve: a cubic Bezier through (0.2, 0) and (0, 1).
 */
public class StandardInterpolator extends PathInterpolator {
  public StandardInterpolator() {
    super(0.2f, 0f, 0f, 1f);
  }
}
