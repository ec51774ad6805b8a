/*
 * Connects Microsoft Entra ID through the shared OAuth base class. Sign-in URLs go to a
 * tenant-specific path: the requestor's tenant, else the domain's tenant, else "organizations".
 * The code exchange also reads the tenant's default domain from Graph to name the domain. A full
 * sync reads users, then devices and groups when requested, through Graph pages that follow
 * @odata.nextLink. It reports each batch to DirectoryDataReceiver and ends with an empty final
 * call.
 */
package com.me.idps.core.service.azure;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.crud.DMDomainDataHandler;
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
import com.me.idps.core.util.IdpsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft Entra ID (domain type 3) over OAuth 2.0 (v2.0 endpoints) and Microsoft Graph. The sign-in base is the
 * setting idps.azure.loginUrl and Graph is idps.azure.graphUrl; both default to Microsoft's addresses.
 */
public class AzureADAccessProvider extends OAuthAccessAPI {

	/**
	 * Read on every call, so a changed system property applies to the next request. Both address
	 * getters are protected, so a subclass may override them.
	 */
	protected String getLoginUrl() {
		return System.getProperty("idps.azure.loginUrl", "https://login.microsoftonline.com");
	}

	protected String getGraphUrl() {
		return System.getProperty("idps.azure.graphUrl", "https://graph.microsoft.com");
	}

	/**
	 * The domain type and the OAuth type are the same constant for this provider.
	 */
	@Override
	public int getDomainType() {
		return IDPconstants.STANDALONE_AZURE_AD;
	}

	@Override
	public int getOAuthType() {
		return IDPconstants.STANDALONE_AZURE_AD;
	}

