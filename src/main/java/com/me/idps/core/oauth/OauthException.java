package com.me.idps.core.oauth;

/**
 * An OAuth failure at the provider; the message is the provider's error code (invalid_client,
 * invalid_grant, access_denied, unavailable).
 */
public class OauthException extends Exception {

    public OauthException(String message) {
        super(message);
    }
}
