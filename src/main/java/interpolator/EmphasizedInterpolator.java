/*
 * A PathInterpolator built from a Path rather than two control points, because the curve has two
 * cubic segments. The first segment climbs from (0, 0) to (0.166666, 0.4), and the second eases
 * from there to (1, 1).
 */
package interpolator;

import android.graphics.Path;
import android.view.animation.PathInterpolator;

/**
 * The emphasized easing curve: a quick start that slows down for a long, soft landing, drawn as
 * two cubic Beziers.
 */
public class EmphasizedInterpolator extends PathInterpolator {
  public EmphasizedInterpolator() {
    super(curve());
  }

  private static Path curve() {
    Path path = new Path();
    path.moveTo(0f, 0f);
    path.cubicTo(0.05f, 0f, 0.133333f, 0.06f, 0.166666f, 0.4f);
    path.cubicTo(0.208333f, 0.82f, 0.25f, 1f, 1f, 1f);
    return path;
  }
}
