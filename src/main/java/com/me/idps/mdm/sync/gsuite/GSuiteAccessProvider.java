/*
 * Connects the directory-sync framework to a Google directory through Google OAuth and the Google
 * Directory API. Login and integration flows go through getAuthorizeUrl, then generateTokens,
 * which exchanges the authorization code and resolves the admin's domain with getDomainDetails;
 * addOrUpdateAD then persists that domain. A sync run enters at fetchBulkADData, which reads the
 * stored settings, calls initialize to build a Directory client, and posts user pages and, when
 * type 7 is requested, org units with their members to DirectoryDataReceiver between a start call
 * and an end call. The directory and enterpriseId fields are shared state, so initialize (or
 * getDomainDetails) must run before getUsers, getGroups, fetchUsers or getObjDetails use them.
 * Failures reach handleError, which records a remark on the domain's sync details, often a
 * re-authorization URL.
 */
package com.me.idps.mdm.sync.gsuite;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.model.Domains;
import com.google.api.services.directory.model.Domains2;
import com.google.api.services.directory.model.OrgUnit;
import com.google.api.services.directory.model.OrgUnits;
import com.google.api.services.directory.model.User;
import com.google.api.services.directory.model.Users;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.crud.DomainDataProvider;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.model.obj.IdpUser;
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
import com.me.idps.mdm.oauth.OAuthMdmStateImpl;
import com.me.mdm.chrome.agent.enrollment.ChromeEnrollmentUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.apps.android.afw.GoogleAPINetworkManager;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.chrome.ChromeManagementHandler;
import com.me.mdm.server.chrome.ChromeOAuthHandler;
import com.me.mdm.server.enrollment.EnrollmentSettingsHandler;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.service.enrollmenttemplate.EnrollmentTemplateService;
import com.me.mdm.webclient.i18n.MDMI18N;

import java.io.IOException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract, so it is used through a subclass; directory and enterpriseId are per-instance
 * state that initialize and getDomainDetails overwrite on each call.
 */
public abstract class GSuiteAccessProvider extends OAuthAccessAPI {

	/**
	 * Client application name set on every Directory client built in initialize and
	 * getDomainDetails.
	 */
	private static final String APPLICATION_NAME = "ManageEngine EMM/1.0";

	/**
	 * Scopes for plain directory integration: basic profile plus read-only access to users,
	 * domains and org units, which is what getUsers, getGroups and getDomainDetails read.
	 */
	public final List<String> integScopes = Arrays.asList("profile", "https://www.googleapis.com/auth/admin.directory.user.readonly", "https://www.googleapis.com/auth/admin.directory.domain.readonly", "https://www.googleapis.com/auth/admin.directory.orgunit.readonly");
	/**
	 * Extra Chrome management scopes; isChromeMgmtScopesAvailable checks only this list against
	 * the stored grant, so these three decide whether org units (type 7) are synced.
	 */
	public final List<String> chromeSpecificScopes = Arrays.asList("https://www.googleapis.com/auth/chrome.management.policy", "https://www.googleapis.com/auth/admin.directory.device.chromeos", "https://www.googleapis.com/auth/chromedevicemanagementapi");
	/**
	 * Copies integScopes into a new ArrayList before adding, because Arrays.asList returns a
	 * fixed-size list whose addAll would throw UnsupportedOperationException. Both source fields
	 * are declared above, so they are already set when the initializer of chromeManagementScopes
	 * calls this during construction.
	 */
	private List<String> getChromeManagementScopes() {
		List<String> chromeMgmtScopes = new ArrayList<>(integScopes);
		chromeMgmtScopes.addAll(chromeSpecificScopes);
		return chromeMgmtScopes;
	}
	/**
	 * Union of both lists, seven scopes in all; used as the service-account scopes in
	 * getGoogleCredential.
	 */
	public final List<String> chromeManagementScopes = getChromeManagementScopes();

	/**
	 * Null until initialize or getDomainDetails builds it; fetchUsers, getUsers, getGroups and
	 * getObjDetails call methods on it directly.
	 */
	private Directory directory =null;
	/**
	 * Set by initialize from the settings' ENTERPRISE_ID; getGroups lists org units and unit
	 * members with this field, while getUsers reads its own copy from the settings JSON.
	 */
	private String enterpriseId=null;

	/**
	 * Logger used by the user paging, group sync and null-value handling below, separate from the
	 * IDPSlogger channels.
	 */
	public Logger logger =Logger.getLogger("MDMChromeAgentLogger");

	/**
	 * One Jackson factory shared by refresh requests, credentials and Directory clients;
	 * generateTokens builds its own new JacksonFactory instead.
	 */
	private final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

	/**
	 * Allows only one Google domain per installation. With no existing Google domain row this is a
	 * first integration and it returns. Otherwise the stored NAME must equal the incoming name
	 * exactly (case-sensitive equals): existing "a.com" with incoming "a.com" returns, with
	 * incoming "b.com" it records the error and throws.
	 */
	private void checkDifferentDomain(String domainName) throws Exception{
		IDPSlogger.OAUTH.log(Level.INFO,"Checking G-Suite validate domain name!.");
		Row domainRow = IdpsUtil.getGsuiteDomainRow();
		if(domainRow==null){
			return;
		}

		Long domainID = (Long)domainRow.get("DOMAIN_ID");
		String existingDomainName = (String)domainRow.get("NAME");
		if(!existingDomainName.equals(domainName)){
			IDPSlogger.OAUTH.log(Level.INFO,"Invalid domain integrations {0}-> {1}", new Object[] {existingDomainName,domainName});
			DmjAPIException e = new DmjAPIException(IdpOauthCoreErr.getInstance().gsuiteInvalidDomainIntegration);
			DomainModel domainModel = DMDomainDataHandler.getDmDomainById(domainID);
			// The remark is recorded on the already integrated domain, not the incoming one,
			// before the exception propagates to addOrUpdateAD, which rethrows it.
			handleError(domainModel, e,  "GSUITE_INVALID_DOMAIN_INTEGRATION");
			throw e;

		}
	}

	/**
	 * Persists the domain that getDomainDetails resolved. It first makes sure a template of type
	 * 40 exists for the user, then rejects a second, different domain, then maps the OAuth-derived
	 * keys (NAME, dir_integ, login_hint) onto settings keys and saves them. Returns null on
	 * success and the string "false" on an ordinary failure. DmjAPIException is rethrown, which
	 * compiles without a throws clause only because it is unchecked.
	 */
	@Override
	public String addOrUpdateAD(Long customerID, Long userID, HashMap domainDetails, JSONObject domainProps) {

		try {

			// The template check runs before checkDifferentDomain, so a template is created even
			// when the domain is then rejected.
			JSONArray chromeEnrollmentTemplate = EnrollmentTemplateHandler.getTemplateIdsForTemplateType(40, userID, customerID);
				         	    	if (chromeEnrollmentTemplate.length() == 0) {
					        	        EnrollmentTemplateModel enrollTemplateModel = new EnrollmentTemplateModel();
						                enrollTemplateModel.setUserId(userID);
						                enrollTemplateModel.setCustomerId(customerID);
						                enrollTemplateModel.setTemplateType(40);
						                Logger.getLogger("MDMEnrollment").log(Level.INFO, "From GSuiteAccessProvider addOrUpdateAD : [AddSingleTemplateForUser] Template not present for template type : {0} Going to create a template", 40);
						                enrollTemplateModel.setLogInId(DMUserHandler.getLoginIdForUserId(userID));
						                new EnrollmentTemplateService().createEnrollmentTemplateService(enrollTemplateModel);
				         	    	}

		
			String domainName = domainProps.getString("NAME");
			checkDifferentDomain(domainName);
			domainProps.put("DOMAIN_NAME", domainName);

			// optBoolean defaults to false when dir_integ is absent; getDomainDetails stores it
			// from additionalParams.
			domainProps.put("DIR_INTEG", domainProps.optBoolean("dir_integ",false));
			domainProps.put("ADMIN_ACCOUNT_ID", domainProps.getString("login_hint"));
			// Saved under the Chrome management service type, the same type that getUsersForIdps,
			// getGroupsForIdps, getObjDetails and getExistingDomainDetails read back.
			domainProps.put("SERVICE_TYPE", GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);
			GoogleForWorkSettings.persistSettings(customerID, userID, domainProps);
		}
		catch(DmjAPIException ex){
			IDPSlogger.ERR.log(Level.WARNING, "getting DmjAPIException for different domain integration");
			throw ex;
		}
		catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
			return String.valueOf(false);
		}

