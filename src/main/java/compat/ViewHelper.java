package compat;

import android.view.View;

import java.util.WeakHashMap;

public class ViewHelper {
  public static final WeakHashMap<View, ViewPropertyAnimation> animationMap = new WeakHashMap<>();
}
