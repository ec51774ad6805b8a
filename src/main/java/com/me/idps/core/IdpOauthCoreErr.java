/*
 * Holds the prebuilt API errors that the OAuth integration returns, shared through one instance
 * obtained from the factory. Each error pairs an HTTP status with an error code and an i18n
 * message key. State problems answer 400, a missing account answers 401, and the remaining
 * precondition failures answer 412.
 */
package com.me.idps.core;

import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.util.DmjUtil;

public final class IdpOauthCoreErr implements DmSingletonIndicator {
    
    /**
     * Private, so instances come only through getInstance and the factory's singleton lookup.
     */
    private IdpOauthCoreErr() {
        
    }
    
    public static IdpOauthCoreErr getInstance() {
        return DmFactoryProvider.getSingletonInstance(IdpOauthCoreErr.class);
    }
    
    /**
     * Both state errors use 400, since the request's own state value is rejected rather than the
     * account.
     */
    public final DmjApiError oauthStateValidationFailed = DmjApiError.newBuilder()
        .setHttpStatus(400)
        .setErrorCode("OAUTH0001")
        .setErrorI18nKey("idp.oauth.invalid.state")
        .build();
    
    public final DmjApiError oauthStateSessionExpired = DmjApiError.newBuilder()
        .setHttpStatus(400)
        .setErrorCode("OAUTH0002")
        .setErrorI18nKey("idp.oauth.state.session.expired")
        .build();
    
    public final DmjApiError noSuchAccountExists = DmjApiError.newBuilder()
        .setHttpStatus(401)
        .setErrorCode("OAUTH0003")
        .setErrorI18nKey("idps.oauth.no_account_exists")
        .build();

    /**
     * Uses code AD021 rather than the OAUTH series that the other errors share.
     */
    public final DmjApiError invalidClient = DmjApiError.newBuilder()
        .setHttpStatus(412)
        .setErrorCode("AD021")    
        .setErrorI18nKey("idps.oauth.invalid.client")
        .build();
    
    /**
     * The resolution text is resolved through getI18NMsg once, when the singleton is built, while
     * the main message stays an unresolved key.
     */
    public final DmjApiError accountInactivate = DmjApiError.newBuilder()
        .setHttpStatus(412)
        .setErrorCode("OAUTH0004")
        .setErrorI18nKey("idps.oauth.account.inactive")
        .setErrorResolution(
            DmjUtil.getI18NMsg("idps.oauth.account.inactive.resolution")
        )
        .build();
    
    public final DmjApiError gsuiteInvalidDomainIntegration = DmjApiError.newBuilder()
        .setHttpStatus(412)
        .setErrorCode("OAUTH0005")
        .setErrorI18nKey("idps.oauth.gsuite.invalid.integration")
        .build();
    
    /**
     * Like accountInactivate, carries a resolution message that is translated when the instance is
     * created.
     */
    public final DmjApiError userNotPresentInDirectoryUsers = DmjApiError.newBuilder()
        .setHttpStatus(412)
        .setErrorCode("OAUTH0006")
        .setErrorI18nKey("idps.oauth.enroll.user.not.found")
        .setErrorResolution(
            DmjUtil.getI18NMsg("idps.oauth.enroll.user.not.found.resolution")
        )
        .build();
    
    public final DmjApiError invalidCustomRedirectUrl = DmjApiError.newBuilder()
        .setHttpStatus(412)
        .setErrorCode("OAUTH0007")
        .setErrorI18nKey("idp.oauth.invalid.custom.redirect.url")
        .build();
}
