/*
 * Animatable property that sets the same alpha on every direct child of a ViewGroup and stores the
 * last value in a view tag, so the value can be read back.
 */
package app.animation;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import com.example.myapplication2.R;

/** Property to set the alpha of all the children of a container view */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
  public static final Property<ViewGroup, Float> childrenAlpha =
    new ChildrenAlphaProperty("childrenAlpha");

  public ChildrenAlphaProperty(String name) {
    super(Float.class, name);
  }

  @Override
  public Float get(ViewGroup object) {
    // ViewGroup has no field for the alpha of its children, so the tag holds it; a view that was
    // never set reports 1.0.
    Float alpha = (Float) object.getTag(R.id.mtrl_internal_children_alpha_tag);
    return alpha != null ? alpha : 1.0f;
  }

  @Override
  public void set(ViewGroup object, Float value) {
    float alpha = value;
    object.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);

    int childCount = object.getChildCount();
    // Only children present at this moment are updated; children added later keep their own alpha.
    for (int i = 0; i < childCount; i++) {
      View child = object.getChildAt(i);
      child.setAlpha(alpha);
    }
  }
}
