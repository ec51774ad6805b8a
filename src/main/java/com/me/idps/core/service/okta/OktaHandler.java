package com.me.idps.core.service.okta;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Okta (domain type 301) over the org authorization server (/oauth2/v1) and the Okta users and groups API. The org
 * address is the setting idps.okta.url.
 */
public class OktaHandler extends OAuthAccessAPI {

	private static final Pattern NEXT_LINK = Pattern.compile("<([^>]+)>;\\s*rel=\"next\"");

	protected String getOktaUrl() {
		return System.getProperty("idps.okta.url", "https://login.okta.com");
	}

	@Override
	public int getDomainType() {
		return 301;
	}

	@Override
	public int getOAuthType() {
		return 301;
	}

	@Override
	public String getAuthorizeUrl(SecurityRequestWrapper srw, OauthUrlRequestor our, String redirectUrl) {
		OauthState os = our.getOauthState();
		String clientId = fetchMetadata(our.getCustomerId(), our.getUserId(), our.getDomainId()).getProperty("OAUTH_CLIENT_ID");
		try {
			JSONObject securityParams = OauthStateGenerator.getInstance().generateOneUseStateKey(srw, our, new JSONObject());
			JSONObject urlParams = new JSONObject();
			urlParams.put("url", getOktaUrl() + "/oauth2/v1/authorize");
			urlParams.put("client_id", clientId);
			urlParams.put("response_type", "code");
			urlParams.put("redirect_uri", redirectUrl);
			urlParams.put("scope", os.getScopes(getDomainType()));
			urlParams.put("state", securityParams.getString("state"));
			urlParams.put("nonce", securityParams.getString("nonce"));
			urlParams.put("response_mode", "form_post");
			// Sign-in purposes ask for a fresh sign-in only when forced; the others always do.
			if ((os.getPurpose() != 2 && os.getPurpose() != 5) || our.isForcePrompt()) {
				urlParams.put("prompt", "login");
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
				.put("code", code).put("redirect_uri", IdpsFactoryProvider.getIdpsProdEnvAPI().getUnOauthRedirectUri());
		JSONObject resp = requestToken(customerID, "/oauth2/v1/token", form);
		// Checks the nonce of the id_token against the one staged with the state.
		DecodedTokenModel dtm = DecodedTokenModel.build(getOAuthType(), resp, nonce);
		if (dtm == null) {
			throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
		}
		JSONObject idToken = DecodedTokenModel.build(resp.getString("id_token")).getPayload();
		// The org is named by the issuer's host; "idp" carries the org id for Okta-mastered users.
		String orgName = URI.create(idToken.getString("iss")).getHost();
		JSONObject domain = getDMDomainProps(customerID, orgName, idToken.optString("preferred_username", null));
		domain.put("oid", idToken.getString("sub"));
		domain.put("tid", idToken.optString("idp", orgName));
		domain.put("login_hint", dtm.getLoginHint());
		domain.put("CLIENT_ID", getDomainType());
		domain.put("DC_NAME", URI.create(getOktaUrl()).getHost());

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
			return toTokenList(requestToken(customerID, "/oauth2/v1/token", form));
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "okta refresh of access token " + oauthTokenId, e);
		}
		return null;
	}

