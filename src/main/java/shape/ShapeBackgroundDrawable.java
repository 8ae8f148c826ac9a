/*
 * A Drawable that fills its bounds with one anti-aliased Paint. Alpha and colour filter changes go
 * to that Paint and trigger a redraw.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import shadow.ShadowOption;

/**
 * A background whose elevation, and the elevation of the views under it, are kept in its state.
 */
public class ShapeBackgroundDrawable extends Drawable {
  /**
   * Public and mutable: callers write its fields directly, then call refreshState.
   */
  public final State state = new State();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public static class State {
    public float elevation;
    public float parentElevation;
    /**
     * Stays null until a caller assigns it.
     */
    public ShadowOption shadowOption;
  }

  /**
   * Redraws after a change of the state.
   */
  public void refreshState() {
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    // The fill uses the paint alone and reads nothing from state.
    canvas.drawRect(getBounds(), paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // Always reported as translucent, whatever alpha is set.
    return PixelFormat.TRANSLUCENT;
  }
}
