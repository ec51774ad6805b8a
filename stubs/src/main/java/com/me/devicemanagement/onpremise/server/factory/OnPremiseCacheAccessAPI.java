// Stand-in for the on-premise host's cache service type.
package com.me.devicemanagement.onpremise.server.factory;

public interface OnPremiseCacheAccessAPI {

    Object getCache(String key);

    void putCache(String key, Object value);
}
