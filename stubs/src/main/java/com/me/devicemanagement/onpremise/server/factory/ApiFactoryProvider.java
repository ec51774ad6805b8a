// Stand-in for the on-premise host's service factory: its cache is the framework's in-memory cache.
package com.me.devicemanagement.onpremise.server.factory;

public final class ApiFactoryProvider {

    private static final int ON_PREMISE_CACHE = 1;

    private static final OnPremiseCacheAccessAPI CACHE = new OnPremiseCacheAccessAPI() {
        @Override
        public Object getCache(String key) {
            return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI().getCache(key, ON_PREMISE_CACHE);
        }

        @Override
        public void putCache(String key, Object value) {
            com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI().putCache(key, value, ON_PREMISE_CACHE);
        }
    };

    private ApiFactoryProvider() {
    }

    public static OnPremiseCacheAccessAPI getCacheAccessAPI() {
        return CACHE;
    }
}
