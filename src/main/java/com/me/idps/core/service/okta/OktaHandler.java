/*
 * Connects an Okta org to the directory service: it builds the sign-in address, exchanges and
 * refreshes tokens at the org's /oauth2/v1/token endpoint, and pulls users and, when asked, groups
 * with their members through the paged /api/v1 lists. The org address is read from the system
 * property on every call, so each request uses the current setting. A full fetch needs a fixed
 * order of calls: beginFullSync supplies the access token that every list call uses, users are
 * posted as one batch, each group is posted with its member ids, and an empty batch with the last
 * flag set ends the fetch.
 */
package com.me.idps.core.service.okta;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.oauth.OauthException;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.OauthUrlRequestor;
import com.me.idps.core.sync.OAuthAccessAPI;
import com.me.idps.core.sync.asynch.DirectoryDataReceiver;
import com.me.idps.core.sync.delta.SyncObjectListModel;
import com.me.idps.core.util.DirectoryAttributeConstants;
import com.me.idps.core.util.DirectoryConstants;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Okta (domain type 301) over the org authorization server (/oauth2/v1) and the Okta users and groups API. The org
 * address is the setting idps.okta.url.
 */
public class OktaHandler extends OAuthAccessAPI {

	/**
	 * Matches one entry of a Link header of the form <url>; rel="next", and group 1 is the url
	 * inside the angle brackets.
	 */
	private static final Pattern NEXT_LINK = Pattern.compile("<([^>]+)>;\\s*rel=\"next\"");

	/**
	 * The default address is used only when the property is unset.
	 */
	protected String getOktaUrl() {
		return System.getProperty("idps.okta.url", "https://login.okta.com");
	}

	@Override
	public int getDomainType() {
		return IDPconstants.OKTA_DIRECTORY;
	}

	@Override
	public int getOAuthType() {
		return IDPconstants.OKTA_DIRECTORY;
	}

	@Override
	public String getAuthorizeUrl(SecurityRequestWrapper srw, OauthUrlRequestor our, String redirectUrl) {
		int purpose = our.getOauthState().getPurpose();
		// Sign-in purposes ask for a fresh sign-in only when forced; the others always do.
		String prompt = (purpose != 2 && purpose != 5) || our.isForcePrompt() ? "login" : null;
		return buildAuthorizeUrl(srw, our, redirectUrl, getOktaUrl() + "/oauth2/v1/authorize", prompt);
	}

	@Override
	public JSONObject generateTokens(Long customerID, Long userID, Long dmDomainId, String clientId, String clientSecret, String code, String scope, String nonce, OauthState os, @Deprecated String additionalParams) throws OauthException {
		// The extra request parameters are an empty JSON object, and the lambda turns the verified
		// id token's claims into the domain properties that are stored with the tokens.
		return exchangeCode(customerID, clientId, clientSecret, code, scope, nonce, getOktaUrl() + "/oauth2/v1/token", new JSONObject(), (idToken, accessToken) -> {
			// The org is named by the issuer's host; "idp" carries the org id for Okta-mastered users.
			String orgName = URI.create(idToken.getString("iss")).getHost();
			// When the idp claim is absent, tid falls back to the org name; preferred_username may
			// be null here.
			return getDMDomainProps(customerID, orgName, idToken.optString("preferred_username", null)).put("oid", idToken.getString("sub")).put("tid", idToken.optString("idp", orgName));
		});
	}

	@Override
	public List generateAccessTokenFromRefreshToken(Long customerID, String clientId, String clientSecret, Long oauthTokenId, String refreshToken, String scope) throws OauthException {
		// Refresh uses the same token endpoint as the code exchange.
		return refreshAccessToken(customerID, clientId, clientSecret, refreshToken, scope, getOktaUrl() + "/oauth2/v1/token");
	}

	@Override
	public String getLoginHint(JSONObject payloadJson, String idToken) {
		// Returns an empty hint when the claim is missing.
		return payloadJson.optString("preferred_username", "");
	}

	@Override
	public String getLogoutUrl(String domainName, String logoutHint) {
		// The same sign-out page is returned whatever domain and hint are passed.
		return getOktaUrl() + "/login/signout";
	}

