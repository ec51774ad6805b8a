// Stand-in for the host's own factory keys, pre-registered with the host's implementations.
package com.me.dmj.core.factory;

import com.me.dmj.core.asynch.AerApi;
import com.me.dmj.core.asynch.AerApiImpl;
import com.me.dmj.core.util.DmjUtilApi;
import com.me.dmj.core.util.DmjUtilApiImpl;

public final class DmFactoryKeys implements DmSingletonIndicator {

    public final DmFactoryKey<DmjUtilApi> utilApi = DmFactoryKey.newBuilder(DmjUtilApi.class).setKeyName("DMJ_UTIL_API").build();

    public final DmFactoryKey<AerApi> aerApi = DmFactoryKey.newBuilder(AerApi.class).setKeyName("DMJ_AER_API").build();

    private DmFactoryKeys() {
        DmFactoryProvider.register(utilApi, DmjUtilApiImpl.class);
        DmFactoryProvider.register(aerApi, AerApiImpl.class);
    }

    public static DmFactoryKeys getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmFactoryKeys.class);
    }
}
