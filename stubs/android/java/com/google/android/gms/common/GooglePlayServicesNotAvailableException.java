// Stand-in for Google Play services common: the checked exception for missing Play services
// (never thrown here: the stand-ins are always present).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
