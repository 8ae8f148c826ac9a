/*
 * Blends two packed ARGB integers for property animation. It does the color channels in linear
 * light, decoding with gamma 2.2 and re-encoding after interpolation, while alpha is blended
 * directly.
 */
package app.animation;

import android.animation.TypeEvaluator;

import math.Lerp;

/**
 * 颜色过度的轨迹逻辑
 */
public class ArgbEvaluator implements TypeEvaluator {
  /**
   * One shared instance, because evaluate keeps no state.
   */
  public static final ArgbEvaluator instance = new ArgbEvaluator();

  /**
   * 从一种颜色逐渐过渡到另一种颜色
   *
   * @param fraction 开始颜色和结束颜色之间的相对位置
   * @param startValue 具有颜色{@link Integer} 值的对象格式
   * @param endValue   以颜色{@link Integer}值为对象的结束格式
   */
  @Override
  public Object evaluate(float fraction, Object startValue, Object endValue) {
    int start = (Integer) startValue;
    int end = (Integer) endValue;
    float startA = ((start >> 24) & 0xff) / 255.0f;
    // Raising the 0..1 channel to the power 2.2 moves it into linear light, so midpoints do not
    // come out too dark.
    float startR = (float) Math.pow(((start >> 16) & 0xff) / 255.0f, 2.2);
    float startG = (float) Math.pow(((start >> 8) & 0xff) / 255.0f, 2.2);
    float startB = (float) Math.pow(((start) & 0xff) / 255.0f, 2.2);

    float endA = ((end >> 24) & 0xff) / 255.0f;
    float endR = (float) Math.pow(((end >> 16) & 0xff) / 255.0f, 2.2);
    float endG = (float) Math.pow(((end >> 8) & 0xff) / 255.0f, 2.2);
    float endB = (float) Math.pow(((end) & 0xff) / 255.0f, 2.2);

    // 计算颜色通道的插值
    float a = Lerp.lerp(endA, startA, fraction, startA);
    float r = Lerp.lerp(endR, startR, fraction, startR);
    float g = Lerp.lerp(endG, startG, fraction, startG);
    float b = Lerp.lerp(endB, startB, fraction, startB);

    a = a * 255.0f;
    // The power 1/2.2 undoes the earlier decode, and each channel is scaled back to the 0..255
    // range.
    r = (float) Math.pow(r, 1.0 / 2.2) * 255.0f;
    g = (float) Math.pow(g, 1.0 / 2.2) * 255.0f;
    b = (float) Math.pow(b, 1.0 / 2.2) * 255.0f;

    // Packs the rounded channels into one ARGB int, which is returned boxed as an Integer.
    return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
  }
}
