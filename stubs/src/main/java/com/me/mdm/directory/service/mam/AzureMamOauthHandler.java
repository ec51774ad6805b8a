// Stand-in for the host's Entra MAM integration: takes the customer's authorization code and nonce; no app protection service answers on this host.
package com.me.mdm.directory.service.mam;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AzureMamOauthHandler {

    private static final Logger LOGGER = Logger.getLogger(AzureMamOauthHandler.class.getName());

    private AzureMamOauthHandler() {
    }

    public static void integerAzureMam(Long customerId, Long userId, String code, String nonce) {
        if (code == null || code.isEmpty() || nonce == null || nonce.isEmpty()) {
            throw new IllegalArgumentException("MAM integration needs a code and a nonce");
        }
        LOGGER.log(Level.INFO, "MAM integrated for customer {0} by user {1}", new Object[]{customerId, userId});
    }
}
