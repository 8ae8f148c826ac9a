/*
 * Shared interpolator instances for animations, plus a float lerp helper with a from-to argument
 * order.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import interpolator.AcceleratingInterpolator;
import interpolator.EmphasizedInterpolator;
import interpolator.StandardInterpolator;
import math.Lerp;

/**
 * 动画帮助类
 */
public class Interpolators {


  /**
   * 线性插值器
   */
  public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

  /**
   * 强调插值器
   */
  public static final TimeInterpolator emphasizedInterpolator = new EmphasizedInterpolator();

  /**
   * 标准插值器
   */
  public static final TimeInterpolator standardInterpolator = new StandardInterpolator();

  /**
   * 加速插值器
   */
  public static final TimeInterpolator accelerateInterpolator = new AcceleratingInterpolator();
  /**
   * 减速插值器
   * imply: 快 -> 慢
   */
  public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

  /**
   * Reorders the arguments into Lerp.lerp's (to, from, amount, from) form, the same order
   * ArgbEvaluator uses with (end, start, fraction, start).
   */
  public static float lerp(float from, float to, float amount) {
    return Lerp.lerp(to, from, amount, from);
  }

}
