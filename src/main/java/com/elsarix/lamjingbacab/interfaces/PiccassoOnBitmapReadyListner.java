/*
 * Receives a decoded bitmap together with the address it was loaded from.
 */
package com.elsarix.lamjingbacab.interfaces;

import android.graphics.Bitmap;

public interface PiccassoOnBitmapReadyListner {
    void onBitmapReady(String url, Bitmap bitmap);
}
