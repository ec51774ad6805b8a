/*
 * Defines the OAuth purposes as enum constants, here one constant, INTEGRATION, each with a byte
 * code, an expiry in seconds and a page path. get(byte) maps a stored purpose code back to its
 * constant. getScopes picks the provider scope string by directory type, and validate checks a
 * state against the domain's sync row and the elapsed time. processAuthCode sends the provider
 * callback to the purpose's handler, which either reports the provider error as JSON or completes
 * the integration and redirects. getResolutionMessage builds localized retry text that links back
 * to the same path.
 */
package com.me.idps.core.oauth;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.Row;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.api.v1.controller.OauthIntegController;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.IdpsUtil;

import java.text.MessageFormat;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public enum OAuthStateImpl implements OauthState
{
	/**
	 * Constructor order is purpose, expiry, path. So 1 is the code get(byte) matches, 60 is the
	 * seconds validate allows, and the path serves both as the success redirect and as the retry
	 * link target.
	 */
	INTEGRATION((byte) 1, 60, "/webclient#/uems/mdm/enrollment/activeDirectory/list/domains/");
	
	private final byte purpose;
	private final String redirectUri;
	private final int expiryDurationInSeconds;
	
	public static final String LOGIN_SCOPE = "openid profile";
	
	private OAuthStateImpl(byte purpose, int expiryDurationSeconds, String redirectUri)
	{
		this.purpose = purpose;
		this.redirectUri = redirectUri;
		this.expiryDurationInSeconds = expiryDurationSeconds;
	}

	@Override
	public byte getPurpose() {
		return purpose;
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	@Override
	public String getScopes(int domainType) 
	{
		// Only INTEGRATION has scopes; any other domain type or constant yields null, so callers
		// must handle a missing scope.
		if(this.equals(INTEGRATION))
		{
			// 301: Okta, 3: Azure
			if(domainType==IDPconstants.OKTA_DIRECTORY)
			{
				return "openid okta.users.read.self okta.users.read okta.groups.read offline_access";
			}
			else if(domainType==IDPconstants.STANDALONE_AZURE_AD)
			{
				return "openid Directory.Read.All offline_access";
			}
		}
		return null;
	}
	
	@Override
	public int getExpiryDurationInSeconds() 
	{
		return this.expiryDurationInSeconds;
	}

	@Override
	public State validate(State state, Row domainRow, long elapsedTime) 
	{
		// A null row skips the status check and only the expiry rule applies; with a row,
		// FETCH_STATUS must equal 901 exactly, and null or any other value fails before expiry is
		// considered.
		if(domainRow!=null)
		{
			Integer curSyncStatus = (Integer) domainRow.get("FETCH_STATUS");
			IDPSlogger.OAUTH.log(Level.INFO, "{0} {1}",new Object[] {"FETCH_STATUS",curSyncStatus});
			if(curSyncStatus==null || !curSyncStatus.equals(901))
			{
				// Failures are not thrown but returned as a new state built from a copy of the
				// input with the error set; the input is returned unchanged on success.
				return state.toBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateValidationFailed)).buildFinal();
			}
		}
		IDPSlogger.OAUTH.log(Level.INFO, "elapsedTime:{0} expiryDurationSecondsAllowed:{1}", 
				new Object[] {elapsedTime,expiryDurationInSeconds});
		// elapsedTime is treated as seconds and the bound is inclusive: for INTEGRATION, 60 passes
		// and 61 expires.
		if(elapsedTime>expiryDurationInSeconds)
		{
			return state.toBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired)).buildFinal();
		}
		return state;
	}
	
	@Override
	public Response processAuthCode(SecurityRequestWrapper secReqWrapper, Long userId, String authCode, String error, String errorDescription, Long customerId, Integer domainType, Long domainId, String nonce, @Deprecated String additionalParams) throws Exception 
	{
		// Constants without a case fall through to a null response.
		switch(this)
		{
		case INTEGRATION:
			return handleIntegration(userId, authCode, error, errorDescription, customerId, domainType, domainId, nonce, additionalParams);
		default:
			break;
		}
		return null;
	}
	
	private Response handleIntegration(Long userId, String authCode, String error, String errorDescription, Long customerId, Integer domainType, Long domainId, String nonce, @Deprecated String additionalParams) throws Exception 
	{
		// Both error and errorDescription must be non-empty to take this path; if only one is set,
		// the auth code is still exchanged below.
		if(!IdpsUtil.isStringEmpty(error) && !IdpsUtil.isStringEmpty(errorDescription)){
			 IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType();
			 JSONObject jsonObject = new JSONObject();
				 jsonObject.put("error", error);
				 jsonObject.put("errorDescription", errorDescription);
		  // The provider error goes back as JSON with status 412 rather than as a redirect.
		  return Response.status(Response.Status.PRECONDITION_FAILED).entity(jsonObject.toString()).type(MediaType.APPLICATION_JSON_TYPE).build();
		 }
		// After the integration runs with this purpose, the client gets the response
		// getSeeOtherResponse builds for the purpose's path.
		OauthUtil.getInstance().doOauthIntegration(authCode, nonce, domainId, domainType, userId, customerId, this, additionalParams);
		return OauthIntegController.getSeeOtherResponse(getRedirectUri());
	}

	/**
	 * Unknown codes return null rather than throwing.
	 */
	public static OAuthStateImpl get(byte purpose){
		if(purpose == INTEGRATION.getPurpose()){
			return INTEGRATION;
		}
		else {
			return null;
		}
	}
	
	@Override
	public String toString() {
		return IdpsUtil.getPrettyJSON(toJson());
	}
	@Override
	public String getResolutionMessage(int domainType, String ip, String userAgentStr, Long custId, Long domainId, String domainName, String tenantId, @Deprecated String additionalParams, DmjApiError daeObj) {
		// If the I18N lookup throws, an English fallback with the same link is built; the {1} slot
		// gets " integration.", matching the leading space put before the localized purpose text.
		try{
			return I18N.getMsg("idp.oauth.invalid.state.resolution", new Object[]{this.getRedirectUri()," "+I18N.getMsg("idp.oauth.integ.purpose")});	
		}catch (Exception e) {
			return MessageFormat.format(
					"Click <a href=\\\"{0}\\\" target=\\\"_self\\\" "
					+ "rel=\\\"noopener\\\" class=\\\"blueTxt\\\">here</a> to re-try{1}", 
					getRedirectUri(),
					" integration.");
		}
	}
}
