package com.me.idps.core.service.azure;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.model.obj.IdpUser;
import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthException;
import com.me.idps.core.oauth.OauthLoginDetails;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.OauthStateGenerator;
import com.me.idps.core.oauth.OauthUrlRequestor;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.oauth.model.DecodedTokenModel;
import com.me.idps.core.queue.adasynch.PreSyncTaskModel;
import com.me.idps.core.sync.OAuthAccessAPI;
import com.me.idps.core.sync.asynch.DirectoryDataReceiver;
import com.me.idps.core.sync.delta.SyncObjectListModel;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryAttributeConstants;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.DirectoryGroupOnConfig;
import com.me.idps.core.util.IdpsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft Entra ID (domain type 3) over OAuth 2.0 (v2.0 endpoints) and Microsoft Graph. The sign-in base is the
 * setting idps.azure.loginUrl and Graph is idps.azure.graphUrl; both default to Microsoft's addresses.
 */
public class AzureADAccessProvider extends OAuthAccessAPI {

	protected String getLoginUrl() {
		return System.getProperty("idps.azure.loginUrl", "https://login.microsoftonline.com");
	}

	protected String getGraphUrl() {
		return System.getProperty("idps.azure.graphUrl", "https://graph.microsoft.com");
	}

	@Override
	public int getDomainType() {
		return 3;
	}

	@Override
	public int getOAuthType() {
		return 3;
	}

