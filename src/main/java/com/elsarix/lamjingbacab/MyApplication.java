/*
 * Loads four OpenSans weights from the assets into static fields in Application.onCreate, which
 * runs before any activity, so screens and adapters read them directly. Until then the fields are
 * null, and a missing font file makes createFromAsset throw.
 */
package com.elsarix.lamjingbacab;

import android.app.Application;
import android.graphics.Typeface;

/**
 * Loads the app's typefaces once, for every screen to use.
 */
public class MyApplication extends Application {
    public static Typeface openSansLight;
    public static Typeface openSansRegular;
    public static Typeface openSansSemiBold;
    public static Typeface openSansBold;

    @Override
    public void onCreate() {
        super.onCreate();
        openSansLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        openSansSemiBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        openSansBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");
    }
}