		return null;
	}

	/**
	 * Returns false for every input without any lookup.
	 */
	@Override
	public boolean isUserMemberOfAnyGroup(String netBIOSName, String domainUserName, String emailAddress, String domainPassword, List<String> distinguishedNames, List<String> guids, Long customerID) throws Exception {
		return false;

	}

	/**
	 * Returns a new empty list for every input.
	 */
	@Override
	public List getAvailableADObjectList(String netBIOSName, int resourceType, List listAttributes, String filter, Long customerID) throws Exception {
		return new ArrayList();
	}


	/**
	 * Returns new empty Properties for every input.
	 */
	@Override
	public Properties getThisADObjectProperties(String netBIOSName, int resourceType, List listAttributes, String name, Long customerID) throws Exception {
		return new Properties();
	}

	/**
	 * Returns new empty Properties; no user lookup is made.
	 */
	@Override
	public Properties getThisADUserProperties(String netBIOSName, String userName, String password, List listAttributes, Long customerID) {
		return new Properties();
	}

	/**
	 * Returns false for every input without contacting the directory.
	 */
	@Override
	public boolean validatePassword(String netBIOSName, String userName, String password, Long customerID) {
		return false;
	}

	/**
	 * Runs one full sync; doFullSync has no effect here, which matches alwaysDoFullSync returning
	 * true. Order: scope check, start call to the receiver, user pages, optional org units, end
	 * call. A failure at any step propagates, so the end call is skipped.
	 */
	@Override
	public void fetchBulkADData(DomainModel domainModel, SyncObjectListModel syncObjects, boolean doFullSync) throws Exception {
		String domainName = domainModel.getName();
		Long dmDomainId = domainModel.getDomainId();
		Long customerId = domainModel.getCustomerId();

		// A domain counted as Chrome-integrated must still hold the Chrome scopes. Without them
		// the run stops before anything is posted, and the message text matches the "invalid
		// scopes" branch of handleError when it arrives there as the errorType.
		if(isChromebookIntegrated(dmDomainId, domainName, customerId)){
			boolean isChromeScopesAvailable = isChromeMgmtScopesAvailable(dmDomainId);
			if(!isChromeScopesAvailable){
				throw new OauthException("invalid scopes");
			}
		}

		ArrayList<Properties> syncData = new ArrayList<>();
		// Start call: an empty list with resource type 2 and flags true,false. The page calls in
		// getUsersByDomains and getGroups pass false,false and the end call passes false,true.
		DirectoryDataReceiver.proccessFetchedADData(syncData, domainName, customerId, 2,true, false);

		int resourceType = 2;
		IDPSlogger.SOM.log(Level.INFO, "Fetching user data of type {0}",resourceType);
		getUsersForIdps(customerId, domainName);
		IDPSlogger.SOM.log(Level.INFO, "Fetched user data of type {0}",resourceType);
		if(syncObjects.getSyncObjectTypes().contains(7)){
			resourceType=7;
			IDPSlogger.SOM.log(Level.INFO, "Fetching group data of type {0}",resourceType);
			getGroupsForIdps(customerId, domainName);
			IDPSlogger.SOM.log(Level.INFO, "Fetched group data of type {0}",resourceType);
		}
		// resourceType is 7 here if org units were fetched and 2 otherwise, so the end call names
		// the last type fetched.
		DirectoryDataReceiver.proccessFetchedADData(new ArrayList<>(), domainName, customerId, resourceType, false, true);
	}

	@Override
	public boolean isADDomainReachable(DomainModel domainModel) {
		return true;
	}


	@Override
	public int getResourceType(int resType) {
		if(resType==7){
			return 101;
		}
		return resType;
	}

	@Override
	public List<DirectoryGroupOnConfig> getGroupOnProps(List<Integer> objectsToBeSynced) {
		DirectoryGroupOnConfig directoryGroupOnConfig= new DirectoryGroupOnConfig(102L,
				7,Arrays.asList(new Integer[]{7, 2
		}));
		
		List<DirectoryGroupOnConfig> groupOnDetails= new ArrayList<>();
		if(objectsToBeSynced.contains(7)){
			groupOnDetails.add(directoryGroupOnConfig);
		}
		return groupOnDetails;
	}

	@Override
	public Set<Integer> getDefaultSyncObjectTypes() {
		IDPSlogger.SOM.log(Level.INFO, "Inside getDefaultsyncobject");
		Set<Integer> syncObject = new HashSet<>();
		try {
			syncObject = getSyncObjectTypes();
		} catch (Exception ex) {
			IDPSlogger.ERR.log(Level.SEVERE, null, ex);
		} finally {
			syncObject.add(2);
		}
		return syncObject;
	}

	@Override
	public boolean alwaysDoFullSync() {
		return true;
	}

	/**
	 * Does nothing; there is no health state to check.
	 */
	@Override
	public void doHealthCheck(Connection connection) {

	}

	@Override
	public boolean handleError(DomainModel domainModel, Throwable thrown, String errorType) {

		boolean handled = false;
		// When the vitals are not flagged invalid, the model is refreshed through reComputeVitals;
		// if that throws, the old model is kept and used for the fields below.
		if(!domainModel.areVitalsInvalid()){
			try {
				domainModel = domainModel.reComputeVitals();
			} catch (Exception e) {
				IDPSlogger.ERR.log(Level.SEVERE, null, e);
			}
		}

		String dmdomainName = domainModel.getName();
		Long dmDomainID = domainModel.getDomainId();
		String tenantId = domainModel.getTenantId();
		Long customerID = domainModel.getCustomerId();

		if (thrown instanceof DmjAPIException) {
			handled = handleDmjApiException(dmDomainID, (DmjAPIException) thrown);
		}

		if(!handled ){
			// Empty user list or missing scopes: the remark becomes a fresh authorization URL,
			// stored only when non-empty, so an empty generator result leaves handled false.
			if( errorType.equalsIgnoreCase("DOMAIN_EMPTYUSERSLIST_ERROR") || errorType.contains("invalid scopes")) {
				try {
					boolean isChromebookIntegrated = isChromebookIntegrated(dmDomainID, dmdomainName, customerID);
					// The state implementation follows the integration kind:
					// MDM_GSUITE_CHROME_MGMT when isChromebookIntegrated is true, otherwise
					// MDM_GSUITE_INTEG.
					String failureResponse = getInternalOauthUrlGenerator(null, null, customerID, dmDomainID, dmdomainName, tenantId, null, isChromebookIntegrated ? OAuthMdmStateImpl.MDM_GSUITE_CHROME_MGMT : OAuthMdmStateImpl.MDM_GSUITE_INTEG, false,null);
					if(IdpsUtil.isStringValid(failureResponse)) {
						DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID, "REMARKS", failureResponse);
						handled = true;
					}

				} catch (DmjAPIException ex) {
					handled = handleDmjApiException(dmDomainID, ex);
				} catch (Exception e) {
					IDPSlogger.ERR.log(Level.SEVERE, null, e);
				}
			} else if(errorType.equalsIgnoreCase("OAUTH_ERROR")){
				// Remark is a console route back to the OAuth integration page; for domain 12 it
				// ends with "domainId=12&oauthType=" followed by getOAuthType().
				String state = "/webclient#/uems/mdm/enrollment/activeDirectory/integrateOauth?domainId="+ dmDomainID + "&oauthType=" + getOAuthType();
				if(IdpsUtil.isStringValid(state)) {
					try {
						DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID,"REMARKS", state);
						handled = true;
					} catch (Exception ex) {
						IDPSlogger.ERR.log(Level.SEVERE, null, ex);
					}
				}
			} else if(errorType.equalsIgnoreCase("OAUTH_INVALID_CLIENT_ERROR")){
				// Invalid client credentials point the remark at the OAuth list route with no
				// domain id in it.
				String state = "/webclient#/uems/mdm/enrollment/activeDirectory/list/oauth";
				if(IdpsUtil.isStringValid(state)) {
					try {
						DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID,"REMARKS", state);
						handled = true;
					} catch (Exception ex) {
						IDPSlogger.ERR.log(Level.SEVERE, null, ex);
					}
				}				
			}else if(errorType.contains("invalid_grant")){
				// Revoked or expired grants and admin SDK problems store a fixed marker text as
				// the remark rather than a URL.
				try {
					DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID,"REMARKS", "invalid_grant");
					handled = true;
				} catch (Exception e) {
					IDPSlogger.ERR.log(Level.SEVERE, null, e);
				}
			} else if(errorType.contains("admin sdk api")){
				try {
					DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID,"REMARKS", "admin sdk api");
					handled = true;
				} catch (Exception e) {
					IDPSlogger.ERR.log(Level.SEVERE, null, e);
				}
			} else {
				// Any other error type also stores a re-authorization URL, but unlike the first
				// branch it is stored without checking that it is non-empty.
				try {
					boolean isChromebookIntegrated = isChromebookIntegrated(dmDomainID, dmdomainName, customerID);
					String failureResponse = getInternalOauthUrlGenerator(null, null, customerID, dmDomainID, dmdomainName, tenantId, null,
							isChromebookIntegrated ? OAuthMdmStateImpl.MDM_GSUITE_CHROME_MGMT : OAuthMdmStateImpl.MDM_GSUITE_INTEG, false,  null);
					DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID,"REMARKS", failureResponse);
					handled = true;
				} catch (DmjAPIException ex) {
					handled = handleDmjApiException(dmDomainID, ex);
				} catch (Exception e) {// other exception
					IDPSlogger.ERR.log(Level.SEVERE, null, e);
				}
			}
		}
		// Runs after every branch, whether or not a remark was stored.
		OauthUtil.getInstance().hideOrShowOauthMessage(customerID);
		return handled;

	}

	@Override
	public PreSyncTaskModel preSyncOperations(DomainModel domainModel, PreSyncTaskModel preSyncTaskModel, org.json.simple.JSONArray directoryData) {
	return preSyncTaskModel.toBuilder().setDirectoryData(directoryData).build();
}

	@Override
	public List generateAccessTokenFromRefreshToken(Long customerID, String clientId, String clientSecret, Long oauthTokenId, String refreshToken,String scope) {

		List tokensList = null;
		try {

			if ((IdpsUtil.isStringValid(clientId)) && (IdpsUtil.isStringValid(clientSecret)) && IdpsUtil.isStringValid(refreshToken)) {

				HttpTransport http_Transport = GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured();
				GoogleRefreshTokenRequest request = new GoogleRefreshTokenRequest(http_Transport, jsonFactory, refreshToken, clientId, clientSecret);
				GoogleTokenResponse gtr = request.execute();

				tokensList = new ArrayList();

				Properties accessTokenProperties = new Properties();
				accessTokenProperties.put("S_TOKEN_VALUE", gtr.getAccessToken());
				// EXPIRES_AT holds getExpiresInSeconds() as returned, for example 3599, not a
				// timestamp.
				accessTokenProperties.put("EXPIRES_AT", gtr.getExpiresInSeconds());
				accessTokenProperties.put("TOKEN_TYPE", 2);
				tokensList.add(accessTokenProperties);

				String newRefreshToken = gtr.getRefreshToken();
				// The list has one entry when the response omits a new refresh token and two
				// otherwise.
				if (!IdpsUtil.isStringEmpty(newRefreshToken)) {

					Properties refrshTokenProperties = new Properties();
					refrshTokenProperties.put("EXPIRES_AT", Long.MAX_VALUE);
					refrshTokenProperties.put("S_TOKEN_VALUE", newRefreshToken);
					refrshTokenProperties.put("TOKEN_TYPE", 1);
					tokensList.add(refrshTokenProperties);

				}

			}
		} catch (Exception e) {

			IDPSlogger.OAUTH.log(Level.SEVERE,"gsuite generatingAccessToken", e);
		}

		return tokensList;
	}


	/**
	 * Exchanges an authorization code for tokens and resolves the admin's domain. Returns null
	 * without any call when clientId or clientSecret is invalid. The result holds "tokens" (access
	 * token, plus refresh token when issued), "scope" as an array, and "domain" from
	 * getDomainDetails. Any failure other than TokenResponseException, including the missing-code
	 * error and the null-model error below, is caught by the last catch and thrown as an
	 * internal-server-error OauthException.
	 */
	@Override
	public JSONObject generateTokens(Long customerID, Long userID,Long dmDomainId, String clientId, String clientSecret, String code, String scope, String nonce, OauthState os,@Deprecated String additionalParams) throws OauthException {
		
        
		JSONObject tokens=null;
		try {
			if ((IdpsUtil.isStringValid(clientId)) && (IdpsUtil.isStringValid(clientSecret))) {
				if (!IdpsUtil.isStringValid(code)) {
					throw new OauthException("invalid_request"); //No I18N
				}
					
					// The redirect URI must match the one used in the authorization request, so it
					// comes from the same prod-environment API.
					GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(
							GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured(),
				            new JacksonFactory(),
				            clientId,
				            clientSecret,
				            code,
				            IdpsFactoryProvider.getIdpsProdEnvAPI().getUnOauthRedirectUri()).execute();
					
					String idToken = response.getIdToken();
					String respScopes = response.getScope();
					String accessToken = response.getAccessToken();
					String refreshToken = response.getRefreshToken();
					Long expiryInSeconds = response.getExpiresInSeconds();
					IDPSlogger.OAUTH.log(Level.INFO, "response.getIdToken() received : {0}", idToken != null);
					IDPSlogger.OAUTH.log(Level.INFO, "response.getExpiresInSeconds(): {0}", expiryInSeconds);
					IDPSlogger.OAUTH.log(Level.INFO, "response.getScope(): {0} |,| scope:{1}",new Object[] {respScopes, scope});
					
					 // Decodes the id token with the nonce from the request; a null result is
					 // treated as a bad request.
					 DecodedTokenModel dtm = DecodedTokenModel.build(IDPconstants.GSUITE_DIRECTORY,idToken,accessToken,nonce);
					
					if(dtm==null){
						throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
					}
					
					JSONArray tokensArray = new JSONArray();
					JSONObject access_token = new JSONObject();
					access_token.put("S_TOKEN_VALUE", accessToken);
					access_token.put("TOKEN_TYPE", 2);
					// Stored as an absolute epoch time in milliseconds: expiry 3599 s gives now +
					// 3,599,000.
					access_token.put("EXPIRES_AT",(expiryInSeconds * 1000)+ System.currentTimeMillis());
					tokensArray.put(access_token);
	                // Offline access with a consent prompt normally yields a refresh token; a
	                // response without one stores only the access token.
	                if(refreshToken != null) {
	                	JSONObject refresh_token = new JSONObject();
	                	refresh_token.put("EXPIRES_AT", Long.MAX_VALUE);
	                    refresh_token.put("S_TOKEN_VALUE", refreshToken);
	                    refresh_token.put("TOKEN_TYPE", 1);
	                    tokensArray.put(refresh_token);
	                }
	                
	                // The granted scopes come back as one space-separated string: "openid email
	                // profile" becomes three entries.
	                String[] scopeSeperated = respScopes.split(" ");
	                tokens = new JSONObject();        
	            	tokens.put("tokens", tokensArray); 
	            	tokens.put("scope", scopeSeperated); 		
	                // getDomainDetails also replaces this.directory with a client built on this
	                // access token.
	                tokens.put("domain", getDomainDetails(customerID, dmDomainId,dtm, accessToken,additionalParams));
	                
	                
	                IDPSlogger.OAUTH.log(Level.INFO, "customerID:{0}, domain:{1} scope:{2},scopeSeperated:{3}",
	                        new Object[] { customerID, IdpsUtil.getPrettyJSON(tokens.optJSONObject("domain")), respScopes,
	                                Arrays.toString(scopeSeperated) }); // No I18N
					
			}
		} catch (TokenResponseException e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "TokenResponseException: ", e);
			try {
				// Passes the token endpoint's error details to handleErr. If that returns without
				// throwing, tokens is still null and null is returned. A body without error details
				// gives no details and ends as the internal-server-error OauthException below.
				handleErr(customerID,new JSONObject(e.getDetails().toPrettyString()));
			} catch (IOException | NullPointerException ex) {
				IDPSlogger.OAUTH.log(Level.SEVERE, "err In HandleErr: ", e);
				throw new OauthException(DmjCoreErr.getInstance().internalServerError.getErrorString()); //No I18N
			}
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "err in gsuite generate tokens ", e);
			throw new OauthException(DmjCoreErr.getInstance().internalServerError.getErrorString()); //No I18N
		}
		return tokens;
	}

	@Override
	public boolean revokeTokens(String clientId, String clientSecret, String refreshToken) {

		return false;
	}

	@Override
	public String getAuthorizeUrl(SecurityRequestWrapper srw, OauthUrlRequestor our, String redirectUrl) {

		Long userID = our.getUserId();
		Long dmDomainID = our.getDomainId();
		OauthState os = our.getOauthState();
		Long customerID = our.getCustomerId();
		String clientId=fetchMetadata(customerID,userID, dmDomainID).getProperty("OAUTH_CLIENT_ID");
		try {
			JSONObject securityParams = new JSONObject();
			securityParams = OauthStateGenerator.getInstance().generateOneUseStateKey(srw, our, securityParams);
			return getAuthorizeUrl(clientId,redirectUrl,our,os,securityParams.getString("state"),securityParams.getString("nonce")); // No I18N
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, "getting the Authorize URL", e);
		}

		return null;
	}

	@Override
	public int getDomainType() {
		return IDPconstants.GSUITE_DIRECTORY;
	}

	@Override
	public int getOAuthType() {
		return IDPconstants.GSUITE_DIRECTORY;
	}

	@Override
	public String getLogoutUrl(String domainName, String logoutHint) {
		return "https://www.google.com/accounts/Logout?continue=https://appengine.google.com/_ah/logout?continue={0}";
	}

	@Override
	public OauthLoginDetails getOAuthUserDetails(String ip, String userAgentStr, Long customerID,  Long dmDomainId, String authCode, String nonce, OauthState os) throws Exception {
		return getOALD(ip, userAgentStr, customerID, dmDomainId, authCode, nonce, "openid profile", os); // No I18N
	}

	/**
	 * Builds the credential for Directory calls in one of two modes. For OAUTH_TYPE_ESA it is a
	 * service-account credential from the key file, acting as DOMAIN_ADMIN_EMAIL_ID with all seven
	 * Chrome management scopes. Otherwise it is a bearer token taken from "accessToken" or, when
	 * that is empty, fetched for the stored Google domain.
	 */
	private GoogleCredential getGoogleCredential(JSONObject jsonObject) throws Exception{
		GoogleCredential credential;
		if(jsonObject.getInt("OAUTH_TYPE") == GoogleForWorkSettings.OAUTH_TYPE_ESA){
			String credentialFilePath = String.valueOf(jsonObject.get("ESA_CREDENTIAL_JSON_PATH"));
			String esaEMailAddress = String.valueOf(jsonObject.get("ESA_EMAIL_ID"));
			String serviceAccountUser = String.valueOf(jsonObject.get("DOMAIN_ADMIN_EMAIL_ID"));

			HttpTransport http_Transport = GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured();

			credential = new GoogleCredential.Builder()
			.setJsonFactory(jsonFactory)
			.setServiceAccountId(esaEMailAddress)
			.setServiceAccountPrivateKey(GoogleForWorkSettings.getPrivateKeyFromCredentialJSONFile(credentialFilePath))
			.setTransport(http_Transport)
			.setServiceAccountScopes(chromeManagementScopes)
			.setServiceAccountUser(serviceAccountUser)
			.build();
		}
		else{
			String accessToken = jsonObject.optString("accessToken");
			if(DmjUtil.isStringEmpty(accessToken)){
				// The fallback token is looked up by the Google domain row's DOMAIN_ID and
				// CUSTOMER_ID, not by any id in jsonObject.
				Row row = IdpsUtil.getGsuiteDomainRow();
				Long domainId = (Long)row.get("DOMAIN_ID");
				Long customerId = (Long)row.get("CUSTOMER_ID");
				accessToken = OauthUtil.getInstance().fetchAccessTokenFromDomainId(domainId, customerId, null, IDPconstants.GSUITE_DIRECTORY);
			}
			// Built with only an access token and no refresh data, so an expired token makes the
			// Directory calls fail.
			credential = new GoogleCredential().setAccessToken(accessToken);
		}
		return credential;
	}
	/**
	 * Must run before any fetch: it sets enterpriseId from the settings and replaces directory
	 * with a client built on the mode-specific credential.
	 */
	public void initialize(JSONObject jsonObject) throws Exception{

		HttpTransport http_Transport = GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured();

		this.enterpriseId=String.valueOf(jsonObject.get("ENTERPRISE_ID"));
		GoogleCredential credential = getGoogleCredential(jsonObject);

		directory = new Directory.Builder(http_Transport, jsonFactory,credential).setApplicationName(APPLICATION_NAME).build();
	}

	/**
	 * Reads the Chrome management settings on every call, so the user sync and the group sync each
	 * build their own client with current credentials.
	 */
	private void getUsersForIdps(Long customerId, String domainNameToPostWith) throws Exception{

		JSONObject googleESADetails = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT); //No I18N
		initialize(googleESADetails); //No I18N
		getUsers(googleESADetails, domainNameToPostWith);//No I18N
	}

	/**
	 * Lists every domain registered under the enterprise id and pages the users of each one. All
	 * pages are posted under domainNameToPostWith, so users of a.com and b.com in one enterprise
	 * are recorded under the single integrated domain name.
	 */
	private void getUsers(JSONObject jsonObject, String domainNameToPostWith) throws Exception{

		Long customerId = (Long)jsonObject.get("CUSTOMER_ID");
		// getLong throws JSONException when BUSINESSSTORE_ID is missing, before any Directory
		// call.
		Long businessStoreID = jsonObject.getLong("BUSINESSSTORE_ID");
		String enterpriseId = String.valueOf(jsonObject.get("ENTERPRISE_ID"));
		Directory.Domains.List domainsListReq = directory.domains().list(enterpriseId);
		Domains2 domains = domainsListReq.execute();
		IDPSlogger.OAUTH.log(Level.INFO, "list of domains:{0}",domains.toPrettyString());
		List<Domains> domainsList = domains.getDomains();
		for(Domains domain : domainsList){
			getUsersByDomains(customerId, businessStoreID, domain.getDomainName(), enterpriseId, domainNameToPostWith);
		}
	}

	/**
	 * Properties is a Hashtable and rejects null keys and values with NullPointerException, so a
	 * null value is stored as the placeholder "--". A null props or key is only logged and nothing
	 * is stored.
	 */
	private void setPropertiesIfNotNull(Properties props, String key, Object value, String guid) {
		if (props == null || key == null) {
			logger.log(Level.INFO, "GSuite null object, GUID {0}, Props {1}, key {2}, value {3}", new Object[]{guid, props, key, value});
			return;
		}
		if (value == null) {
			logger.log(Level.INFO, "GSuite null value, GUID {0}, key {1} value is null", new Object[]{guid, key});
			props.put(key, "--");
			return;
		}
		props.put(key, value);
	}

	/**
	 * Pages users of one email domain and posts each page as type 2 right away, so only one page
	 * of users is held at a time. A failure records a Chrome group sync status chosen from the
	 * message text, only when enterpriseId is non-empty, then rethrows.
	 */
	private void getUsersByDomains(Long customerId, Long businessStoreID, String domainName, String enterpriseId, String domainNameToPostWith) throws Exception{
		try {
			String nextPageToken = null;
			int pageCount = 0;

			// Attribute key for id 118, looked up once and set to ACTIVE on every user below.
			String statusAttrKey = DirectoryAttributeConstants.getAttrKey(118L);

			// Pages continue until the token is null or empty. A failed fetch throws into the catch
			// below.
			do {
				logger.log(Level.INFO, "Iteration Count {0}, nextPageToken:{1}", new Object[]{pageCount, nextPageToken});
				Users users = fetchUsers(null, domainName, nextPageToken, null);

				if (users != null) {
					List<User> syncedUserDetails = users.getUsers();
					ArrayList<Properties> syncData = new ArrayList<>();

					if (syncedUserDetails != null) {
						// pageCount increments only inside this log call, so it counts pages that
						// carried users.
						logger.log(Level.INFO, "Iteration Count {0} Fetched Users {1}", new Object[]{pageCount++, syncedUserDetails.size()});

						for (User user : syncedUserDetails) {
							String guid = user.getId();
							// A user that fails to convert is logged and skipped; the rest of the
							// page is still posted.
							try {
								Properties userProps = new Properties();
								userProps.put("objectGUID", guid);
								// Without a name object, given name and surname become "--" and
								// the display name falls back to the primary email.
								if (user.getName() == null) {
									userProps.put("givenName", "--");
									userProps.put("sn", "--");
									setPropertiesIfNotNull(userProps, "displayName", user.getPrimaryEmail(), guid);
								} else {
									setPropertiesIfNotNull(userProps, "givenName",user.getName().getGivenName(), guid);
									setPropertiesIfNotNull(userProps, "sn", user.getName().getFamilyName(), guid);
									setPropertiesIfNotNull(userProps, "displayName", user.getName().getFullName(), guid);
								}

								setPropertiesIfNotNull(userProps, "mail", user.getPrimaryEmail(), guid);
								// The primary email is the name the user signs in with, by which console logins are mapped.
								setPropertiesIfNotNull(userProps, "userPrincipalName", user.getPrimaryEmail(), guid);

								userProps.put(statusAttrKey, DirectoryConstants.ACTIVE);

								syncData.add(userProps);
							} catch (Exception e) {
								logger.log(Level.WARNING, "Exception GSuite data process from received object - " + guid, e);
							}
						}
					}

					// The token is read before posting, and a page with no users still posts an
					// empty list.
					nextPageToken = users.getNextPageToken();
					DirectoryDataReceiver.proccessFetchedADData(syncData, domainNameToPostWith, customerId, 2, false, false);
				} else {
					// A null response ends the paging, the same as a missing token.
					nextPageToken = null;
				}
			} while (nextPageToken != null && !nextPageToken.isEmpty());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception", e);
			if (!IdpsUtil.isStringEmpty(enterpriseId)) {
				// The checks run in order and only the first match counts: "invalid_grant",
				// "invalid credentials" or "unauthenticated" asks for re-integration; otherwise a
				// message containing "not", "admin sdk api" or "project" gets the API-not-enabled
				// text. Because "not" matches many messages, the credential test must stay first.
				if (e.getMessage().toLowerCase().contains("invalid_grant") || e.getMessage().toLowerCase().contains("invalid credentials") || e.getMessage().toLowerCase().contains("unauthenticated")) {
					ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(null, customerId, "ChromeGroupSync", "Failed", null, MDMI18N.getMsg("mdm.chrome.enroll.reintegrate", new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#p56", null)}), System.currentTimeMillis());
				} else if (e.getMessage().toLowerCase().contains("not") || e.getMessage().toLowerCase().contains("admin sdk api") || e.getMessage().toLowerCase().contains("project")) {
					ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(null, customerId, "ChromeGroupSync", "Failed", null, MDMI18N.getMsg("mdm.chrome.enroll.adminapi.not_enabled", new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#e42", null)}), System.currentTimeMillis());
				} else {
					// Only this fallback status passes businessStoreID and no timestamp; the other
					// two pass null and the current time.
					ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(businessStoreID, customerId, "ChromeGroupSync", "Failed", null, MDMI18N.getMsg("mdm.chrome.group_sync.failure", new Object[]{}), null);
				}
			}
			// Rethrown so fetchBulkADData and its caller see the failure after the status is
			// recorded.
			throw e;
		}
	}

	private void getGroupsForIdps(Long customerID, String domainNameToPostWith) throws Exception{

		JSONObject googleESADetails = GoogleForWorkSettings.getGoogleForWorkSettings(customerID, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);//No I18N
		initialize(googleESADetails); //No I18N
		getGroups(googleESADetails,domainNameToPostWith);
	}

	/**
	 * Checks only the three Chrome-specific scopes against the stored grant for the domain; the
	 * base integration scopes are not part of this test.
	 */
	public boolean isChromeMgmtScopesAvailable(Long domainId){

		boolean chromeMgmtScopesAvailable = OauthUtil.getInstance().areScopesAvailable(domainId, IDPconstants.GSUITE_DIRECTORY, chromeSpecificScopes);
		IDPSlogger.SOM.log(Level.INFO, "chromeMgmtScopesAvailable:{0}",chromeMgmtScopesAvailable);
		return chromeMgmtScopesAvailable;
	}

	/**
	 * Type 2 (users) is always present; type 7 is added only when the Chrome scopes are granted. A
	 * grant without them gives {2}, one with them gives {2, 7}.
	 */
	private Set<Integer> getSyncObjectTypes() throws Exception{

		Set<Integer> syncObject = new HashSet<>();
		syncObject.add(2);
		Row row = IdpsUtil.getGsuiteDomainRow();
		Long domainId = (Long)row.get("DOMAIN_ID");
		boolean chromeMgmtScopesAvailable = isChromeMgmtScopesAvailable(domainId);
		if (chromeMgmtScopesAvailable) {
			syncObject.add(7);
		}
		return syncObject;
	}

	/**
	 * Syncs org units as groups. Status goes to InProgress, every org unit is posted as a type 7
	 * record, then the users in each unit are paged by path and posted as member:add lists.
	 * Completed is recorded only after all units succeed; a failure records Failed with a message
	 * chosen from the exception text and rethrows.
	 */
	void getGroups(JSONObject jsonObject, String domainNameToPostWith) throws Exception{

		Long customerId =(Long)jsonObject.get("CUSTOMER_ID");
		Long businessStoreID = jsonObject.getLong("BUSINESSSTORE_ID");
		try {

			String statusAttrKey = DirectoryAttributeConstants.getAttrKey(118L);

			ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(null, customerId, "ChromeGroupSync", "InProgress", null, null, null);
			logger.log(Level.INFO, "getting groups");
			// Uses the enterpriseId field set by initialize, not the value in jsonObject; type
			// "ALL" asks for every unit in the tree rather than only direct children.
			Directory.Orgunits.List directoryRequest = directory.orgunits().list(enterpriseId).setType("ALL");
			OrgUnits groups = directoryRequest.execute();
			logger.log(Level.INFO, "got groups");
			List<OrgUnit> syncedGroupsDetails = groups.getOrganizationUnits();
			if(syncedGroupsDetails != null){
				logger.log(Level.INFO, "OrgUnit Fetched Count {0}", syncedGroupsDetails.size());
			Iterator<OrgUnit> itr = syncedGroupsDetails.listIterator();
			while(itr.hasNext()){
				ArrayList<Properties> syncData = new ArrayList<>();
				OrgUnit group = itr.next();
				Properties groupProps = new Properties();
				// The GUID is the unit id without its "id:" prefix: "id:abc" becomes "abc".
				groupProps.put("objectGUID", group.getOrgUnitId().replace("id:",""));
				groupProps.put("name", group.getName());
				groupProps.put("RESOURCE_TYPE",7);
				groupProps.put(statusAttrKey, DirectoryConstants.ACTIVE);
				syncData.add(groupProps);
				// Each unit is posted on its own before its members, so the member pages below
				// refer to a unit record already sent.
				DirectoryDataReceiver.proccessFetchedADData(syncData, domainNameToPostWith, customerId, 7, false, false);

				String nextPageToken = null;
				int pageCount = 0;
				ArrayList<Properties> syncMemberData = new ArrayList<>();
				do{
					// Lists by customer (enterpriseId) filtered to this unit's path, so
					// fetchUsers' exactly-one rule is met with the domain left null.
					Users users = fetchUsers(enterpriseId, null, nextPageToken, group.getOrgUnitPath());
					if(users != null){
						List<String> members = new ArrayList<>();
						Properties memberProps = new Properties();
						// A page with no users posts nothing, but its token is still followed.
						if(users.getUsers() != null && users.getUsers().size() != 0){
							logger.log(Level.INFO, "OrgUnit Name - {0}, Iteration Count of members {1} Fetched Members {2}", new Object[]{group.getOrgUnitPath(), pageCount++, users.getUsers().size()});
							for(User user : users.getUsers()){
								members.add(user.getId());
							}
							// The membership record uses the same GUID as the unit record posted
							// above.
							memberProps.put("objectGUID", group.getOrgUnitId().replace("id:",""));
							memberProps.put("member:add", members);
							syncMemberData.add(memberProps);
							DirectoryDataReceiver.proccessFetchedADData(syncMemberData, domainNameToPostWith, customerId, 7, false, false);
							// The list is reused across pages and cleared after each post, so each
							// call carries only this page's members.
							syncMemberData.clear();
						}
						nextPageToken = users.getNextPageToken();
						 }
					else{
						nextPageToken = null;
						}
				}while(nextPageToken != null && !nextPageToken.isEmpty());
				}
			}
			
			ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(null, customerId, "ChromeGroupSync", "Completed", null, null, System.currentTimeMillis());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "groups sync failed here {0}", ex);
			// Same message classification as getUsersByDomains, but applied here without the
			// enterpriseId check, and the exception is rethrown afterwards.
			if (ex.getMessage().toLowerCase().contains("invalid_grant") || ex.getMessage().toLowerCase().contains("invalid credentials") || ex.getMessage().toLowerCase().contains("unauthenticated")) {
				ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(null, customerId, "ChromeGroupSync", "Failed", null, MDMI18N.getMsg("mdm.chrome.enroll.reintegrate", new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#p56", null)}), System.currentTimeMillis());
			} else if (ex.getMessage().toLowerCase().contains("not") || ex.getMessage().toLowerCase().contains("admin sdk api") || ex.getMessage().toLowerCase().contains("project")) {
				ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(null, customerId, "ChromeGroupSync", "Failed", null, MDMI18N.getMsg("mdm.chrome.enroll.adminapi.not_enabled", new Object[]{MDMUtil.replaceProductUrlLoaderValuesinText("$(mdmUrl)/faq.html#e42", null)}), System.currentTimeMillis());
			} else {
				ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(businessStoreID, customerId, "ChromeGroupSync", "Failed", null, MDMI18N.getMsg("mdm.chrome.group_sync.failure", new Object[]{}), null);
			}
			throw ex;
		}
	}

	/**
	 * Looks up the enterprise id with a credential built from the given settings JSON, passing its
	 * current access token, the managed domain name and the admin email to
	 * ChromeOAuthHandler.getEnterpriseID with the flag false.
	 */
	public String fetchEnterpriseId(JSONObject googleESAJSON) throws Exception {

		String domainName = googleESAJSON.getString("MANAGED_DOMAIN_NAME");
		GoogleCredential gc = getGoogleCredential(googleESAJSON);
		String accessToken = gc.getAccessToken();
		String adminEmailId = googleESAJSON.getString("DOMAIN_ADMIN_EMAIL_ID");
		String enterpriseID = new ChromeOAuthHandler().getEnterpriseID(accessToken, domainName, false, adminEmailId);
		return enterpriseID;
	}

	/**
	 * Delegates to ChromeManagementHandler and returns its result unchanged.
	 */
	public String updateEnterpriseID(String enterpriseID,Long customerID,String domainName) throws Exception {
		return ChromeManagementHandler.updateEnterpriseID(enterpriseID, customerID, domainName);
	}

	/**
	 * Any failure, including the checks below and a missing or non-numeric
	 * chrome_users_batch_max_size (parseInt throws on both), is logged and thrown, so a page that
	 * cannot be read fails the sync instead of ending the paging.
	 */
	private Users fetchUsers(String customerId, String eMailDomainName,
			String nextPageToken, String orgUnitName) throws Exception {
		try {
			Directory.Users.List list = directory.users().list();

			//exactly one of setDomain() or setCustomer() is used; both or neither is rejected.
			if(eMailDomainName != null && customerId == null){
				list.setDomain(eMailDomainName);
			}
			else if(eMailDomainName == null && customerId != null){
				list.setCustomer(customerId);
			}else {
				throw new UnsupportedOperationException(MessageFormat
						.format("eMailDomainName: {0}, customerId:{1}",
								eMailDomainName, customerId));
			}

			// Page size comes from the chrome_users_batch_max_size application property: a value
			// of 100 returns at most 100 users per page.
			list.setMaxResults(Integer
					.parseInt(MDMUtil.getInstance()
							.getMDMApplicationProperties()
							.getProperty("chrome_users_batch_max_size")));

			if(orgUnitName != null && !orgUnitName.isEmpty()) {
				// The unit path is wrapped in single quotes inside the query: "/Sales" becomes
				// orgUnitPath='/Sales'.
				list.setQuery("orgUnitPath='" + orgUnitName + "'");
			}

			// A null or empty token requests the first page.
			if (nextPageToken != null && !nextPageToken.isEmpty()) {
				list.setPageToken(nextPageToken);
			}
			Users users = list.execute();
			return users;
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE,
					"failed to fetch users for customerId:{0}, eMailDomainName:{1}, orgUnitName:{2}",
					new Object[] {
							String.valueOf(customerId),
							String.valueOf(eMailDomainName),
							String.valueOf(orgUnitName) });
			throw e;
		}
	}

	private String getAuthorizeUrl(String clientId,String redirectUrl,OauthUrlRequestor our,OauthState os,String state,String nonce) {

		// Scopes come from the OAuth state for this domain type, split on spaces, plus the
		// user-security scope when the deprovision setting is on. The accounts host comes from the
		// idps.google.accountsUrl system property, with the public host as default; offline access
		// asks for a refresh token and form_post returns the code in a POST body.
		List<String> scopes = new ArrayList<>(Arrays.asList(os.getScopes(getDomainType()).split(" ")));
		setSignOutScopeIfSettingEnabled(scopes, our.getCustomerId());
		GoogleAuthorizationCodeRequestUrl googleAuthorizationCodeRequestUrl =
                new GoogleAuthorizationCodeRequestUrl(
                		System.getProperty("idps.google.accountsUrl", "https://accounts.google.com") + "/o/oauth2/auth",
                		clientId,redirectUrl,scopes)
                .setState(state)
                .set("nonce", nonce)
                .setAccessType("offline")
                .set("response_mode", "form_post");
		
		// Purposes 2 and 5 add select_account only when the requestor forces a prompt, so purpose
		// 2 without force sends no prompt. Every other purpose always asks for consent, which
		// makes the server re-issue a refresh token.
		if(os.getPurpose() == 2 || os.getPurpose() == 5){
			if(our.isForcePrompt())
			googleAuthorizationCodeRequestUrl.set("prompt", "select_account");
		}
		else{
			googleAuthorizationCodeRequestUrl.set("prompt", "consent");
		}
		
				return googleAuthorizationCodeRequestUrl.build();
	}

	/**
	 * Fallback domain object used when the Directory lookup fails. It combines the stored
	 * settings, the existing domain record and the id-token claims, and has no login_hint or
	 * dir_integ keys. Any failure becomes OauthException("invalid_grant").
	 */
	private JSONObject getExistingDomainDetails(Long customerID, Long dmDomainId, DecodedTokenModel dtm) throws OauthException {

		JSONObject domains = new JSONObject();
		try {
			JSONObject googleESADetails = GoogleForWorkSettings.getGoogleForWorkSettings(customerID, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT);

			// A missing or JSON null enterprise id reads as null, which takes the domain's tenant id.
			String enterpriseId = googleESADetails.optString("ENTERPRISE_ID", null);
			
			DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainId);
			JSONObject payload = dtm.getPayload();
			
			if (enterpriseId == null || enterpriseId.isEmpty()) {
				IDPSlogger.OAUTH.log(Level.WARNING, "Enterprise ID is null, during Self-Enrollment!");
				enterpriseId = domainModel.getTenantId();
			}

			// oid and CRD_USERNAME come from the id token's sub and email claims; getString throws
			// if either is absent, which ends in the invalid_grant exception.
			domains.put("oid", payload.getString("sub"));
			domains.put("tid", enterpriseId); 
			domains.put("NAME", domainModel.getName());
			domains.put("CRD_USERNAME", payload.getString("email"));

		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, "Err in GSuite Self Enrollment: {0}", e);
			throw new OauthException("invalid_grant");
		}
		return domains;
	}

	/**
	 * Resolves which managed domain the signing-in admin belongs to. It rebuilds this.directory
	 * with the admin's access token, reads the user by the token's sub, lists the customer's
	 * domains and picks one. Failures inside the domain resolution return an object marked Status
	 * "Error"; failures before it, such as building the client or reading the user, fall back to
	 * getExistingDomainDetails.
	 */
	private JSONObject getDomainDetails(Long customerID,Long dmDomainID, DecodedTokenModel dtm, String accessToken,@Deprecated String additionalParams) throws OauthException {

		JSONObject domainObject = null;
		
		try {
			String sub = dtm.getPayload().getString("sub");
			IDPSlogger.OAUTH.log(Level.INFO, "sub:{0}",sub);
			HttpTransport http_Transport = GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured();
			GoogleCredential credential = new GoogleCredential().setAccessToken(accessToken);
			this.directory = new Directory.Builder(http_Transport, jsonFactory,credential).setApplicationName(APPLICATION_NAME).build();

			Directory.Users.Get userReq = directory.users().get(sub);
			User user = userReq.execute();
			IDPSlogger.OAUTH.log(Level.INFO, "user:{0}", user.toPrettyString());

			String gSuiteCustomerId = null;
			try {
				gSuiteCustomerId = user.getCustomerId();
				IDPSlogger.OAUTH.log(Level.INFO, "gSuiteCustomerId:{0}",gSuiteCustomerId);
				Directory.Domains.List domainsListReq = directory.domains().list(gSuiteCustomerId);
				Domains2 domains = domainsListReq.execute();
				IDPSlogger.OAUTH.log(Level.INFO, "list of domains:{0}",domains.toPrettyString());
				List<Domains> domainsList = domains.getDomains();

				List<String> primaryAndVerifiedDomains = new ArrayList<>();
				List<String> primaryDomain = new ArrayList<>();
				List<String> verifiedDomains = new ArrayList<>();
				List<String> otherDomains = new ArrayList<>();
				// Ranks domains as primary and verified, then primary only, then verified only,
				// then the rest. Example: x.com (verified), y.com (primary, verified), z.com
				// (neither) gives y.com, x.com, z.com.
				for(Domains domain : domainsList){
					Boolean isVerified = domain.getVerified();
					Boolean isPrimary = domain.getIsPrimary();
					// A null flag counts as false.
					boolean verified = (isVerified!=null && isVerified);
					boolean primary = (isPrimary!=null && isPrimary);
					if(verified){
						if(primary){
							primaryAndVerifiedDomains.add(domain.getDomainName());
						}else{
							verifiedDomains.add(domain.getDomainName());
						}
					}else if(primary){
						primaryDomain.add(domain.getDomainName());
					}else{
						otherDomains.add(domain.getDomainName());
					}
				}

				List<String> domainsOrderByPref = new ArrayList<>();
				domainsOrderByPref.addAll(primaryAndVerifiedDomains);
				domainsOrderByPref.addAll(primaryDomain);
				domainsOrderByPref.addAll(verifiedDomains);
				domainsOrderByPref.addAll(otherDomains);

				String chosenDomainName=null;
				SelectQuery query = DomainDataProvider.getDMManagedDomainQuery(customerID,null,null,IDPconstants.GSUITE_DIRECTORY);
				List<DomainModel> gsuiteDomainProps = DMDomainDataHandler.getDmDomains(query);
				List<String> gsuiteDomainNames = new ArrayList<>();
				for(int i=0;i<gsuiteDomainProps.size();i++){
					gsuiteDomainNames.add(gsuiteDomainProps.get(i).getName());
				}
				// Prefers the highest-ranked name this customer already manages: with only x.com
				// managed, x.com is chosen over y.com. With no managed Google domains the loop is
				// skipped.
				if(!gsuiteDomainNames.isEmpty()){
					for(int i=0;i<domainsOrderByPref.size();i++){
						String curDomainName = domainsOrderByPref.get(i);
						if(!IdpsUtil.isStringEmpty(curDomainName) && gsuiteDomainNames.contains(curDomainName)){
							chosenDomainName = curDomainName;
							break;
						}
					}
				}
				if(IdpsUtil.isStringEmpty(chosenDomainName)){
					// With no managed match, the top-ranked name is taken; an empty domain list
					// makes get(0) throw, which the inner catch turns into the error object.
					chosenDomainName = domainsOrderByPref.get(0);
				}
				IDPSlogger.OAUTH.log(Level.INFO, "chosenDomainName:{0}",chosenDomainName);
				// An empty chosen name throws invalid_grant, which the inner catch also turns into
				// the error object.
				if(IdpsUtil.isStringEmpty(chosenDomainName)){
					throw new OauthException("invalid_grant");
				}

				domainObject = getDMDomainProps(customerID,chosenDomainName,user.getPrimaryEmail());
				domainObject.put("oid", sub);
				domainObject.put("tid", gSuiteCustomerId);
				domainObject.put("login_hint", user.getPrimaryEmail());
				// Boolean.parseBoolean gives true only for "true" in any case; null or any other
				// text gives false.
				domainObject.put("dir_integ", Boolean.parseBoolean(additionalParams));
				
			} catch (Exception e) {
				IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
				// A failure after getDMDomainProps keeps the partly filled object and adds Status
				// and ErrorMessage to it.
				if(domainObject==null){
					domainObject = new JSONObject();
				}
				domainObject.put("Status", "Error");
				domainObject.put("ErrorMessage", ChromeOAuthHandler.getIntegrationFailureErrorMsg(e));
			}

		}
		catch (Exception e) {
			IDPSlogger.SOM.log(Level.WARNING, "exception while adding to DMDOMAIN", e);
			// The "403 Forbidden" check only changes logging; every outer failure takes the
			// fallback below.
			if(e.toString().contains("403 Forbidden")){
				IDPSlogger.OAUTH.log(Level.INFO, "Probably self-enrollment, isDomainFetchRequired is false!: {0}", e);
			}
			domainObject = getExistingDomainDetails(customerID, dmDomainID, dtm);
		}

		return domainObject;
	}
	
	@Override
	public String getLoginScopes() {
		return super.getLoginScopes()+" email";
	}
	
	@Override
	public OAuthMdmStateImpl getReIntegStateImpl() {
		try {
			Long gsuiteDomainId = IdpsUtil.getGsuiteDomainId();
			boolean isChromeScopesAvail = isChromeMgmtScopesAvailable(gsuiteDomainId);
			if(isChromeScopesAvail) {
				return OAuthMdmStateImpl.MDM_GSUITE_CHROME_MGMT;
			}
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
		}
		return OAuthMdmStateImpl.MDM_GSUITE_INTEG;

	}

	private void setSignOutScopeIfSettingEnabled(List<String> scopes, Long customerId) {
		// The extra scope is requested only when the deprovision setting for type 2 is enabled for
		// the customer.
		if (EnrollmentSettingsHandler.getInstance().deprovisionSettingsStatus(customerId,2)) {
			scopes.add("https://www.googleapis.com/auth/admin.directory.user.security");
		}
	}

	/**
	 * Three checks in order, the first true one wins: the stored Chrome integration sync status
	 * for the domain name, then any ChromeDeviceManagedStatus rows for the customer, then the
	 * granted Chrome scopes. Any exception is logged and the result is false.
	 */
	private boolean isChromebookIntegrated(Long dmDomainId, String domainName,Long customerId) {
		try {
			IDPSlogger.SYNC.log(Level.INFO, "checking isChromebookIntegrated for dmDomainId:{0}, domainName:{1}, customerId:{2}",new Object[]{String.valueOf(dmDomainId),domainName,String.valueOf(customerId)});
			boolean isIntegrateSyncStatus = ChromeEnrollmentUtil.getInstance().getChromeIntegrationSyncStatus(domainName);
			IDPSlogger.SYNC.log(Level.INFO,"isIntegrateSyncStatus:{0}",isIntegrateSyncStatus);
			if(!isIntegrateSyncStatus){
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ChromeDeviceManagedStatus"));
				selectQuery.addSelectColumn(IdpsUtil.getCountOfColumn(Column.getColumn("ChromeDeviceManagedStatus", "RESOURCE_ID")));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ChromeDeviceManagedStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

				int count = DBUtil.getRecordCount(selectQuery);
				IDPSlogger.SYNC.log(Level.INFO,"CHROMEDEVICEMANAGEDSTATUS.RESOURCE_ID count:{0}",count);

				isIntegrateSyncStatus = count > 0;//ChromeDeviceManagedStatus has data for that customer id.
			}

			if(!isIntegrateSyncStatus){
				isIntegrateSyncStatus = isChromeMgmtScopesAvailable(dmDomainId);
				IDPSlogger.SYNC.log(Level.INFO, "isChromeMgmtScopesAvailable {0}", isIntegrateSyncStatus);
			}
			return isIntegrateSyncStatus;
		} catch (Exception e) {
			IDPSlogger.SYNC.log(Level.INFO, "issue on chromebook integrate check",e );
		}
		return false;
	}
	
	/**
	 * Builds a fresh client from current settings on every call, even for types other than 2. For
	 * a user the result is an ACTIVE IdpUser only when the returned id equals the requested guid;
	 * users.get also resolves emails and aliases, and those return a different id and so give
	 * null.
	 */
	@Override
	public IdpObj getObjDetails(Long customerId, Long domainId, String tenantId, String guid, int resType) throws Exception {
		//only user objects are looked up; other resource types give null.
		JSONObject googleESADetails = GoogleForWorkSettings.getGoogleForWorkSettings(customerId, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT); //No I18N
		initialize(googleESADetails);
		if(resType==2) {
			Directory.Users.Get get = directory.users().get(guid);
			User user = get.execute();
			if(user!=null) {
				String respGuid = user.getId();
				if(guid.equals(respGuid)) {
					IdpUser.Builder builder = IdpUser.newBuilder();
					builder.setGuid(respGuid);
					builder.setStatus(DirectoryConstants.ACTIVE);
					return builder.build();
				}
			}
		}
		return null;
	}
}
