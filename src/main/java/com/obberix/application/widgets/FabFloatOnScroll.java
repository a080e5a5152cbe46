/*
 * Slides a FloatingActionButton out of view while content in a CoordinatorLayout scrolls down and
 * back while it scrolls up. The coordinator asks onStartNestedScroll whether to follow a scroll,
 * and onNestedScroll then animates the Y translation from the sign of the consumed vertical
 * distance.
 */
package com.obberix.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabFloatOnScroll extends FloatingActionButton.Behavior {

    /**
     * This two-argument form is the one CoordinatorLayout calls when the behavior is named in a
     * layout attribute.
     */
    public FabFloatOnScroll(Context context, AttributeSet attrs) {}

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Equality rather than a bit test means a scroll flagged with both axes is declined.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        if (dyConsumed > 0) {

            try {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
                int marginProp = layoutParams.bottomMargin;

                // Height plus bottom margin moves the button past the bottom edge, e.g. a 56 px
                // button with a 16 px margin slides down 72 px.
                int addMargin = child.getHeight() + marginProp;

                child.animate()
                        .translationY(addMargin)
                        .setInterpolator(new LinearInterpolator()).start();
            } catch (Exception e) {
                // nothing to do
            }
        }
        else if (dyConsumed < 0) {
            child.animate()
                    .translationY(0)
                    .setInterpolator(new LinearInterpolator()).start();
        }
    }
}
