/*
 * Declares the typed factory keys through which service implementations are looked up with
 * DmFactoryProvider. The class is reached as a singleton through getInstance. Each key pairs an
 * interface type with a key name. Some keys are marked override-allowed, and the product key is
 * multi-valued.
 */
package com.me.idps.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.idps.core.oauth.OauthServiceAPI;
import com.me.idps.core.service.azure.AzureADAccessProvider;
import com.me.idps.core.service.okta.OktaHandler;
import com.me.idps.core.sync.OAuthAccessAPI;
import com.me.idps.core.sync.product.DirectoryProductAPI;

/**
 * Carries the DmSingletonIndicator marker and is created only through DmFactoryProvider.
 */
public final class IdpFactoryKeys implements DmSingletonIndicator {

    private IdpFactoryKeys() {
    }

    /**
     * Callers use this rather than construction. The key fields are instance fields, built when
     * that single instance is created.
     */
    public static IdpFactoryKeys getInstance() {
        return DmFactoryProvider.getSingletonInstance(IdpFactoryKeys.class);
    }

    // API implementation for ZD
    public final DmFactoryKey<IdpsAccessAPI> zdApi = DmFactoryKey.newBuilder(IdpsAccessAPI.class).setKeyName("ZD_API").build();

    // API implementation for OKta
    public final DmFactoryKey<OktaHandler> oktaApi = DmFactoryKey.newBuilder(OktaHandler.class).setKeyName("OKTA_API").setOverRideAllowed(true).build();

    // API implementation for Native OP
    public final DmFactoryKey<IdpsAccessAPI> nativeOpApi = DmFactoryKey.newBuilder(IdpsAccessAPI.class).setKeyName("NATIVE_OP_API").build();

    /**
     * Override is allowed, so the implementation registered under this key may be replaced.
     */
    public final DmFactoryKey<IdpsProdEnvAPI> idpsProdEnvApi = DmFactoryKey.newBuilder(IdpsProdEnvAPI.class).setKeyName("IDPS_PROD_ENV_API").setOverRideAllowed(true).build();

    /**
     * Several keys share OauthServiceAPI and differ only by key name, so these names must stay
     * distinct.
     */
    public final DmFactoryKey<OauthServiceAPI> assistOauthApi = DmFactoryKey.newBuilder(OauthServiceAPI.class).setKeyName("ASSIST_OAUTH_API").build();

    public final DmFactoryKey<OauthServiceAPI> csezZdOauthApi = DmFactoryKey.newBuilder(OauthServiceAPI.class).setKeyName("CSEZ_ZD_OAUTH_API").build();

    public final DmFactoryKey<OauthServiceAPI> migToolChinaApi = DmFactoryKey.newBuilder(OauthServiceAPI.class).setKeyName("MIG_TOOL_CHINA_API").build();

    public final DmFactoryKey<OauthServiceAPI> migToolOtherApi = DmFactoryKey.newBuilder(OauthServiceAPI.class).setKeyName("MIG_TOOL_OTHER_API").build();

    public final DmFactoryKey<OauthServiceAPI> migToolCsezApi = DmFactoryKey.newBuilder(OauthServiceAPI.class).setKeyName("MIG_TOOL_CSEZ_API").build();

    /**
     * Typed to AzureADAccessProvider and override-allowed like the Okta and product-environment
     * keys.
     */
    public final DmFactoryKey<AzureADAccessProvider> azureOauthApi = DmFactoryKey.newBuilder(AzureADAccessProvider.class).setKeyName("AZURE_OAUTH_API").setOverRideAllowed(true).build();

    /**
     * Typed to the generic OAuthAccessAPI rather than a service-specific class.
     */
    public final DmFactoryKey<OAuthAccessAPI> gsuiteAccessApi = DmFactoryKey.newBuilder(OAuthAccessAPI.class).setKeyName("GSUITE_OAUTH_API").setOverRideAllowed(true).build();
    
	/**
	 * Multi-value, so more than one DirectoryProductAPI implementation can be held under this key.
	 */
	public final DmFactoryKey<DirectoryProductAPI> idpsProdImpl = DmFactoryKey.newBuilder(DirectoryProductAPI.class).setKeyName("IDPS_PROD_IMPL").setMultiValue(true).build();

}
