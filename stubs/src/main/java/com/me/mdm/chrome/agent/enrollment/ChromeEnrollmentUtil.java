// Stand-in for the host's Chrome enrollment status: logs each Chrome sync status; no Chrome device is enrolled on this host.
package com.me.mdm.chrome.agent.enrollment;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ChromeEnrollmentUtil {

    private static final Logger LOGGER = Logger.getLogger(ChromeEnrollmentUtil.class.getName());

    private static final ChromeEnrollmentUtil INSTANCE = new ChromeEnrollmentUtil();

    private ChromeEnrollmentUtil() {
    }

    public static ChromeEnrollmentUtil getInstance() {
        return INSTANCE;
    }

    public void addOrUpdateChromeIntegrationSyncStatus(Long businessStoreId, Long customerId, String syncType, String status, String errorCode, String remarks, Long syncTime) {
        LOGGER.log(Level.INFO, "chrome {0} of customer {1}: {2} {3}", new Object[]{syncType, customerId, status, remarks});
    }

    // No Chrome device is enrolled on this host, so no domain is integrated for Chrome yet.
    public boolean getChromeIntegrationSyncStatus(String domainName) {
        return false;
    }
}
