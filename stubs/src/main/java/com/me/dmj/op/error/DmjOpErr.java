// Stand-in for the host's on-premise API errors.
package com.me.dmj.op.error;

import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

public final class DmjOpErr implements DmSingletonIndicator {

    public final DmjApiError natNotConfigured = DmjApiError.newBuilder().setHttpStatus(412)
            .setErrorCode("OP0001").setErrorI18nKey("dmj.op.nat.not_configured").build();

    private DmjOpErr() {
    }

    public static DmjOpErr getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmjOpErr.class);
    }
}
