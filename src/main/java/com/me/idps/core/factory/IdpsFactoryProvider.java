package com.me.idps.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.idps.core.IDPconstants;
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
            case IDPconstants.STANDLAONE_ON_PREMISE_AD:
                key = keys.nativeOpApi;
                break;
            case IDPconstants.STANDALONE_AZURE_AD:
                key = keys.azureOauthApi;
                break;
            case IDPconstants.GSUITE_DIRECTORY:
                key = keys.gsuiteAccessApi;
                break;
            case IDPconstants.ZOHO_DIRECTORY:
                key = keys.zdApi;
                break;
            case IDPconstants.OKTA_DIRECTORY:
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
