// Stand-in for the host's Google network settings: the transport every Google call goes through (no proxy on this host), which sends
// Google's API hosts to the address of the setting host.google.apiUrl when it is given.
package com.me.mdm.server.apps.android.afw;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.net.HttpURLConnection;
import java.net.URL;

public final class GoogleAPINetworkManager {

    private static final GoogleAPINetworkManager INSTANCE = new GoogleAPINetworkManager();

    private GoogleAPINetworkManager() {
    }

    public static GoogleAPINetworkManager getGoogleAPINetworkManager() {
        return INSTANCE;
    }

    // The token (oauth2.googleapis.com) and Admin SDK (admin.googleapis.com) requests keep their path and query.
    public HttpTransport getHttpTransportWithProxyConfigured() {
        String apiUrl = System.getProperty("host.google.apiUrl");
        if (apiUrl == null) {
            return new NetHttpTransport();
        }
        return new NetHttpTransport.Builder().setConnectionFactory(url -> (HttpURLConnection)
                (url.getHost().endsWith(".googleapis.com") ? new URL(apiUrl + url.getFile()) : url).openConnection()).build();
    }
}
