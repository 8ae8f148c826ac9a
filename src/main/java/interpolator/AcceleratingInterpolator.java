/*
 * An accelerating PathInterpolator with fixed control points, so it needs no arguments.
 */
package interpolator;

import android.view.animation.PathInterpolator;

/**
 * Starts slowly and speeds up to the end: a cubic Bezier through (0.3, 0) and (1, 1).
 */
public class AcceleratingInterpolator extends PathInterpolator {
  public AcceleratingInterpolator() {
    super(0.3f, 0f, 1f, 1f);
  }
}
