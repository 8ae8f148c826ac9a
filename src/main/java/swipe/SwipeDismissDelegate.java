package swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import g0.d_2;

public class SwipeDismissDelegate implements d_2 {

    public final SwipeDismissBehavior swipeBehavior;

    public SwipeDismissDelegate(SwipeDismissBehavior swipeBehavior) {
        this.swipeBehavior = swipeBehavior;
    }

    /**
     * Returns true only when swipeBehavior.s allows the view. The view is then pushed one full
     * width sideways and made fully transparent, and the behaviour's listener is told.
     */
    @Override
    public boolean a(final View child, final d_2.a_2 arguments) {
        boolean canSwipeDismissView = swipeBehavior.s(child);
        if (canSwipeDismissView) {
            boolean isRtl = child.getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
            // Direction 0 in RTL and direction 1 in LTR move the view off to the left
            boolean shiftLeft = (swipeBehavior.c == 0 && isRtl)
                    || (swipeBehavior.c == 1 && !isRtl);
            int width = child.getWidth();
            // For example, a width of 300 gives an offset of -300 leftward or +300 rightward.
            child.offsetLeftAndRight(shiftLeft ? -width : width);
            child.setAlpha(0);
            if (swipeBehavior.listener != null) {
                swipeBehavior.listener.onDismiss(child);
            }
            return true;
        }
        return false;
    }
}
