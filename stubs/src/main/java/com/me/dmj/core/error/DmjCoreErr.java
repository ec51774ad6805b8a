// Stand-in for the host's shared API errors.
package com.me.dmj.core.error;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

public final class DmjCoreErr implements DmSingletonIndicator {

    public final DmjApiError badRequest = DmjApiError.newBuilder().setHttpStatus(400)
            .setErrorCode("COM0001").setErrorI18nKey("dmj.error.bad_request").build();

    public final DmjApiError unauthorized = DmjApiError.newBuilder().setHttpStatus(403)
            .setErrorCode("COM0002").setErrorI18nKey("dmj.error.unauthorized").build();

    public final DmjApiError unauthenticated = DmjApiError.newBuilder().setHttpStatus(401)
            .setErrorCode("COM0003").setErrorI18nKey("dmj.error.unauthenticated").build();

    public final DmjApiError internalServerError = DmjApiError.newBuilder().setHttpStatus(500)
            .setErrorCode("COM0004").setErrorI18nKey("dmj.error.internal_server_error").build();

    private DmjCoreErr() {
    }

    public static DmjCoreErr getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmjCoreErr.class);
    }
}
