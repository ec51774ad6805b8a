// Stand-in for the host's Google network settings: the transport every Google call goes through (no proxy on this host).
package com.me.mdm.server.apps.android.afw;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public final class GoogleAPINetworkManager {

    private static final GoogleAPINetworkManager INSTANCE = new GoogleAPINetworkManager();

    private GoogleAPINetworkManager() {
    }

    public static GoogleAPINetworkManager getGoogleAPINetworkManager() {
        return INSTANCE;
    }

    public HttpTransport getHttpTransportWithProxyConfigured() {
        return new NetHttpTransport();
    }
}
