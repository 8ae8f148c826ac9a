/*
 * For example, lerp(10, 0, 0.25f, 0) gives 2.5.
 */
package math;

public class Lerp {

  /**
   * (a - b) * t + c. Called as (to, from, amount, from), which is from + (to - from) * amount.
   */
  public static float lerp(float a, float b, float t, float c) {
    return (a - b) * t + c;
  }
}
