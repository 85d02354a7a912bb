/*
 * Called when a token update attempt ends, whatever its outcome.
 */
package com.elsarix.lamjingbacab.interfaces;

public interface FCMTokenUpdateListener {
    void onCompleteUpdate();
}