	/**
	 * The tenant segment of the sign-in paths: the domain's tenant when one is known, else "organizations" (any
	 * work or school account).
	 */
	private String getTenantSegment(String tenantId, Long dmDomainId) {
		if (IdpsUtil.isStringEmpty(tenantId) && dmDomainId != null) {
			DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainId);
			tenantId = domainModel.getTenantId();
		}
		return IdpsUtil.isStringEmpty(tenantId) ? "organizations" : tenantId;
	}

	@Override
	public String getAuthorizeUrl(SecurityRequestWrapper srw, OauthUrlRequestor our, String redirectUrl) {
		OauthState os = our.getOauthState();
		String clientId = fetchMetadata(our.getCustomerId(), our.getUserId(), our.getDomainId()).getProperty("OAUTH_CLIENT_ID");
		try {
			JSONObject securityParams = OauthStateGenerator.getInstance().generateOneUseStateKey(srw, our, new JSONObject());
			JSONObject urlParams = new JSONObject();
			urlParams.put("url", getLoginUrl() + "/" + getTenantSegment(our.getTenantId(), our.getDomainId()) + "/oauth2/v2.0/authorize");
			urlParams.put("client_id", clientId);
			urlParams.put("response_type", "code");
			urlParams.put("redirect_uri", redirectUrl);
			urlParams.put("scope", os.getScopes(getDomainType()));
			urlParams.put("state", securityParams.getString("state"));
			urlParams.put("nonce", securityParams.getString("nonce"));
			urlParams.put("response_mode", "form_post");
			// Sign-in purposes ask for account selection only when forced; the others ask for consent.
			if (os.getPurpose() != 2 && os.getPurpose() != 5) {
				urlParams.put("prompt", "consent");
			} else if (our.isForcePrompt()) {
				urlParams.put("prompt", "select_account");
			}
			return generateAuthUrl(urlParams);
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, "getting the Authorize URL", e);
		}
		return null;
	}

	@Override
	public JSONObject generateTokens(Long customerID, Long userID, Long dmDomainId, String clientId, String clientSecret, String code, String scope, String nonce, OauthState os, @Deprecated String additionalParams) throws OauthException {
		if (!IdpsUtil.isStringValid(clientId) || !IdpsUtil.isStringValid(clientSecret)) {
			throw new OauthException("invalid_client");
		}
		if (!IdpsUtil.isStringValid(code)) {
			throw new OauthException("invalid_request");
		}
		JSONObject form = new JSONObject().put("client_id", clientId).put("client_secret", clientSecret).put("grant_type", "authorization_code")
				.put("code", code).put("redirect_uri", IdpsFactoryProvider.getIdpsProdEnvAPI().getUnOauthRedirectUri()).put("scope", scope);
		JSONObject resp = requestToken(customerID, getTenantSegment(null, dmDomainId), form);
		// Checks the nonce of the id_token against the one staged with the state.
		DecodedTokenModel dtm = DecodedTokenModel.build(getOAuthType(), resp, nonce);
		if (dtm == null) {
			throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
		}
		JSONObject idToken = DecodedTokenModel.build(resp.getString("id_token")).getPayload();
		String accessToken = resp.getString("access_token");
		JSONObject domain = getDMDomainProps(customerID, getTenantDomainName(accessToken), idToken.optString("preferred_username", null));
		domain.put("oid", idToken.getString("oid"));
		domain.put("tid", idToken.getString("tid"));
		domain.put("login_hint", dtm.getLoginHint());
		domain.put("CLIENT_ID", getDomainType());
		domain.put("DC_NAME", URI.create(getLoginUrl()).getHost());

		JSONArray tokens = new JSONArray();
		for (Properties token : toTokenList(resp)) {
			tokens.put(new JSONObject(token));
		}
		JSONObject result = new JSONObject();
		result.put("tokens", tokens);
		result.put("scope", resp.optString("scope", scope).split(" "));
		result.put("domain", domain);
		IDPSlogger.OAUTH.log(Level.INFO, "customerID:{0}, domain:{1}", new Object[] {customerID, IdpsUtil.getPrettyJSON(domain)});
		return result;
	}

	@Override
	public List generateAccessTokenFromRefreshToken(Long customerID, String clientId, String clientSecret, Long oauthTokenId, String refreshToken, String scope) {
		try {
			JSONObject form = new JSONObject().put("client_id", clientId).put("client_secret", clientSecret).put("grant_type", "refresh_token")
					.put("refresh_token", refreshToken).put("scope", IdpsUtil.isStringEmpty(scope) ? OAuthStateImpl.INTEGRATION.getScopes(getDomainType()) : scope);
			return toTokenList(requestToken(customerID, "organizations", form));
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "azure refresh of access token " + oauthTokenId, e);
		}
		return null;
	}

	private JSONObject requestToken(Long customerID, String tenantSegment, JSONObject form) throws OauthException {
		JSONObject resp;
		try {
			resp = new JSONObject(http(getLoginUrl() + "/" + tenantSegment + "/oauth2/v2.0/token", null, generateAuthUrl(form)));
		} catch (IOException | RuntimeException e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "azure token endpoint", e);
			throw new OauthException("unavailable");
		}
		handleErr(customerID, resp);
		return resp;
	}

	/** Access token (type 2, absolute expiry in ms) and, when sent, refresh token (type 1, no expiry). */
	private static List<Properties> toTokenList(JSONObject resp) {
		List<Properties> tokens = new ArrayList<>();
		Properties access = new Properties();
		access.put("S_TOKEN_VALUE", resp.getString("access_token"));
		access.put("TOKEN_TYPE", 2);
		access.put("EXPIRES_AT", System.currentTimeMillis() + resp.optLong("expires_in", 3600L) * 1000L);
		tokens.add(access);
		if (resp.has("refresh_token")) {
			Properties refresh = new Properties();
			refresh.put("S_TOKEN_VALUE", resp.getString("refresh_token"));
			refresh.put("TOKEN_TYPE", 1);
			refresh.put("EXPIRES_AT", Long.MAX_VALUE);
			tokens.add(refresh);
		}
		return tokens;
	}

	/** The tenant's default verified domain from Graph, or null when Graph does not answer it. */
	private String getTenantDomainName(String accessToken) {
		try {
			JSONObject org = new JSONObject(http(getGraphUrl() + "/v1.0/organization", accessToken, null)).getJSONArray("value").getJSONObject(0);
			for (Object domain : org.optJSONArray("verifiedDomains") == null ? new JSONArray() : org.getJSONArray("verifiedDomains")) {
				if (((JSONObject) domain).optBoolean("isDefault")) {
					return ((JSONObject) domain).getString("name");
				}
			}
			return org.optString("displayName", null);
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.WARNING, "tenant name not read from graph", e);
		}
		return null;
	}

	@Override
	public OauthLoginDetails getOAuthUserDetails(String ip, String userAgentStr, Long customerID, Long dmDomainId, String authCode, String nonce, OauthState os) throws Exception {
		return getOALD(ip, userAgentStr, customerID, dmDomainId, authCode, nonce, OAuthStateImpl.LOGIN_SCOPE, os);
	}

	@Override
	public String getLoginHint(JSONObject payloadJson, String idToken) {
		return payloadJson.optString("login_hint", payloadJson.optString("preferred_username", ""));
	}

	@Override
	public String getLogoutUrl(String domainName, String logoutHint) {
		String url = getLoginUrl() + "/common/oauth2/v2.0/logout";
		return IdpsUtil.isStringEmpty(logoutHint) ? url : url + "?logout_hint=" + encode(logoutHint);
	}

	@Override
	public void fetchBulkADData(DomainModel domainModel, SyncObjectListModel syncObjects, boolean doFullSync) throws Exception {
		String domainName = domainModel.getName();
		Long customerId = domainModel.getCustomerId();
		JSONObject token = getAccessTokenForDomain(domainModel, null);
		if (token == null) {
			throw new OauthException("unavailable");
		}
		String accessToken = token.getString("access_token");
		String statusAttrKey = DirectoryAttributeConstants.getAttrKey(118L);
		DirectoryDataReceiver.proccessFetchedADData(new ArrayList<Properties>(), domainName, customerId, 2, true, false);
		ArrayList<Properties> users = new ArrayList<>();
		for (JSONObject user : list(getGraphUrl() + "/v1.0/users", accessToken)) {
			users.add(toUserProps(user, statusAttrKey));
		}
		DirectoryDataReceiver.proccessFetchedADData(users, domainName, customerId, 2, false, false);
		int resourceType = 2;
		if (syncObjects.getSyncObjectTypes().contains(7)) {
			resourceType = 7;
			for (JSONObject group : list(getGraphUrl() + "/v1.0/groups", accessToken)) {
				Properties groupProps = new Properties();
				groupProps.put("objectGUID", group.getString("id"));
				groupProps.put("name", group.optString("displayName", "--"));
				groupProps.put("RESOURCE_TYPE", 7);
				groupProps.put(statusAttrKey, DirectoryConstants.ACTIVE);
				ArrayList<Properties> groupData = new ArrayList<>(Arrays.asList(groupProps));
				List<String> members = new ArrayList<>();
				for (JSONObject member : list(getGraphUrl() + "/v1.0/groups/" + group.getString("id") + "/members", accessToken)) {
					if ("#microsoft.graph.user".equals(member.optString("@odata.type"))) {
						members.add(member.getString("id"));
					}
				}
				if (!members.isEmpty()) {
					Properties memberProps = new Properties();
					memberProps.put("objectGUID", group.getString("id"));
					memberProps.put("member:add", members);
					groupData.add(memberProps);
				}
				DirectoryDataReceiver.proccessFetchedADData(groupData, domainName, customerId, 7, false, false);
			}
		}
		DirectoryDataReceiver.proccessFetchedADData(new ArrayList<Properties>(), domainName, customerId, resourceType, false, true);
	}

	private static Properties toUserProps(JSONObject user, String statusAttrKey) {
		Properties userProps = new Properties();
		userProps.put("objectGUID", user.getString("id"));
		userProps.put("userPrincipalName", user.optString("userPrincipalName", "--"));
		userProps.put("givenName", user.optString("givenName", "--"));
		userProps.put("sn", user.optString("surname", "--"));
		userProps.put("displayName", user.optString("displayName", user.optString("userPrincipalName", "--")));
		userProps.put("mail", user.optString("mail", user.optString("userPrincipalName", "--")));
		userProps.put(statusAttrKey, user.optBoolean("accountEnabled", true) ? DirectoryConstants.ACTIVE : DirectoryConstants.OBJECT_DIR_DISABLED);
		return userProps;
	}

	/** Every object of a Graph collection, following @odata.nextLink. */
	private static List<JSONObject> list(String url, String accessToken) throws IOException, OauthException {
		List<JSONObject> objects = new ArrayList<>();
		for (String next = url; next != null; ) {
			String body = http(next, accessToken, null);
			if (body == null) {
				break;
			}
			JSONObject page = new JSONObject(body);
			for (Object obj : page.getJSONArray("value")) {
				objects.add((JSONObject) obj);
			}
			next = page.optString("@odata.nextLink", null);
		}
		return objects;
	}

	/**
	 * POSTs the form when one is given (a token request: the body is answered whatever the status), else GETs with
	 * the bearer token (a directory request: null for 404, OauthException for any other failure).
	 */
	private static String http(String url, String bearer, String form) throws IOException, OauthException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("Accept", "application/json");
		if (bearer != null) {
			con.setRequestProperty("Authorization", "Bearer " + bearer);
		}
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		String body = "";
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null) {
				body = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
			}
		}
		if (form == null && status >= 400) {
			IDPSlogger.OAUTH.log(Level.WARNING, "graph {0} answered {1}: {2}", new Object[] {url, status, body});
			if (status == 404) {
				return null;
			}
			throw new OauthException(status == 401 ? "invalid_grant" : "unavailable");
		}
		return body;
	}

	@Override
	public IdpObj getObjDetails(Long customerId, Long domainId, String tenantId, String guid, int resType) throws Exception {
		if (resType != 2) {
			return null;
		}
		JSONObject token = getAccessTokenForDomain(DMDomainDataHandler.getDmDomainById(domainId), null);
		String body = token == null ? null : http(getGraphUrl() + "/v1.0/users/" + encode(guid), token.getString("access_token"), null);
		if (body == null) {
			return null;
		}
		JSONObject user = new JSONObject(body);
		IdpUser.Builder builder = IdpUser.newBuilder();
		builder.setGuid(user.getString("id"));
		builder.setStatus(user.optBoolean("accountEnabled", true) ? DirectoryConstants.ACTIVE : DirectoryConstants.OBJECT_DIR_DISABLED);
		return builder.build();
	}

	@Override
	public boolean handleError(DomainModel domainModel, Throwable thrown, String errorType) {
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
		return resType;
	}

	@Override
	public List<DirectoryGroupOnConfig> getGroupOnProps(List<Integer> objectsToBeSynced) {
		List<DirectoryGroupOnConfig> groupOnDetails = new ArrayList<>();
		if (objectsToBeSynced.contains(7)) {
			groupOnDetails.add(new DirectoryGroupOnConfig(102L, 7, Arrays.asList(2)));
		}
		return groupOnDetails;
	}

	@Override
	public Set<Integer> getDefaultSyncObjectTypes() {
		return new HashSet<>(Arrays.asList(2, 7));
	}

	@Override
	public boolean alwaysDoFullSync() {
		return true;
	}

	@Override
	public PreSyncTaskModel preSyncOperations(DomainModel domainModel, PreSyncTaskModel preSyncTaskModel, org.json.simple.JSONArray directoryData) {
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
