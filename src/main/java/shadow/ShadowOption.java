/*
 * A mutable holder for one flag, false until set.
 */
package shadow;

public class ShadowOption {
  public boolean enabled;
}
