// Stand-in for Google Play services common: the checked exception for Play services that need
// repair (never thrown here: the stand-ins are always present).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
    }
}
