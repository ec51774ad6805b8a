// Stand-in for the host's Chrome OAuth handler: the enterprise id of a managed Google domain and the text of a failed integration.
package com.me.mdm.server.chrome;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.directory.Directory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.me.mdm.server.apps.android.afw.GoogleAPINetworkManager;

public class ChromeOAuthHandler {

    // The Google customer id of the domain's admin account.
    public String getEnterpriseID(String accessToken, String domainName, boolean isForceRefresh, String adminEmailId) throws Exception {
        Directory directory = new Directory.Builder(GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured(),
                new JacksonFactory(), new GoogleCredential().setAccessToken(accessToken)).setApplicationName(domainName).build();
        return directory.users().get(adminEmailId).execute().getCustomerId();
    }

    public static String getIntegrationFailureErrorMsg(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
