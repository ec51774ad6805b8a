// Stand-in for the host's Chrome management: the enterprise id of a customer's managed Google domain, kept in the host's Google settings.
package com.me.mdm.server.chrome;

import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;

import org.json.JSONObject;

public final class ChromeManagementHandler {

    private ChromeManagementHandler() {
    }

    public static String updateEnterpriseID(String enterpriseId, Long customerId, String domainName) {
        JSONObject settings = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
        settings.put("SERVICE_TYPE", GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT).put("MANAGED_DOMAIN_NAME", domainName).put("ENTERPRISE_ID", enterpriseId);
        GoogleForWorkSettings.persistSettings(customerId, null, settings);
        return enterpriseId;
    }
}
