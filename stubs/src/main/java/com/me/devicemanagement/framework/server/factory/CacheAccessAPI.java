// Stand-in for the host's cache service type: values by key within a cache type.
package com.me.devicemanagement.framework.server.factory;

public interface CacheAccessAPI {

    Object getCache(String key, int cacheType);

    void putCache(String key, Object value, int cacheType);
}