	/**
	 * The tenant segment of the sign-in paths: the domain's tenant when one is known, else "organizations" (any
	 * work or school account).
	 */
	private String getTenantSegment(String tenantId, Long dmDomainId) {
		// An explicit tenant id takes precedence. Otherwise the stored domain's tenant is used,
		// and if that is also empty the result is "organizations".
		if (IdpsUtil.isStringEmpty(tenantId) && dmDomainId != null) {
			DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainId);
			tenantId = domainModel.getTenantId();
		}
		return IdpsUtil.isStringEmpty(tenantId) ? "organizations" : tenantId;
	}

	private String getTokenUrl(String tenantSegment) {
		// For example, segment "organizations" gives the login base followed by
		// "/organizations/oauth2/v2.0/token".
		return getLoginUrl() + "/" + tenantSegment + "/oauth2/v2.0/token";
	}

	@Override
	public String getAuthorizeUrl(SecurityRequestWrapper srw, OauthUrlRequestor our, String redirectUrl) {
		int purpose = our.getOauthState().getPurpose();
		// Sign-in purposes ask for account selection only when forced; the others ask for consent.
		String prompt = purpose != 2 && purpose != 5 ? "consent" : our.isForcePrompt() ? "select_account" : null;
		// Example: with no tenant on the requestor and domain 12 storing tenant T, the authorize
		// path is "/T/oauth2/v2.0/authorize".
		String tenantSegment = getTenantSegment(our.getTenantId(), our.getDomainId());
		return buildAuthorizeUrl(srw, our, redirectUrl, getLoginUrl() + "/" + tenantSegment + "/oauth2/v2.0/authorize", prompt);
	}

	/**
	 * The token endpoint uses the domain's tenant when dmDomainId is set, and "organizations"
	 * otherwise. The callback needs oid and tid in the ID token, since getString throws when
	 * either is missing. If Graph gives no tenant name, null is passed as the domain name.
	 */
	@Override
	public JSONObject generateTokens(Long customerID, Long userID, Long dmDomainId, String clientId, String clientSecret, String code, String scope, String nonce, OauthState os, @Deprecated String additionalParams) throws OauthException {
		// The tenant's default domain names the domain; oid and tid are the user and the tenant.
		return exchangeCode(customerID, clientId, clientSecret, code, scope, nonce, getTokenUrl(getTenantSegment(null, dmDomainId)), new JSONObject().put("scope", scope),
				(idToken, accessToken) -> getDMDomainProps(customerID, getTenantDomainName(accessToken), idToken.optString("preferred_username", null))
						.put("oid", idToken.getString("oid")).put("tid", idToken.getString("tid")));
	}

	@Override
	public List generateAccessTokenFromRefreshToken(Long customerID, String clientId, String clientSecret, Long oauthTokenId, String refreshToken, String scope) throws OauthException {
		// Refresh always uses the "organizations" segment, whatever the domain's tenant is.
		return refreshAccessToken(customerID, clientId, clientSecret, refreshToken, scope, getTokenUrl("organizations"));
	}

	/** The tenant's default verified domain from Graph, or null when Graph does not answer it. */
	private String getTenantDomainName(String accessToken) {
		try {
			// Reads the first organization object. An empty value array, a missing response or bad
			// JSON throws, and the exception is logged below, giving null.
			JSONObject org = new JSONObject(getDirectoryData(getGraphUrl() + "/v1.0/organization", accessToken).responseBodyAsString).getJSONArray("value").getJSONObject(0);
			for (Object domain : org.optJSONArray("verifiedDomains") == null ? new JSONArray() : org.getJSONArray("verifiedDomains")) {
				if (((JSONObject) domain).optBoolean("isDefault")) {
					return ((JSONObject) domain).getString("name");
				}
			}
			// If no verified domain is marked default, the organization's display name is used
			// instead.
			return org.optString("displayName", null);
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.WARNING, "tenant name not read from graph", e);
		}
		return null;
	}

	@Override
	public String getLoginHint(JSONObject payloadJson, String idToken) {
		// Prefers login_hint, then preferred_username, and falls back to an empty string, never
		// null.
		return payloadJson.optString("login_hint", payloadJson.optString("preferred_username", ""));
	}

	@Override
	public String getLogoutUrl(String domainName, String logoutHint) {
		String url = getLoginUrl() + "/common/oauth2/v2.0/logout";
		// Logout always uses the common tenant path. A non-empty hint is URL-encoded and added as
		// logout_hint.
		return IdpsUtil.isStringEmpty(logoutHint) ? url : url + "?logout_hint=" + encode(logoutHint);
	}

	@Override
	public void fetchBulkADData(DomainModel domainModel, SyncObjectListModel syncObjects, boolean doFullSync) throws Exception {
		String domainName = domainModel.getName();
		Long customerId = domainModel.getCustomerId();
		// The access token returned here is reused for every Graph call in this sync.
		String accessToken = beginFullSync(domainModel);
		ArrayList<Properties> users = new ArrayList<>();
		// Users are always fetched, whatever syncObjects requests.
		for (JSONObject user : list(getGraphUrl() + "/v1.0/users", accessToken)) {
			users.add(toUserProps(user));
		}
		DirectoryDataReceiver.proccessFetchedADData(users, domainName, customerId, 2, false, false);
		// Devices are fetched only when the device type is among the requested sync types.
		if (syncObjects.getSyncObjectTypes().contains(DirectoryConstants.AZURE_DEVICE)) {
			ArrayList<Properties> devices = new ArrayList<>();
			for (JSONObject device : list(getGraphUrl() + "/v1.0/devices", accessToken)) {
				devices.add(toDeviceProps(device));
			}
			DirectoryDataReceiver.proccessFetchedADData(devices, domainName, customerId, DirectoryConstants.AZURE_DEVICE, false, false);
		}
		// The closing call below is tagged 7 when groups were posted, else 2, the type used for
		// the users batch.
		int resourceType = 2;
		if (syncObjects.getSyncObjectTypes().contains(7)) {
			resourceType = 7;
			for (JSONObject group : list(getGraphUrl() + "/v1.0/groups", accessToken)) {
				List<String> members = new ArrayList<>();
				// One extra paged request per group. Only members typed as users are kept, so
				// nested groups and devices are dropped from the member list.
				for (JSONObject member : list(getGraphUrl() + "/v1.0/groups/" + group.getString("id") + "/members", accessToken)) {
					if ("#microsoft.graph.user".equals(member.optString("@odata.type"))) {
						members.add(member.getString("id"));
					}
				}
				postGroup(domainModel, group.getString("id"), group.optString("displayName", "--"), members);
			}
		}
		// The empty list with the last flag set comes after every data batch, so any new batch
		// must be added before this call.
		DirectoryDataReceiver.proccessFetchedADData(new ArrayList<Properties>(), domainName, customerId, resourceType, false, true);
	}

	private static int getStatus(JSONObject user) {
		// A missing accountEnabled counts as enabled, so the object is marked active.
		return user.optBoolean("accountEnabled", true) ? DirectoryConstants.ACTIVE : DirectoryConstants.OBJECT_DIR_DISABLED;
	}

	private static Properties toUserProps(JSONObject user) {
		Properties userProps = new Properties();
		userProps.put("objectGUID", user.getString("id"));
		userProps.put("userPrincipalName", user.optString("userPrincipalName", "--"));
		userProps.put("givenName", user.optString("givenName", "--"));
		userProps.put("sn", user.optString("surname", "--"));
		// Display name and mail both fall back to the user principal name, then to "--".
		userProps.put("displayName", user.optString("displayName", user.optString("userPrincipalName", "--")));
		userProps.put("mail", user.optString("mail", user.optString("userPrincipalName", "--")));
		userProps.put(DirectoryAttributeConstants.getAttrKey(118L), getStatus(user));
		return userProps;
	}

	/** A device: its Entra device id (attribute 121) is the name of the certificate the device enrolled with. */
	private static Properties toDeviceProps(JSONObject device) {
		Properties deviceProps = new Properties();
		deviceProps.put("objectGUID", device.getString("id"));
		deviceProps.put("name", device.optString("displayName", "--"));
		// getString throws when deviceId is absent, which fails the whole sync rather than
		// skipping that device.
		deviceProps.put(DirectoryAttributeConstants.getAttrKey(121L), device.getString("deviceId"));
		deviceProps.put(DirectoryAttributeConstants.getAttrKey(118L), getStatus(device));
		return deviceProps;
	}

	/** Every object of a Graph collection, following @odata.nextLink. */
	private static List<JSONObject> list(String url, String accessToken) throws OauthException {
		List<JSONObject> objects = new ArrayList<>();
		// The loop follows nextLink until it is absent. Two pages of 100 objects give 200. A null
		// response stops paging but keeps the pages already read.
		for (String next = url; next != null; ) {
			DMHttpResponse response = getDirectoryData(next, accessToken);
			if (response == null) {
				break;
			}
			JSONObject page = new JSONObject(response.responseBodyAsString);
			for (Object obj : page.getJSONArray("value")) {
				objects.add((JSONObject) obj);
			}
			next = page.optString("@odata.nextLink", null);
		}
		return objects;
	}

	@Override
	public IdpObj getObjDetails(Long customerId, Long domainId, String tenantId, String guid, int resType) throws Exception {
		// Only resource type 2 is looked up, as a Graph user with the GUID URL-encoded into the
		// path. Any other type returns null.
		return resType != 2 ? null : getIdpUser(domainId, getGraphUrl() + "/v1.0/users/" + encode(guid), AzureADAccessProvider::getStatus);
	}
}
