package com.me.idps.core.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.crud.DMDomainListener;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.model.meta.OAuthAccessTokenModel;
import com.me.idps.core.sync.OAuthAccessAPI;
import com.me.idps.core.sync.events.IdpEventConstants;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductOpsHandler;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * OAuth helpers shared by the providers: purposes, the internal link encryption, the redirect
 * URIs, the integration of a directory from an authorization code and the stored tokens
 * (OAuthTokens, one row per domain and token type, values encrypted).
 */
public final class OauthUtil implements DmSingletonIndicator {

	private static final String TOKENS = "OAuthTokens";
	private static final int REFRESH_TOKEN = 1;
	private static final int ACCESS_TOKEN = 2;
	private static final int SYNC_IDLE_FETCH_STATUS = 901;
	// An access token this close to its expiry is refreshed before it is handed out.
	private static final long EXPIRY_MARGIN_MS = TimeUnit.MINUTES.toMillis(1);
	// Below this an EXPIRES_AT is a lifetime in seconds (as refresh responses give it), not an epoch time.
	private static final long MAX_RELATIVE_EXPIRY = 100_000_000_000L;

	private OauthUtil() {
	}

	public static OauthUtil getInstance() {
		return DmFactoryProvider.getSingletonInstance(OauthUtil.class);
	}