	@Override
	public void fetchBulkADData(DomainModel domainModel, SyncObjectListModel syncObjects, boolean doFullSync) throws Exception {
		String domainName = domainModel.getName();
		Long customerId = domainModel.getCustomerId();
		// This must run before any list call, because the token it returns authorizes all of them.
		String accessToken = beginFullSync(domainModel);
		ArrayList<Properties> users = new ArrayList<>();
		// Each page holds at most 200 users, and list follows the next links until the pages run
		// out.
		for (JSONObject user : list(getOktaUrl() + "/api/v1/users?limit=200", accessToken)) {
			users.add(toUserProps(user));
		}
		// The users are posted as one batch of resource type 2, with the last flag false.
		DirectoryDataReceiver.proccessFetchedADData(users, domainName, customerId, 2, false, false);
		// Holds the last type posted, so the closing call names type 7 when groups were fetched
		// and type 2 otherwise.
		int resourceType = 2;
		if (syncObjects.getSyncObjectTypes().contains(7)) {
			resourceType = 7;
			for (JSONObject group : list(getOktaUrl() + "/api/v1/groups?limit=200", accessToken)) {
				List<String> members = new ArrayList<>();
				// Each group needs its own paged chain of requests, so G groups cost G extra
				// chains on top of the group list.
				for (JSONObject member : list(getOktaUrl() + "/api/v1/groups/" + group.getString("id") + "/users?limit=200", accessToken)) {
					members.add(member.getString("id"));
				}
				// A group whose profile has no name is posted as "--".
				postGroup(domainModel, group.getString("id"), group.getJSONObject("profile").optString("name", "--"), members);
			}
		}
		// An empty batch with the last flag true comes after all the data batches.
		DirectoryDataReceiver.proccessFetchedADData(new ArrayList<Properties>(), domainName, customerId, resourceType, false, true);
	}

	private static int getStatus(JSONObject user) {
		// Any status other than ACTIVE, including a missing one, maps to disabled.
		return "ACTIVE".equals(user.optString("status")) ? DirectoryConstants.ACTIVE : DirectoryConstants.OBJECT_DIR_DISABLED;
	}

	/**
	 * A missing profile field becomes "--". displayName and mail fall back to the login before
	 * "--", and the status goes under attribute 118's key.
	 */
	private static Properties toUserProps(JSONObject user) {
		JSONObject profile = user.getJSONObject("profile");
		Properties userProps = new Properties();
		userProps.put("objectGUID", user.getString("id"));
		userProps.put("userPrincipalName", profile.optString("login", "--"));
		userProps.put("givenName", profile.optString("firstName", "--"));
		userProps.put("sn", profile.optString("lastName", "--"));
		userProps.put("displayName", profile.optString("displayName", profile.optString("login", "--")));
		userProps.put("mail", profile.optString("email", profile.optString("login", "--")));
		userProps.put(DirectoryAttributeConstants.getAttrKey(118L), getStatus(user));
		return userProps;
	}

	/** Every object of an Okta list, following the Link header's next page. */
	private static List<JSONObject> list(String url, String accessToken) throws OauthException {
		List<JSONObject> objects = new ArrayList<>();
		// Paging stops when a response has no next link, or when a response is null; in that case
		// the objects gathered so far are returned.
		for (String next = url; next != null; ) {
			DMHttpResponse response = getDirectoryData(next, accessToken);
			if (response == null) {
				break;
			}
			// Each page body must be a JSON array of objects, and every element is cast to
			// JSONObject.
			for (Object obj : new JSONArray(response.responseBodyAsString)) {
				objects.add((JSONObject) obj);
			}
			Matcher link = NEXT_LINK.matcher(response.responseHeaders.getOrDefault("Link", ""));
			// Only the first rel="next" entry found in the header is followed.
			next = link.find() ? link.group(1) : null;
		}
		return objects;
	}

	@Override
	public IdpObj getObjDetails(Long customerId, Long domainId, String tenantId, String guid, int resType) throws Exception {
		// Only resource type 2 is looked up, with the guid encoded into the path; every other type
		// returns null.
		return resType != 2 ? null : getIdpUser(domainId, getOktaUrl() + "/api/v1/users/" + encode(guid), OktaHandler::getStatus);
	}
}
