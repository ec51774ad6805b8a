/*
 * Obtained through IdpsFactoryProvider.getIdpsProdEnvAPI. OauthUtil relies on it to encrypt stored
 * token values and internal links and to build the redirect URIs.
 */
package com.me.idps.core.factory;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.idps.core.oauth.model.CustomRedirectModel;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.IdpsUtil;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * What differs between the editions the module runs in: server addresses, encryption, state
 * validation and start-up work. The edition's class is registered under idpsProdEnvApi.
 */
public interface IdpsProdEnvAPI {

    void handleServerStartup();

    /**
     * OauthUtil calls this with encType 8 and reads the value back through the crypto API's
     * decrypt with the same type, so the two must stay paired.
     */
    String getEncryptedVal(String value, int encType);

    State buildFromEncryptedKeyAndValidate(String stateKey, String decryptedValue, Long userId, SecurityRequestWrapper srw, JSONObject logMsg, int encType) throws Exception;

    Class<? extends State> getStateClass(int stateType);

    int getAutoSyncDurationDays();

    IdpsUtil getIdpsUtil();

    /**
     * OauthUtil parses this as an absolute URI and takes its scheme and authority from it, so both
     * must be present.
     */
    String getOauthRedirectUri();

    String getUnOauthRedirectUri();

    Long[] getSasRange();

    String getStringColType();

    int getUsersCountFromDomainID(Long dmDomainID);

    Response handleMultiAppAccount(Response response);

    void handleMultiAppAccount(StringBuilder redirectUriBuilder);

    String handleRedirectContext(String redirectTo);

    void setCustomRedirectionURL(CustomRedirectModel customRedirectModel);
}
