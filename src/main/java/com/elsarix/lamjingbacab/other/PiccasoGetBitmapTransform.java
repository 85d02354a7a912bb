/*
 * Picasso transformation used to capture a loaded image. It hands the decoded bitmap to the
 * listener, along with the address given at construction, and returns the same bitmap unchanged,
 * so the image displays as loaded.
 */
package com.elsarix.lamjingbacab.other;

import android.graphics.Bitmap;

import com.elsarix.lamjingbacab.interfaces.PiccassoOnBitmapReadyListner;
import com.squareup.picasso.Transformation;

public class PiccasoGetBitmapTransform implements Transformation {

    public String url;
    public PiccassoOnBitmapReadyListner piccassoOnBitmapReadyListner;

    public PiccasoGetBitmapTransform(String url, PiccassoOnBitmapReadyListner piccassoOnBitmapReadyListner) {
        this.url = url;
        this.piccassoOnBitmapReadyListner = piccassoOnBitmapReadyListner;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (piccassoOnBitmapReadyListner != null)
            piccassoOnBitmapReadyListner.onBitmapReady(url, source);
        return source;
    }

    @Override
    public String key() {
        return "circle1";
    }

}