	private JSONObject requestToken(Long customerID, String path, JSONObject form) throws OauthException {
		JSONObject resp;
		try {
			String body = http(getOktaUrl() + path, null, generateAuthUrl(form), null);
			resp = body.isEmpty() ? new JSONObject() : new JSONObject(body);
		} catch (IOException | RuntimeException e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "okta token endpoint", e);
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

	@Override
	public OauthLoginDetails getOAuthUserDetails(String ip, String userAgentStr, Long customerID, Long dmDomainId, String authCode, String nonce, OauthState os) throws Exception {
		return getOALD(ip, userAgentStr, customerID, dmDomainId, authCode, nonce, OAuthStateImpl.LOGIN_SCOPE, os);
	}

	@Override
	public String getLoginHint(JSONObject payloadJson, String idToken) {
		return payloadJson.optString("preferred_username", "");
	}

	@Override
	public String getLogoutUrl(String domainName, String logoutHint) {
		return getOktaUrl() + "/login/signout";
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
		for (JSONObject user : list(getOktaUrl() + "/api/v1/users?limit=200", accessToken)) {
			users.add(toUserProps(user, statusAttrKey));
		}
		DirectoryDataReceiver.proccessFetchedADData(users, domainName, customerId, 2, false, false);
		int resourceType = 2;
		if (syncObjects.getSyncObjectTypes().contains(7)) {
			resourceType = 7;
			for (JSONObject group : list(getOktaUrl() + "/api/v1/groups?limit=200", accessToken)) {
				Properties groupProps = new Properties();
				groupProps.put("objectGUID", group.getString("id"));
				groupProps.put("name", group.getJSONObject("profile").optString("name", "--"));
				groupProps.put("RESOURCE_TYPE", 7);
				groupProps.put(statusAttrKey, DirectoryConstants.ACTIVE);
				ArrayList<Properties> groupData = new ArrayList<>(Arrays.asList(groupProps));
				List<String> members = new ArrayList<>();
				for (JSONObject member : list(getOktaUrl() + "/api/v1/groups/" + group.getString("id") + "/users?limit=200", accessToken)) {
					members.add(member.getString("id"));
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
		JSONObject profile = user.getJSONObject("profile");
		Properties userProps = new Properties();
		userProps.put("objectGUID", user.getString("id"));
		userProps.put("userPrincipalName", profile.optString("login", "--"));
		userProps.put("givenName", profile.optString("firstName", "--"));
		userProps.put("sn", profile.optString("lastName", "--"));
		userProps.put("displayName", profile.optString("displayName", profile.optString("login", "--")));
		userProps.put("mail", profile.optString("email", profile.optString("login", "--")));
		userProps.put(statusAttrKey, "ACTIVE".equals(user.optString("status")) ? DirectoryConstants.ACTIVE : DirectoryConstants.OBJECT_DIR_DISABLED);
		return userProps;
	}

	/** Every object of an Okta list, following the Link header's next page. */
	private static List<JSONObject> list(String url, String accessToken) throws IOException, OauthException {
		List<JSONObject> objects = new ArrayList<>();
		String[] next = {url};
		while (next[0] != null) {
			String body = http(next[0], accessToken, null, next);
			if (body == null) {
				break;
			}
			for (Object obj : new JSONArray(body)) {
				objects.add((JSONObject) obj);
			}
		}
		return objects;
	}

	/**
	 * POSTs the form when one is given (the body is answered whatever the status), else GETs with the bearer token
	 * (null for 404, OauthException for any other failure) and puts the next page's address in nextLink[0].
	 */
	private static String http(String url, String bearer, String form, String[] nextLink) throws IOException, OauthException {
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
		if (nextLink != null) {
			nextLink[0] = null;
			List<String> links = con.getHeaderFields().get("Link");
			for (String link : links == null ? new ArrayList<String>() : links) {
				Matcher m = NEXT_LINK.matcher(link);
				if (m.find()) {
					nextLink[0] = m.group(1);
				}
			}
		}
		if (form == null && status >= 400) {
			IDPSlogger.OAUTH.log(Level.WARNING, "okta {0} answered {1}: {2}", new Object[] {url, status, body});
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
		String body = token == null ? null : http(getOktaUrl() + "/api/v1/users/" + encode(guid), token.getString("access_token"), null, null);
		if (body == null) {
			return null;
		}
		JSONObject user = new JSONObject(body);
		IdpUser.Builder builder = IdpUser.newBuilder();
		builder.setGuid(user.getString("id"));
		builder.setStatus("ACTIVE".equals(user.optString("status")) ? DirectoryConstants.ACTIVE : DirectoryConstants.OBJECT_DIR_DISABLED);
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
