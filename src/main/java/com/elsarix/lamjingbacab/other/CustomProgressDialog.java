/*
 * Shows a full-screen loading overlay with a spinning image inside a given CoordinatorLayout. The
 * constructor adds the overlay once and leaves it hidden. show and hide only toggle its
 * visibility, so it can be shown many times. dismiss removes the overlay for good and clears the
 * view field. After that, every method logs an error and does nothing, and isShowing returns
 * false, so a new instance is needed to show it again.
 */
package com.elsarix.lamjingbacab.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.utilities.Constants;

public class CustomProgressDialog {
    private View dialogView;
    private CoordinatorLayout activityBaseView;
    private RotateAnimation rotate;

    public CustomProgressDialog(Context context, CoordinatorLayout coordinatorLayout) {
        this.activityBaseView = coordinatorLayout;
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // The parent is passed only to resolve layout params; the view is attached by the explicit
        // addView below, sized to fill the layout.
        dialogView = layoutInflater.inflate(R.layout.layout_custom_progressbar, coordinatorLayout, false);
        coordinatorLayout.addView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ImageView imageView = dialogView.findViewById(R.id.loadingIV);

        // Pivots at half the image's width and height, so it turns about its own centre.
        rotate = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // One full turn per 500 ms at constant speed, repeating forever, which is two turns a
        // second.
        rotate.setDuration(500);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(rotate);

        // Starts hidden, so nothing appears until show is called.
        hide();
    }

    public void setMessage(String message) {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
    }

    public void show() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
        dialogView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
        dialogView.setVisibility(View.GONE);
    }

    public void dismiss() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
        // Removes the overlay from the layout and nulls the field, which the null checks in every
        // method use as the dismissed flag.
        activityBaseView.removeView(dialogView);
        dialogView = null;
    }

    public boolean isShowing() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return false;
        }
        return dialogView.getVisibility() == View.VISIBLE;
    }
}
