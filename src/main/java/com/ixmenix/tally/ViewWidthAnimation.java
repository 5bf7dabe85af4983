/*
 * An Animation that writes an interpolated width into the view's layout params on each frame and
 * asks for a layout so the new width takes effect.
 */
package com.ixmenix.tally;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's layout width from one value to another as it runs.
 */
public class ViewWidthAnimation extends Animation {

    private static final int ANIMATION_DURATION_MS = 300;

    private final View view;
    private final int fromWidth;
    private final int toWidth;

    public ViewWidthAnimation(View view, int fromWidth, int toWidth) {
        this.view = view;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
        setDuration(ANIMATION_DURATION_MS);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With fromWidth 100 and toWidth 400, a time of 0.5 gives 100 + 300 * 0.5 = 250. The cast
        // drops any fraction.
        view.getLayoutParams().width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        view.requestLayout();
    }
}
