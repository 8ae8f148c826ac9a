package compat;

/**
 * An animation running on a view's properties, kept in ViewHelper.animationMap.
 */
public class ViewPropertyAnimation {
}
