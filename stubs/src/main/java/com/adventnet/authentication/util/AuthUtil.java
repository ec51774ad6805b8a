// Stand-in for the host's authentication helper: the credential of the request on this thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public final class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    private AuthUtil() {
    }

    // Null when the request has no signed-in user.
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }
}
