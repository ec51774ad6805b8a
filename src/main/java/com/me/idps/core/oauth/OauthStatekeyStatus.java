/*
 * Maps each OAuth state key status to the integer stored in OAuthStateKey.STATUS, from 1 to 4.
 */
package com.me.idps.core.oauth;

/**
 * OAuthStateKey.STATUS values.
 */
public enum OauthStatekeyStatus {
    AVAILABLE(1),
    VALIDATED(2),
    EXPIRED_UNUSED(3),
    EXPIRED_USED(4);

    private final int status;

    OauthStatekeyStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
