/*
 * Base for OAuth-backed directory providers. It records the directory as a managed domain, looks
 * up the registered OAuth client, builds the authorize address and exchanges codes and refresh
 * tokens at the provider's token endpoint. It also turns a login into approved OauthLoginDetails
 * and feeds full-sync data to DirectoryDataReceiver. A token call runs through requestToken, then
 * executeDMHttpRequest, then handleErr, so each provider refusal surfaces as an OauthException
 * code. That code is recorded per domain and mapped by handleError to a domain remark. A full sync
 * must call beginFullSync before any postGroup, since beginFullSync posts the sync's opening batch
 * and yields the access token the directory reads use.
 */
package com.me.idps.core.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.crud.DomainDataPopulator;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.model.obj.IdpUser;
import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthException;
import com.me.idps.core.oauth.OauthLoginDetails;
import com.me.idps.core.oauth.OauthServiceAPI;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.OauthStateGenerator;
import com.me.idps.core.oauth.OauthUrlRequestor;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.oauth.model.DecodedTokenModel;
import com.me.idps.core.oauth.model.meta.OAuthAccessTokenModel;
import com.me.idps.core.queue.adasynch.PreSyncTaskModel;
import com.me.idps.core.sync.asynch.DirectoryDataReceiver;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryAttributeConstants;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.DirectoryGroupOnConfig;
import com.me.idps.core.util.DirectorySyncErrorHandler;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the directory-access and the OAuth-service contracts; each concrete provider
 * extends it and must supply getLogoutUrl.
 */
public abstract class OAuthAccessAPI implements IdpsAccessAPI, OauthServiceAPI{
	/**
	 * Returns {access_token, EXPIRES_AT} from the token model OauthUtil keeps for the domain. On
	 * OauthException it records the error against the domain and returns null, so every caller
	 * must check for null: getIdpUser and beginFullSync turn null into "unavailable". A
	 * JSONException is logged and rethrown.
	 */
	protected JSONObject getAccessTokenFormOauthUtil(DomainModel domainModel, String scopes) throws JSONException {
		JSONObject obj=null;
		Integer domainType=null;
		Long domainId =null;
		try 
		{
			domainId =domainModel.getDomainId();
			domainType =domainModel.getClientId();
			Long customerId=domainModel.getCustomerId();
			// The OAuth type comes from the access API registered for the domain's client id, not
			// from this instance's getOAuthType.
			int oauthType = IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType();
			OAuthAccessTokenModel accessToken=OauthUtil.getInstance().fetchAccessTokenModelFromDomainId(domainId, customerId,scopes, oauthType);
			obj = new JSONObject();
			obj.put("access_token", accessToken.getAccessToken());
			obj.put("EXPIRES_AT", accessToken.getExpiresAt());
		}
		catch (JSONException e) {
			IDPSlogger.SOM.log(Level.SEVERE, "JSON exception ", e);
			throw e;
		}
		catch (OauthException e) {
			String eMsg = e.getMessage();
			// An "invalid_client" message, as handleErr throws it, is recorded as
			// OAUTH_INVALID_CLIENT_ERROR, the same error type handleError maps to the OAuth client
			// page. Every other OAuth message is recorded as DOMAIN_EMPTYUSERSLIST_ERROR.
			if (!(IdpsUtil.isStringEmpty(eMsg)) && eMsg.equalsIgnoreCase("invalid_client")) {
				IDPSlogger.ERR.log(Level.SEVERE, "Invalid client for azure oauth", e);
				DirectorySyncErrorHandler.handleError(domainId, null, null, domainType, e, "OAUTH_INVALID_CLIENT_ERROR");
			} else {
				IDPSlogger.ERR.log(Level.SEVERE, "Oauth exception getAccessTokenFormOauthUtil", e);
				DirectorySyncErrorHandler.handleError(domainId, null, null, domainType, e, "DOMAIN_EMPTYUSERSLIST_ERROR");
			}
		}
		// Still null when the OauthException branch ran.
		return obj;
	}

	/**
	 * Override point for providers; the default delegates unchanged. getIdpUser and beginFullSync
	 * call it with null scopes.
	 */
	protected JSONObject getAccessTokenForDomain(DomainModel domainModel, String scopes) {
		return getAccessTokenFormOauthUtil(domainModel, scopes);
	}

