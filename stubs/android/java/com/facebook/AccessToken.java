// Stand-in for the Facebook SDK: AccessToken, the signed-in account. It also keeps the account's
// profile, which the GraphRequest stand-in answers the me-request with.
package com.facebook;

public final class AccessToken {

    /**
     * Held only in memory, unlike the SDK, which also caches the current token on the device.
     */
    private static AccessToken current;

    private final String userId;
    final String profileJson;

    public AccessToken(String userId, String profileJson) {
        this.userId = userId;
        this.profileJson = profileJson;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
