/*
 * Callback for GetAddress, called once on the UI thread with the address text.
 */
package com.elsarix.lamjingbacab.other.Address;

public interface GetAddressListener {
    void onGetAddress(String address);
}