	/**
	 * Maps the caller's domain map to the property names DomainDataPopulator expects and stores
	 * the domain. It returns the string "true" on success and "false" when nothing was stored. On
	 * any exception it returns a localized error message instead, so callers must compare against
	 * "true" rather than against "false".
	 */
	public String addOrUpdateOAuthDir(HashMap domainDetails) {
		try
		{
			String domainName = (String)domainDetails.get("NAME");
			Long customerID = (Long)domainDetails.get("CUSTOMER_ID");
			// Properties is a Hashtable and rejects null values, so TENANT_ID is added only when
			// present. NAME, CLIENT_ID, CUSTOMER_ID, DC_NAME and IS_AD_DOMAIN must all be present,
			// or put throws and the catch returns the error message.
			String tenantId = (String) domainDetails.getOrDefault("tid", null);
			Integer networkType = (Integer) domainDetails.get("CLIENT_ID");

			Properties props = new Properties();
			props.put("NAME", domainName);
			props.put("CLIENT_ID", networkType);
			props.put("CUSTOMER_ID", customerID);
			if (!IdpsUtil.isStringEmpty(tenantId)) {
				props.put("TENANT_ID", tenantId);
			}
			// A directory reached through OAuth has no bind credentials, so fixed values fill the
			// credential and DNS suffix columns; getDMDomainProps uses the same "NA" for
			// CRD_USERNAME.
			props.put("CRD_USERNAME", "NA");
			props.put("CRD_PASSWORD", "NA");
			props.put("DNS_SUFFIX", "---");
			props.put("AD_DOMAIN_NAME", domainName);
			props.put("DC_NAME", domainDetails.get("DC_NAME"));
			props.put("IS_AD_DOMAIN", domainDetails.get("IS_AD_DOMAIN"));

			DataObject dmDomainDO = DomainDataPopulator.addOrUpdateDMManagedDomain(props);
			IDPSlogger.SOM.log(Level.INFO, "OAUTH AD Domain details added successfully");
			if (dmDomainDO == null || dmDomainDO.isEmpty()) {
				return String.valueOf(false);
			}
		} catch (Exception ex) {
			IDPSlogger.SOM.log(Level.SEVERE, null, ex);
			return DomainHandler.getInstance().getErrorMessageForErrorID(DirectoryConstants.AAD_GENERIC_ERROR, IDPconstants.STANDALONE_AZURE_AD);
		}
		return String.valueOf(true);
	}
	@Override
	public String addOrUpdateAD(Long customerID, Long userID, HashMap domainDetails, JSONObject domainProps) {
		// Stores IS_AD_DOMAIN as the string "false" in the caller's own map before delegating.
		domainDetails.put("IS_AD_DOMAIN", String.valueOf(false));
		return addOrUpdateOAuthDir(domainDetails);	
	}

