package com.elsarix.lamjingbacab.utilities;

import android.util.Log;

public class Constants {
    // true while the main screen exists
    public static boolean IsAppOpen = false;

    /**
     * Every message goes to logcat at debug level under the tag "CabApp".
     */
    public static void makeLog(String message) {
        Log.d("CabApp", message);
    }
}
