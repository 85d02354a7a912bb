/*
 * Callback carrying the star rating and comment text a user submits.
 */
package com.elsarix.lamjingbacab.views.RideCompleted;

public interface RateInteractionListener {
    void onRateSubmit(float rating, String comments);
}