	/**
	 * The purpose's constant as the registered product implementations resolve it; the core
	 * purposes when no product answers.
	 */
	public OauthState getOauthState(byte purpose) {
		OauthState oauthState = null;
		try {
			DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
			dirProdImplRequest.eventType = IdpEventConstants.GET_OAUTH_STATE;
			dirProdImplRequest.args = new Object[]{purpose};
			oauthState = (OauthState) DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, "could not resolve oauth purpose " + purpose, e);
		}
		return oauthState != null ? oauthState : OAuthStateImpl.get(purpose);
	}

	/**
	 * URL-safe (one path segment) form of the product encryption of value.
	 */
	public String doOrgEncryption(String value) {
		String encryptedVal = IdpsFactoryProvider.getIdpsProdEnvAPI().getEncryptedVal(value, 8);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedVal.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A value that was not made by doOrgEncryption, or was altered, gives oauthStateValidationFailed.
	 */
	public String doOrgDecryption(String encryptedValue) {
		try {
			String encryptedVal = new String(Base64.getUrlDecoder().decode(encryptedValue), StandardCharsets.UTF_8);
			String value = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedVal, 8);
			if (value == null) {
				throw new IllegalArgumentException("no value");
			}
			return value;
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.WARNING, "could not decrypt {0}", encryptedValue);
			throw new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateValidationFailed);
		}
	}

	/**
	 * A new builder holding the absolute URL of the oauth controller, without a trailing slash.
	 */
	public StringBuilder getOauthRedirectUriBuilder() {
		return new StringBuilder(IdpsFactoryProvider.getIdpsProdEnvAPI().getOauthRedirectUri());
	}

	/**
	 * A new builder holding the scheme, host and port of the oauth controller's URL.
	 */
	public StringBuilder getServerBaseOauthRedirectUri() {
		URI uri = URI.create(IdpsFactoryProvider.getIdpsProdEnvAPI().getOauthRedirectUri());
		return new StringBuilder(uri.getScheme()).append("://").append(uri.getRawAuthority());
	}

	/**
	 * The redirect URIs are built from the current server settings on every call, so a changed
	 * address is used from the next call on and nothing is kept to drop here.
	 */
	public void resetOauthRedirectUri() {
		IDPSlogger.OAUTH.log(Level.INFO, "oauth redirect uri now {0}", getOauthRedirectUriBuilder());
	}

	public void hideOrShowOauthMessage(Long customerId) {
		try {
			DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
			dirProdImplRequest.eventType = IdpEventConstants.CUSTOM_HANDLING;
			dirProdImplRequest.args = new Object[]{"OAUTH_LOGIN_MSG", customerId};
			DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Integrates the directory the admin consented to: exchanges the code at the provider (which
	 * checks the id_token's nonce), adds or updates its DMDomain row, stores the tokens, resets its
	 * sync details and queues its sync.
	 */
	public void doOauthIntegration(String authCode, String nonce, Long domainId, Integer domainType, Long userId, Long customerId, OauthState oauthState, @Deprecated String additionalParams) throws Exception {
		IdpsAccessAPI idpsAccessAPI = IdpsFactoryProvider.getIdpsAccessAPI(domainType);
		int oauthType = idpsAccessAPI.getOAuthType();
		OauthServiceAPI oauthImpl = IdpsFactoryProvider.getOauthImpl(oauthType);
		Properties oauthMetadata = oauthImpl.fetchMetadata(customerId, userId, domainId);
		String clientId = oauthMetadata.getProperty("OAUTH_CLIENT_ID");
		String clientSecret = oauthMetadata.getProperty("OAUTH_CLIENT_SECRET");
		String scope = oauthState.getScopes(domainType);

		JSONObject resp = oauthImpl.generateTokens(customerId, userId, domainId, clientId, clientSecret, authCode, scope, nonce, oauthState, additionalParams);
		if (resp == null || !resp.has("domain")) {
			throw new OauthException("unavailable");
		}

		JSONObject domain = resp.getJSONObject("domain");
		// Google's provider answers the directory it could not read as a domain with Status "Error".
		if ("Error".equals(domain.optString("Status"))) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "domain not read : {0}", domain.optString("ErrorMessage"));
			throw new OauthException("unavailable");
		}
		String domainName = domain.getString("NAME");
		HashMap<String, Object> domainDetails = new HashMap<>();
		domainDetails.put("NAME", domainName);
		domainDetails.put("CUSTOMER_ID", customerId);
		domainDetails.put("CLIENT_ID", domainType);
		domainDetails.put("tid", domain.optString("tid", null));
		domainDetails.put("DC_NAME", domain.optString("DC_NAME", domainName));

		boolean isNew = DMDomainDataHandler.getDmDomainProps(domainName, customerId, domainType) == null;
		String added = idpsAccessAPI.addOrUpdateAD(customerId, userId, domainDetails, domain);
		// Google's provider keeps only its own settings there and answers null; its DMDomain row is added as for the other OAuth directories.
		if (added == null && idpsAccessAPI instanceof OAuthAccessAPI) {
			domainDetails.put("IS_AD_DOMAIN", String.valueOf(false));
			added = ((OAuthAccessAPI) idpsAccessAPI).addOrUpdateOAuthDir(domainDetails);
		}
		if (!String.valueOf(true).equals(added)) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "could not add domain {0} : {1}", new Object[]{domainName, added});
			throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
		}
		DomainModel domainModel = DMDomainDataHandler.getDmDomainProps(domainName, customerId, domainType);
		Long dmDomainId = domainModel.getDomainId();
		IDPSlogger.OAUTH.log(Level.INFO, "{0} domain {1} id {2} through {3}", new Object[]{isNew ? "added" : "re-integrated", domainName, dmDomainId, oauthState});

		// The providers answer the granted scopes as a String[].
		Object granted = resp.opt("scope");
		storeTokens(getMetadataId(oauthMetadata), customerId, dmDomainId, resp.getJSONArray("tokens").toList(),
				granted instanceof String[] ? String.join(" ", (String[]) granted) : scope);

		HashMap<String, Object> syncDetails = new HashMap<>();
		syncDetails.put("FETCH_STATUS", SYNC_IDLE_FETCH_STATUS);
		syncDetails.put("REMARKS", null);
		DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainId, syncDetails);

		idpsAccessAPI.handleSuccess(domainName, customerId, dmDomainId);
		DMDomainListener.announce(domainModel, isNew);
		try {
			DirectoryUtil.syncDomain(DMDomainDataHandler.getDmDomainById(dmDomainId), false);
		} catch (Exception e) {
			// The domain is integrated; its sync is retried by the next sync request.
			IDPSlogger.ERR.log(Level.SEVERE, "could not queue the sync of domain " + dmDomainId, e);
		}
	}

	/**
	 * The id of the customer's registered client that fetchMetadata found: the same client may be
	 * registered for several customers.
	 */
	private static Long getMetadataId(Properties oauthMetadata) {
		String metadataId = oauthMetadata.getProperty("OAUTH_METADATA_ID");
		if (metadataId == null) {
			throw new DmjAPIException(IdpOauthCoreErr.getInstance().invalidClient);
		}
		return Long.valueOf(metadataId);
	}

	/**
	 * Replaces the domain's stored tokens of each type given. Elements are maps (JSON objects or
	 * Properties) of S_TOKEN_VALUE, TOKEN_TYPE and EXPIRES_AT.
	 */
	private void storeTokens(Long metadataId, Long customerId, Long dmDomainId, List<?> tokens, String scope) throws Exception {
		DataObject dobj = IdpsUtil.getPersistenceLite().constructDataObject();
		for (Object token : tokens) {
			Map<?, ?> tokenMap = (Map<?, ?>) token;
			int tokenType = ((Number) tokenMap.get("TOKEN_TYPE")).intValue();
			DeleteQuery deleteQuery = new DeleteQueryImpl(TOKENS);
			deleteQuery.setCriteria(new Criteria(Column.getColumn(TOKENS, "DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(TOKENS, "TOKEN_TYPE"), tokenType, QueryConstants.EQUAL)));
			DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);

			Row row = new Row(TOKENS);
			row.set("OAUTH_METADATA_ID", metadataId);
			row.set("CUSTOMER_ID", customerId);
			row.set("DOMAIN_ID", dmDomainId);
			row.set("TOKEN_TYPE", tokenType);
			row.set("S_TOKEN_VALUE", IdpsFactoryProvider.getIdpsProdEnvAPI().getEncryptedVal(String.valueOf(tokenMap.get("S_TOKEN_VALUE")), 8));
			row.set("EXPIRES_AT", getExpiresAt(tokenMap.get("EXPIRES_AT")));
			row.set("SCOPE", scope);
			dobj.addRow(row);
		}
		IdpsUtil.getPersistenceLite().add(dobj);
		IDPSlogger.OAUTH.log(Level.INFO, "stored {0} tokens of domain {1}", new Object[]{tokens.size(), dmDomainId});
	}

	private static Long getExpiresAt(Object expiresAt) {
		if (expiresAt == null) {
			return Long.MAX_VALUE;
		}
		long expiry = ((Number) expiresAt).longValue();
		return expiry < MAX_RELATIVE_EXPIRY ? System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiry) : expiry;
	}

	private static DataObject getTokens(Long dmDomainId, Long customerId) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(TOKENS, "DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL);
		if (customerId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(TOKENS, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		}
		return IdpsUtil.getPersistenceLite().get(TOKENS, criteria);
	}

	private static Row getTokenRow(DataObject dobj, int tokenType) throws DataAccessException {
		if (dobj == null || !dobj.containsTable(TOKENS)) {
			return null;
		}
		return dobj.getRow(TOKENS, new Criteria(Column.getColumn(TOKENS, "TOKEN_TYPE"), tokenType, QueryConstants.EQUAL));
	}

	private static String decrypt(Row row) {
		return ApiFactoryProvider.getCryptoAPI().decrypt((String) row.get("S_TOKEN_VALUE"), 8);
	}

	/**
	 * The domain's access token; an expired one is first replaced through the provider's refresh
	 * grant with the stored refresh token.
	 */
	public synchronized OAuthAccessTokenModel fetchAccessTokenModelFromDomainId(Long domainId, Long customerId, String scopes, int oauthType) throws OauthException {
		try {
			DataObject dobj = getTokens(domainId, customerId);
			Row accessRow = getTokenRow(dobj, ACCESS_TOKEN);
			if (accessRow != null) {
				Long expiresAt = (Long) accessRow.get("EXPIRES_AT");
				if (expiresAt == null || expiresAt - EXPIRY_MARGIN_MS > System.currentTimeMillis()) {
					return OAuthAccessTokenModel.newBuilder().setTokenValue(decrypt(accessRow)).setExpiresAt(expiresAt).build();
				}
			}
			Row refreshRow = getTokenRow(dobj, REFRESH_TOKEN);
			if (refreshRow == null) {
				IDPSlogger.OAUTH.log(Level.WARNING, "no refresh token stored for domain {0}", domainId);
				throw new OauthException("invalid_grant");
			}
			OauthServiceAPI oauthImpl = IdpsFactoryProvider.getOauthImpl(oauthType);
			Properties oauthMetadata = oauthImpl.fetchMetadata(customerId, null, domainId);
			List<?> tokens = oauthImpl.generateAccessTokenFromRefreshToken(customerId, oauthMetadata.getProperty("OAUTH_CLIENT_ID"),
					oauthMetadata.getProperty("OAUTH_CLIENT_SECRET"), (Long) refreshRow.get("OAUTH_TOKEN_ID"), decrypt(refreshRow), scopes);
			if (tokens == null || tokens.isEmpty()) {
				throw new OauthException("invalid_grant");
			}
			storeTokens((Long) refreshRow.get("OAUTH_METADATA_ID"), (Long) refreshRow.get("CUSTOMER_ID"), domainId, tokens, (String) refreshRow.get("SCOPE"));
			IDPSlogger.OAUTH.log(Level.INFO, "refreshed access token of domain {0}", domainId);
			for (Object token : tokens) {
				Map<?, ?> tokenMap = (Map<?, ?>) token;
				if (((Number) tokenMap.get("TOKEN_TYPE")).intValue() == ACCESS_TOKEN) {
					return OAuthAccessTokenModel.newBuilder().setTokenValue(String.valueOf(tokenMap.get("S_TOKEN_VALUE")))
							.setExpiresAt(getExpiresAt(tokenMap.get("EXPIRES_AT"))).build();
				}
			}
			throw new OauthException("invalid_grant");
		} catch (OauthException e) {
			throw e;
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "could not get access token of domain " + domainId, e);
			throw new OauthException("unavailable");
		}
	}

	public String fetchAccessTokenFromDomainId(Long domainId, Long customerId, String scopes, int oauthType) {
		try {
			return fetchAccessTokenModelFromDomainId(domainId, customerId, scopes, oauthType).getAccessToken();
		} catch (OauthException e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "no access token for domain " + domainId, e);
			return null;
		}
	}

	/**
	 * Whether the grant stored for the domain covers every scope given.
	 */
	public boolean areScopesAvailable(Long domainId, int oauthType, List<String> scopes) {
		try {
			DataObject dobj = getTokens(domainId, null);
			Row row = getTokenRow(dobj, REFRESH_TOKEN);
			row = row != null ? row : getTokenRow(dobj, ACCESS_TOKEN);
			String scope = row == null ? null : (String) row.get("SCOPE");
			return scope != null && Arrays.asList(scope.split(" ")).containsAll(scopes);
		} catch (DataAccessException e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
			return false;
		}
	}
}
