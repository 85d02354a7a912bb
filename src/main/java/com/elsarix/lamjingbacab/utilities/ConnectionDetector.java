/*
 * Reads the active network from ConnectivityManager; both checks return false when there is no
 * active network at all. errorDialog only forwards to CustomAlertDialog's network error dialog.
 */
package com.elsarix.lamjingbacab.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elsarix.lamjingbacab.other.CustomAlertDialog;

public class ConnectionDetector {

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedOrConnecting(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // A network still connecting also passes, so a request sent right after can still fail
        // with the network error.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void errorDialog(Context context) {
        CustomAlertDialog.showNetworkError(context);
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