	@Override
	public SelectQuery configureSelectQuery(SelectQuery selectQuery, Long customerID, Long userID, Long dmDomainID) {
		Criteria queryCri = selectQuery.getCriteria();
		selectQuery.addJoin(new Join("OauthMetadata", "OAuthMetaPurposeRel", new String[] {"OAUTH_METADATA_ID"}, new String[] {"OAUTH_METADATA_ID"}, Join.INNER_JOIN));
		if (customerID != null) {
			Criteria customerCri = new Criteria(Column.getColumn("OAuthMetaPurposeRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			queryCri = IdpsUtil.andCriteria(queryCri, customerCri);
		}
		// Providers that keep one client per directory also join DMDomain. With dmDomainID null,
		// only rows whose DOMAIN_ID is zero or negative match; with 5, only rows with DOMAIN_ID 5
		// match.
		if (isDomainSpecificOauth()) {
			// Joins for Oauth created through Directories
			selectQuery.addJoin(new Join("OAuthMetaPurposeRel", "DMDomain", new String[] {"CUSTOMER_ID", "DOMAIN_ID"}, new String[] {"CUSTOMER_ID", "DOMAIN_ID"}, Join.INNER_JOIN));
			Criteria domainCri;
			if (dmDomainID != null) {
				domainCri = new Criteria(Column.getColumn("OAuthMetaPurposeRel", "DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL);
			} else {
				domainCri = new Criteria(Column.getColumn("OAuthMetaPurposeRel", "DOMAIN_ID"), 0L, QueryConstants.LESS_EQUAL);
			}
			queryCri = IdpsUtil.andCriteria(queryCri, domainCri);
		}
		// For MSP setups with a user, only customers mapped to that login user are kept.
		if (ApiFactoryProvider.getUtilAccessAPI().isMSP() && userID != null) {
			selectQuery.addJoin(new Join("OAuthMetaPurposeRel", "LoginUserCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));
			Criteria userCri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
			queryCri = IdpsUtil.andCriteria(queryCri, userCri);
		}
		selectQuery.setCriteria(queryCri);
		return selectQuery;
	}


	/**
	 * The client registered for this provider's OAuth type (OAUTH_METADATA_ID, OAUTH_CLIENT_ID and the
	 * decrypted OAUTH_CLIENT_SECRET), limited by configureSelectQuery. Nothing registered gives empty properties.
	 */
	@Override
	public Properties fetchMetadata(Long customerID, Long userID, Long dmDomainID) {
		Properties metadata = new Properties();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OauthMetadata"));
			selectQuery.addSelectColumn(Column.getColumn("OauthMetadata", "OAUTH_METADATA_ID"));
			selectQuery.addSelectColumn(Column.getColumn("OauthMetadata", "OAUTH_CLIENT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("OauthMetadata", "OAUTH_CLIENT_SECRET"));
			// Set before configureSelectQuery so it is ANDed with the customer, domain and user
			// filters.
			selectQuery.setCriteria(new Criteria(Column.getColumn("OauthMetadata", "OAUTH_TYPE"), getOAuthType(), QueryConstants.EQUAL));
			DataObject dataObject = IdpsUtil.getPersistenceLite().get(configureSelectQuery(selectQuery, customerID, userID, dmDomainID));
			if (dataObject != null && !dataObject.isEmpty()) {
				// When several rows match, only the first is used.
				Row row = dataObject.getFirstRow("OauthMetadata");
				metadata.setProperty("OAUTH_METADATA_ID", String.valueOf(row.get("OAUTH_METADATA_ID")));
				metadata.setProperty("OAUTH_CLIENT_ID", (String) row.get("OAUTH_CLIENT_ID"));
				// The properties are filled in order, so a failing decrypt leaves
				// OAUTH_METADATA_ID and OAUTH_CLIENT_ID set but no secret. exchangeCode then
				// rejects the call as "invalid_client".
				metadata.setProperty("OAUTH_CLIENT_SECRET", ApiFactoryProvider.getCryptoAPI().decrypt((String) row.get("OAUTH_CLIENT_SECRET"), 8));
			}
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, "fetching oauth metadata", e);
		}
		return metadata;
	}

	/**
	 * Form-encodes one value, so a space becomes '+': "openid profile" gives "openid+profile".
	 * UTF-8 is a charset every Java platform must support, so the catch is not expected to run.
	 */
	protected String encode(String url) {
		String encodeURL = null;
		try {
			encodeURL = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			IDPSlogger.OAUTH.log(Level.INFO, "Exception occurred : ", e);
		}
		return encodeURL;
	}

	/**
	 * Removes "url" from the caller's object and appends the remaining keys as query parameters.
	 * Only values are encoded, not keys. With url "A", client_id "c" and response_type "code" the
	 * result is "A?client_id=c&response_type=code". The parameter order follows JSONObject's key
	 * order, which is not insertion order. Without "url", the result starts directly with the
	 * first parameter.
	 */
	protected String generateAuthUrl(JSONObject urlParms) throws JSONException {
		StringBuilder url = new StringBuilder( urlParms.optString("url","") );
		if(urlParms.has("url")) {
			url.append("?");
			urlParms.remove("url");
		}
		Iterator<String> keys = urlParms.keys();	
		while (keys.hasNext()) {
			String key = keys.next();
			// Non-string values are written through String.valueOf.
			String value = String.valueOf(urlParms.get(key));
			String param = key + "=" + encode(value);
			url.append(param);
			if (keys.hasNext()) {
				url.append("&");
			}
		}
		return url.toString();
	}

	/**
	 * Ignores the HTTP status and reads only the body. A null body gives an empty object, which
	 * handleErr treats as "unavailable"; a body that is not JSON makes the constructor throw.
	 */
	protected JSONObject executeDMHttpRequest(DMHttpRequest dmHttpRequest) throws JSONException {
		IDPSlogger.OAUTH.log(Level.INFO, "hitting url : {0}", dmHttpRequest.url);
		DMHttpResponse dmHttpResponse = SyMUtil.executeDMHttpRequest(dmHttpRequest);
		String responseString = dmHttpResponse.responseBodyAsString;
		JSONObject resultJSObject = new JSONObject();
		if (responseString != null) {
			resultJSObject = new JSONObject(responseString);
		}
		return resultJSObject;
	}

	/**
	 * A null or empty answer throws "unavailable". An answer with "error" throws "invalid_grant"
	 * or "invalid_client" when it matches, ignoring case, and "access_denied" for any other error
	 * value. A non-empty answer without "error" returns normally.
	 */
	public void handleErr(Long customerID,JSONObject resp) throws OauthException, JSONException{
		if (resp!=null && resp.length()>0) {
			if (resp.has("error")) {
				IDPSlogger.OAUTH.log(Level.WARNING, "response has error : {0}", IdpsUtil.getPrettyJSON(resp));
				String err = String.valueOf(resp.get("error"));
				if(err.equalsIgnoreCase("invalid_grant")) {
					throw new OauthException("invalid_grant");
				}
				else if (err.equalsIgnoreCase("invalid_client")) {
					throw new OauthException("invalid_client");	
				}
				else {
					throw new OauthException("access_denied");
				}
			}
		}
		else {
			throw new OauthException("unavailable"); 
		}
	}

	@Override
	public void handleSuccess(String dmDomainName, Long customerID, Long dmDomainID) {
		// Refreshes the customer's OAuth notice once authorization succeeds.
		OauthUtil.getInstance().hideOrShowOauthMessage(customerID);

	}
	
	@Override
	public int getOAuthType() {
		// Uses IdpsAccessAPI's default. fetchMetadata filters on this value, and getOALD and
		// exchangeCode branch on it or pass it on.
		return IdpsAccessAPI.super.getOAuthType();
	}

	/**
	 * Reverses encode, so '+' becomes a space again; null only if UTF-8 were unsupported.
	 */
	protected String decode(String url) {
		String decodeURL = null;
		try {
			decodeURL = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			IDPSlogger.OAUTH.log(Level.INFO, "Exception occurred : ", e);
		}
		return decodeURL;
	}

	/**
	 * NAME and CUSTOMER_ID are added only when given, while CRD_USERNAME is always present,
	 * falling back to the same "NA" that addOrUpdateOAuthDir stores.
	 */
	protected JSONObject getDMDomainProps(Long customerID, String domain_name, String userName) throws JSONException {
		JSONObject props=new JSONObject();
		if(IdpsUtil.isStringValid(domain_name))
		{
			props.put("NAME", domain_name);
		}
		if(customerID!=null)
		{
			props.put("CUSTOMER_ID", customerID);
		}
		if(IdpsUtil.isStringValid(userName))
		{
			props.put("CRD_USERNAME", userName);	
		}
		else {
			props.put("CRD_USERNAME", "NA");
		}
		return props;
	}
	
	/**
	 * Each provider builds its own sign-out address; getOALD stores the id_token's login_hint on
	 * the login details as their logout hint.
	 */
	public abstract String getLogoutUrl(String domainName, String  logoutHint);


	/**
	 * Exchanges the login code through generateTokens, builds login details from the returned
	 * "domain" object and has the state approve them. When approval gives null, it starts a sync
	 * of the domain and throws userNotPresentInDirectoryUsers.
	 */
	protected OauthLoginDetails getOALD(String ip,
	        String userAgentStr, Long customerID, Long dmDomainId, String code, String nonce, String scope, OauthState os)
            throws OauthException, DataAccessException {
			Properties oauthMetadata = fetchMetadata(customerID,null,dmDomainId);
			String clientId = oauthMetadata.getProperty("OAUTH_CLIENT_ID");
			String clientSecret = oauthMetadata.getProperty("OAUTH_CLIENT_SECRET");

			// for OAuth type 101 the login scopes come from the OAuth implementation
			int oauthType= getOAuthType();
            if (oauthType == IDPconstants.GSUITE_DIRECTORY) {
                scope = IdpsFactoryProvider.getOauthImpl(oauthType).getLoginScopes();
            }

            // The "domain" object of the answer must carry oid, tid and CRD_USERNAME, or getString
            // throws JSONException.
            JSONObject authDetails = generateTokens(customerID, null, dmDomainId, clientId, clientSecret, code, scope, nonce, os, null);
            JSONObject userDomainDetails = authDetails.getJSONObject("domain");

            String guid = userDomainDetails.getString("oid");
            String tenantId = userDomainDetails.getString("tid");
            String domainName = userDomainDetails.optString("NAME");
            // When the tokens give no NAME, the stored DMDomain row matching tenant, domain id and
            // customer supplies it.
            if (IdpsUtil.isStringEmpty(domainName)) {
                DataObject dataObject = IdpsUtil.getPersistenceLite().get(
                        "DMDomain",
                        new Criteria(Column.getColumn("DMDomain", "TENANT_ID"), tenantId, QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL))
                                .and(new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
                );
                Row domainRow = dataObject.getFirstRow("DMDomain");
                domainName = (String) domainRow.get("NAME");
            }
            String userPrincipalName = userDomainDetails.getString("CRD_USERNAME");

            OauthLoginDetails oald = new OauthLoginDetails(guid, dmDomainId, tenantId, customerID, domainName, userPrincipalName);
            IDPSlogger.OAUTH.log(Level.INFO, "created oAld:{0}", oald);

            // retreive user details for the logged in user
            oald = getOAuthUserDetails(ip, userAgentStr, oald, os);
            // Null means the state did not approve these details.
            if (oald == null) {
                try {
                    DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainId);
                    DirectoryUtil.syncDomain(domainModel, false);
                } catch (Exception e) {
                    IDPSlogger.ERR.log(Level.SEVERE, null, e);
                }
                // Thrown after the sync attempt even when syncDomain failed, whose error is only
                // logged.
                throw new DmjAPIException(IdpOauthCoreErr.getInstance().userNotPresentInDirectoryUsers);
            }

		// optString gives "" when the id_token had no login_hint.
		oald.setLogoutHint(userDomainDetails.optString("login_hint"));
        return oald;
    }

	private OauthLoginDetails getOAuthUserDetails(String ip, String userAgentStr, OauthLoginDetails oald, OauthState os) throws DataAccessException {
		if(oald!=null) {
			// The state decides whether this login is accepted.
			return os.approveUserLoginDetails(ip, userAgentStr, oald);
		}
		return null;
	}

	/**
	 * The provider's authorize address with the registered client, a one-use state and nonce, form_post answers and
	 * the prompt when one is given; null when it could not be made.
	 */
	protected String buildAuthorizeUrl(SecurityRequestWrapper srw, OauthUrlRequestor our, String redirectUrl, String authorizeUrl, String prompt) {
		// fetchMetadata catches its own errors, so a missing client gives null here.
		// JSONObject.put with a null value removes the key, so client_id is then left out of the
		// address.
		String clientId = fetchMetadata(our.getCustomerId(), our.getUserId(), our.getDomainId()).getProperty("OAUTH_CLIENT_ID");
		try {
			// Stages a one-use state and nonce; exchangeCode later checks the returned id_token's
			// nonce against the staged one.
			JSONObject securityParams = OauthStateGenerator.getInstance().generateOneUseStateKey(srw, our, new JSONObject());
			JSONObject urlParams = new JSONObject();
			urlParams.put("url", authorizeUrl);
			urlParams.put("client_id", clientId);
			urlParams.put("response_type", "code");
			urlParams.put("redirect_uri", redirectUrl);
			urlParams.put("scope", our.getOauthState().getScopes(getDomainType()));
			urlParams.put("state", securityParams.getString("state"));
			urlParams.put("nonce", securityParams.getString("nonce"));
			urlParams.put("response_mode", "form_post");
			// putOpt skips a null prompt, so no prompt parameter is sent.
			urlParams.putOpt("prompt", prompt);
			return generateAuthUrl(urlParams);
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, "getting the Authorize URL", e);
		}
		return null;
	}

	/**
	 * POSTs the form to the provider's token endpoint. handleErr checks the answer whatever its status, so a
	 * rejected grant or client is thrown as its OauthException, and no answer as "unavailable".
	 */
	protected JSONObject requestToken(Long customerID, String tokenUrl, JSONObject form) throws OauthException {
		DMHttpRequest request = new DMHttpRequest();
		request.url = tokenUrl;
		request.method = "POST";
		request.headers.put("Accept", "application/json");
		// Every form value is sent as a string POST parameter.
		for (String key : form.keySet()) {
			request.parameters.put(key, String.valueOf(form.get(key)));
		}
		JSONObject resp;
		try {
			resp = executeDMHttpRequest(request);
		} catch (RuntimeException e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "token endpoint " + tokenUrl, e);
			throw new OauthException("unavailable");
		}
		handleErr(customerID, resp);
		return resp;
	}

	/**
	 * generateTokens over the authorization_code grant at tokenUrl, form holding the provider's own fields. Once the
	 * id_token carries the nonce staged with the state, domainProps gives the domain from the id_token's payload and
	 * the access token; DC_NAME is the token endpoint's host.
	 */
	protected JSONObject exchangeCode(Long customerID, String clientId, String clientSecret, String code, String scope, String nonce, String tokenUrl, JSONObject form, BiFunction<JSONObject, String, JSONObject> domainProps) throws OauthException {
		// A missing client id or secret, as fetchMetadata leaves after a failed lookup or decrypt,
		// is refused before any network call.
		if (!IdpsUtil.isStringValid(clientId) || !IdpsUtil.isStringValid(clientSecret)) {
			throw new OauthException("invalid_client");
		}
		if (!IdpsUtil.isStringValid(code)) {
			throw new OauthException("invalid_request");
		}
		// Fills the caller's form. OAuth requires this redirect_uri to equal the one sent to the
		// authorize address, so the value passed to buildAuthorizeUrl must match the one the
		// environment gives here.
		form.put("client_id", clientId).put("client_secret", clientSecret).put("grant_type", "authorization_code").put("code", code)
				.put("redirect_uri", IdpsFactoryProvider.getIdpsProdEnvAPI().getUnOauthRedirectUri());
		JSONObject resp = requestToken(customerID, tokenUrl, form);
		// Checks the nonce of the id_token against the one staged with the state.
		DecodedTokenModel dtm = DecodedTokenModel.build(getOAuthType(), resp, nonce);
		// A failed nonce or token check is a bad request, not an OauthException.
		if (dtm == null) {
			throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
		}
		// The id_token is decoded again without the nonce only to read its payload. A missing
		// id_token or access_token throws JSONException.
		JSONObject domain = domainProps.apply(DecodedTokenModel.build(resp.getString("id_token")).getPayload(), resp.getString("access_token"));
		domain.put("login_hint", dtm.getLoginHint());
		domain.put("CLIENT_ID", getDomainType());
		// A token URL whose host is h gives DC_NAME h, the value addOrUpdateOAuthDir stores.
		domain.put("DC_NAME", URI.create(tokenUrl).getHost());

		JSONArray tokens = new JSONArray();
		for (Properties token : toTokenList(resp)) {
			tokens.put(new JSONObject(token));
		}
		JSONObject result = new JSONObject();
		result.put("tokens", tokens);
		// The granted scope falls back to the requested one and is split on single spaces, so
		// "openid email" becomes ["openid", "email"].
		result.put("scope", resp.optString("scope", scope).split(" "));
		result.put("domain", domain);
		IDPSlogger.OAUTH.log(Level.INFO, "customerID:{0}, domain:{1}", new Object[] {customerID, IdpsUtil.getPrettyJSON(domain)});
		return result;
	}

	/** The refresh_token grant at tokenUrl, for the scope or else the integration scopes; the provider's refusal is thrown as its OauthException. */
	protected List refreshAccessToken(Long customerID, String clientId, String clientSecret, String refreshToken, String scope, String tokenUrl) throws OauthException {
		JSONObject form = new JSONObject().put("client_id", clientId).put("client_secret", clientSecret).put("grant_type", "refresh_token")
				.put("refresh_token", refreshToken).put("scope", IdpsUtil.isStringEmpty(scope) ? OAuthStateImpl.INTEGRATION.getScopes(getDomainType()) : scope);
		return toTokenList(requestToken(customerID, tokenUrl, form));
	}

	/** Access token (type 2, absolute expiry in ms) and, when sent, refresh token (type 1, no expiry). */
	protected static List<Properties> toTokenList(JSONObject resp) {
		List<Properties> tokens = new ArrayList<>();
		Properties access = new Properties();
		access.put("S_TOKEN_VALUE", resp.getString("access_token"));
		access.put("TOKEN_TYPE", 2);
		// expires_in is in seconds and defaults to 3600, so expires_in 3600 gives now plus
		// 3,600,000 ms.
		access.put("EXPIRES_AT", System.currentTimeMillis() + resp.optLong("expires_in", 3600L) * 1000L);
		tokens.add(access);
		// Without a refresh_token only the access token is returned.
		if (resp.has("refresh_token")) {
			Properties refresh = new Properties();
			refresh.put("S_TOKEN_VALUE", resp.getString("refresh_token"));
			refresh.put("TOKEN_TYPE", 1);
			refresh.put("EXPIRES_AT", Long.MAX_VALUE);
			tokens.add(refresh);
		}
		return tokens;
	}

	/**
	 * GETs a directory address with the access token: the answer, null for 404, else OauthException ("invalid_grant"
	 * for 401). It calls the host's HTTP itself, as executeDMHttpRequest keeps neither the status nor the headers
	 * (paging links) and reads no list.
	 */
	protected static DMHttpResponse getDirectoryData(String url, String accessToken) throws OauthException {
		DMHttpRequest request = new DMHttpRequest();
		request.url = url;
		request.headers.put("Accept", "application/json");
		request.headers.put("Authorization", "Bearer " + accessToken);
		DMHttpResponse response = SyMUtil.executeDMHttpRequest(request);
		// Any status below 400 is returned as is. A 401 throws "invalid_grant", a 404 gives null,
		// and any other error status, for example 403, throws "unavailable".
		if (response.status >= 400) {
			IDPSlogger.OAUTH.log(Level.WARNING, "{0} answered {1}: {2}", new Object[] {url, response.status, response.responseBodyAsString});
			if (response.status == 404) {
				return null;
			}
			throw new OauthException(response.status == 401 ? "invalid_grant" : "unavailable");
		}
		return response;
	}

	/** The user at url, read with the domain's access token, with the status it gives; null when the directory has no such user. */
	protected IdpObj getIdpUser(Long dmDomainId, String url, ToIntFunction<JSONObject> status) throws OauthException {
		// A null token means getAccessTokenFormOauthUtil has already recorded the OAuth error for
		// this domain.
		JSONObject token = getAccessTokenForDomain(DMDomainDataHandler.getDmDomainById(dmDomainId), null);
		if (token == null) {
			throw new OauthException("unavailable");
		}
		DMHttpResponse response = getDirectoryData(url, token.getString("access_token"));
		if (response == null) {
			return null;
		}
		// The body must be JSON with an "id". The provider's status function maps the user JSON to
		// the status stored with it.
		JSONObject user = new JSONObject(response.responseBodyAsString);
		IdpUser.Builder builder = IdpUser.newBuilder();
		builder.setGuid(user.getString("id"));
		builder.setStatus(status.applyAsInt(user));
		return builder.build();
	}

	/** The domain's access token for a full sync, once the sync's opening (empty) batch is posted; "unavailable" without a token. */
	protected String beginFullSync(DomainModel domainModel) throws Exception {
		JSONObject token = getAccessTokenForDomain(domainModel, null);
		if (token == null) {
			throw new OauthException("unavailable");
		}
		// Posts an empty list for resource type 2 as the sync's first batch, before any postGroup
		// call; the token is read only after that post succeeds.
		DirectoryDataReceiver.proccessFetchedADData(new ArrayList<Properties>(), domainModel.getName(), domainModel.getCustomerId(), 2, true, false);
		return token.getString("access_token");
	}

	/** Posts one group of a full sync, active, with the ids of its user members. */
	protected static void postGroup(DomainModel domainModel, String guid, String name, List<String> members) throws Exception {
		Properties groupProps = new Properties();
		groupProps.put("objectGUID", guid);
		groupProps.put("name", name);
		groupProps.put("RESOURCE_TYPE", 7);
		groupProps.put(DirectoryAttributeConstants.getAttrKey(118L), DirectoryConstants.ACTIVE);
		// The first entry describes the group. A second entry under the same GUID adds the
		// members, and it is sent only when there are members.
		ArrayList<Properties> groupData = new ArrayList<>(Arrays.asList(groupProps));
		if (!members.isEmpty()) {
			Properties memberProps = new Properties();
			memberProps.put("objectGUID", guid);
			memberProps.put("member:add", members);
			groupData.add(memberProps);
		}
		DirectoryDataReceiver.proccessFetchedADData(groupData, domainModel.getName(), domainModel.getCustomerId(), 7, false, false);
	}

	@Override
	public OauthLoginDetails getOAuthUserDetails(String ip, String userAgentStr, Long customerID, Long dmDomainId, String authCode, String nonce, OauthState os) throws Exception {
		// Logins use the login scope; getOALD replaces it for the GSUITE_DIRECTORY OAuth type.
		return getOALD(ip, userAgentStr, customerID, dmDomainId, authCode, nonce, OAuthStateImpl.LOGIN_SCOPE, os);
	}

	@Override
	public boolean handleError(DomainModel domainModel, Throwable thrown, String errorType) {
		// A DmjAPIException is first offered to handleDmjApiException. Otherwise a remark telling
		// how to recover is stored on the domain's sync details. A DmjAPIException raised while
		// doing so gets the same offer, and any other failure is logged and leaves the error
		// unhandled. The customer's OAuth notice is refreshed in every case.
		Long dmDomainID = domainModel.getDomainId();
		boolean handled = thrown instanceof DmjAPIException && handleDmjApiException(dmDomainID, (DmjAPIException) thrown);
		if (!handled) {
			try {
				// A rejected client is fixed on the OAuth client page; anything else by authorizing again.
				String remarks = "OAUTH_INVALID_CLIENT_ERROR".equalsIgnoreCase(errorType) ? "/webclient#/uems/mdm/enrollment/activeDirectory/list/oauth"
						: getInternalOauthUrlGenerator(null, null, domainModel.getCustomerId(), dmDomainID, domainModel.getName(), domainModel.getTenantId(), null, OAuthStateImpl.INTEGRATION, false, null);
				DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID, "REMARKS", remarks);
				handled = true;
			} catch (DmjAPIException ex) {
				handled = handleDmjApiException(dmDomainID, ex);
			} catch (Exception e) {
				IDPSlogger.ERR.log(Level.SEVERE, null, e);
			}
		}
		OauthUtil.getInstance().hideOrShowOauthMessage(domainModel.getCustomerId());
		return handled;
	}

	@Override
	public int getResourceType(int resType) {
		// Resource types pass through unchanged.
		return resType;
	}

	@Override
	public List<DirectoryGroupOnConfig> getGroupOnProps(List<Integer> objectsToBeSynced) {
		List<DirectoryGroupOnConfig> groupOnDetails = new ArrayList<>();
		// Group-on settings are returned only when groups (type 7) are among the objects to sync;
		// otherwise the list is empty.
		if (objectsToBeSynced.contains(7)) {
			groupOnDetails.add(new DirectoryGroupOnConfig(102L, 7, Arrays.asList(2)));
		}
		return groupOnDetails;
	}

	@Override
	public Set<Integer> getDefaultSyncObjectTypes() {
		// A new set on each call, so callers may change it.
		return new HashSet<>(Arrays.asList(2, 7));
	}

	@Override
	public boolean alwaysDoFullSync() {
		// Every sync of these directories is a full sync.
		return true;
	}

	@Override
	public PreSyncTaskModel preSyncOperations(DomainModel domainModel, PreSyncTaskModel preSyncTaskModel, org.json.simple.JSONArray directoryData) {
		// Keeps the task as is apart from attaching the fetched directory data.
		return preSyncTaskModel.toBuilder().setDirectoryData(directoryData).build();
	}

	@Override
	public int minExpectedParity(Long dmDomainID) {
		return -1;
	}

	@Override
	public int getCollateWaitTime() {
		return 0;
	}
}
