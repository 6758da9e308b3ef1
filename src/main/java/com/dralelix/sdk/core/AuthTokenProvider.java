package com.dralelix.sdk.core;

import android.util.Base64;

/**
 *  Singleton that provides the value of the HTTP authorization header.
 */

enum AuthTokenProvider {
    MAIN_INSTANCE;
    private String token = null;
    private long tokenExpiry = 0;

    /**
     * Returns a string that can be used as value for the authorization header.
     *
     * The string will either be the bearer auth keyword + token, if a token is set and has not expired,
     * or the base64 encoded basic credentials otherwise
     * @return
     */
    String getAuthorizationHeader() {
        // tokenExpiry is in epoch seconds. An empty or expired token is cleared, so later calls
        // keep using Basic until a new token is set.
        if (this.token == null || this.token.length() == 0 || this.tokenExpiry < System.currentTimeMillis() / 1000){
            this.token = null;
            this.tokenExpiry = 0;

            String key = "CLIENT_ID:CLIENT_SECRET";
            String toReturn = "Basic ";
            // NO_WRAP keeps line breaks out of the header value.
            toReturn += Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
            return toReturn;
        }else{
            return "Bearer " + this.token;
        }
    }
}
