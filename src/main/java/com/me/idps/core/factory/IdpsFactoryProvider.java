package com.me.idps.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.idps.core.oauth.OauthServiceAPI;

/**
 * Static lookups of the implementations registered under the IdpFactoryKeys keys. Each returns
 * null when nothing is registered for the type.
 */
public final class IdpsFactoryProvider {

    private IdpsFactoryProvider() {
    }

    public static IdpsProdEnvAPI getIdpsProdEnvAPI() {
        return DmFactoryProvider.getSingletonInstance(IdpFactoryKeys.getInstance().idpsProdEnvApi);
    }

    public static IdpsAccessAPI getIdpsAccessAPI(int domainType) {
        return getIdpsAccessAPI(Integer.valueOf(domainType));
    }

    /**
     * Domain types: 2 on-premise AD, 3 Azure, 101 Google Workspace, 201 hosted directory, 301 Okta.
     */
    public static IdpsAccessAPI getIdpsAccessAPI(Integer domainType) {
        if (domainType == null) {
            return null;
        }
        IdpFactoryKeys keys = IdpFactoryKeys.getInstance();
        DmFactoryKey<? extends IdpsAccessAPI> key;
        switch (domainType) {
            case 2:
                key = keys.nativeOpApi;
                break;
            case 3:
                key = keys.azureOauthApi;
                break;
            case 101:
                key = keys.gsuiteAccessApi;
                break;
            case 201:
                key = keys.zdApi;
                break;
            case 301:
                key = keys.oktaApi;
                break;
            default:
                return null;
        }
        return DmFactoryProvider.getSingletonInstance(key);
    }

    /**
     * An OAuth type is the domain type of its provider; a type whose provider is not an
     * OauthServiceAPI gives null.
     */
    public static OauthServiceAPI getOauthImpl(int oauthType) {
        IdpsAccessAPI idpsAccessAPI = getIdpsAccessAPI(oauthType);
        return idpsAccessAPI instanceof OauthServiceAPI ? (OauthServiceAPI) idpsAccessAPI : null;
    }
}
