package com.me.idps.core.oauth;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.dmj.core.error.DmjAPIException;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * OAuth side of a provider, looked up through IdpsFactoryProvider.getOauthImpl.
 */
public interface OauthServiceAPI {

    /**
     * Each element holds S_TOKEN_VALUE, TOKEN_TYPE (2 access, 1 refresh) and EXPIRES_AT; null when
     * the refresh failed; a provider that refuses the grant may throw its OauthException.
     */
    List generateAccessTokenFromRefreshToken(Long customerID, String clientId, String clientSecret, Long oauthTokenId, String refreshToken, String scope) throws OauthException;

    /**
     * Exchanges the code at the provider: {tokens:[{S_TOKEN_VALUE, TOKEN_TYPE, EXPIRES_AT}], scope:[..],
     * domain:{NAME, tid, ...}}. nonce is the plain nonce the id_token must carry.
     */
    JSONObject generateTokens(Long customerID, Long userID, Long dmDomainId, String clientId, String clientSecret, String code, String scope, String nonce, OauthState os, @Deprecated String additionalParams) throws OauthException;

    /**
     * Nothing in the module revokes a grant.
     */
    default boolean revokeTokens(String clientId, String clientSecret, String refreshToken) {
        return false;
    }

    String getAuthorizeUrl(SecurityRequestWrapper srw, OauthUrlRequestor our, String redirectUrl);

    OauthLoginDetails getOAuthUserDetails(String ip, String userAgentStr, Long customerID, Long dmDomainId, String authCode, String nonce, OauthState os) throws Exception;

    default String getLoginScopes() {
        return OAuthStateImpl.LOGIN_SCOPE;
    }

    default OauthState getReIntegStateImpl() {
        return OAuthStateImpl.INTEGRATION;
    }

    /**
     * OAUTH_CLIENT_ID and OAUTH_CLIENT_SECRET (plain) of the client registered for this provider.
     */
    Properties fetchMetadata(Long customerID, Long userID, Long dmDomainID);

    default boolean isDomainSpecificOauth() {
        return false;
    }

    String getLoginHint(JSONObject payloadJson, String idToken);

    /**
     * Returns true when the error was recorded against the domain.
     */
    default boolean handleDmjApiException(Long dmDomainID, DmjAPIException ex) {
        return false;
    }

    int getDomainType();

    int getOAuthType();

    default String getInternalOauthUrlGenerator(String ip, String userAgentStr, Long customerID, Long dmDomainId, String domainName, String tenantId, Object userId, OauthState oauthState, boolean forcePrompt, Object additionalParams) throws Exception {
        return OauthUrlRequestor.newBuilder().setRequestMeta(ip, userAgentStr).setCustomerId(customerID).setDomainId(dmDomainId).setDomainName(domainName)
                .setTenantId(tenantId).setUserId((Long) userId).setOauthState(oauthState).setForcePrompt(forcePrompt).setAdditionalParams((String) additionalParams)
                .setDomainType(getDomainType()).setOauthType(getOAuthType()).build().getOauthUrlGenerator();
    }
}
