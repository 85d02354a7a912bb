/*
 * Drives CircularProgressView frame by frame: it maps the interpolated time 0..1 to a sweep of
 * 0..360 degrees and to the whole seconds left of its duration.
 */
package com.elsarix.lamjingbacab.views.RideRequest;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ProgressAnimation extends Animation {

    CircularProgressView progressView;
    public ProgressAnimation(CircularProgressView view) {
        progressView = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        float value = interpolatedTime * 360;
        float time = 1.0f - interpolatedTime;
        // Example with a 60000 ms duration: at t = 0.5 this is 60000 × 0.5 / 1000 = 30 seconds;
        // the counter first shows 5 once under 5.5 seconds remain.
        int seconds = Math.round((getDuration() * time)/1000);
        progressView.setProgressAndCounter(value, seconds);
        progressView.requestLayout();
    }
}
