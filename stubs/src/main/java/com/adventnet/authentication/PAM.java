// Stand-in for the host's authentication constants.
package com.adventnet.authentication;

public final class PAM {

    // Session attribute holding the signed-in user's domain.
    public static final String DOMAINNAME = "DOMAINNAME";

    private PAM() {
    }
}
