/*
 * Defines the MDM-specific OAuth flows as enum constants, each carrying a purpose byte, a
 * 60-second validity window and the console page to return to. get maps a stored purpose byte back
 * to its constant, and getScopes picks the permission scopes sent to Azure or Google for the
 * directory type. validate rejects states older than the window. processAuthCode handles the
 * provider's callback: it runs the integration for the constant, then redirects to that constant's
 * page. The GSuite constants hand the callback to the core integration state, while the Azure ones
 * run MDM handlers or the shared OAuth integration.
 */
package com.me.idps.mdm.oauth;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.Row;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.api.DirectoryAPIFacade;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.oauth.api.v1.controller.OauthIntegController;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.mdm.sync.gsuite.GSuiteAccessProvider;
import com.me.mdm.directory.service.mam.AzureMamOauthHandler;

import java.text.MessageFormat;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public enum OAuthMdmStateImpl implements OauthState {
	MDM_AZURE_CA((byte) 3, 60, "/webclient#/uems/mdm/manage/azure"),
	MDM_AZURE_MAM((byte) 4, 60, "/webclient#/uems/mdm/manage/mamPolicies/details/policy"),
	MDM_GSUITE_INTEG( (byte) 6, 60,"/webclient#/uems/mdm/enrollment/activeDirectory/list/domains"),
	MDM_GSUITE_CHROME_MGMT((byte) 7, 60, "/webclient#/uems/mdm/enrollment/chrome/chromebook/enrollDevice"), 
	;

	/**
	 * Purpose bytes must stay distinct across constants, since get resolves a byte to the first
	 * constant that carries it.
	 */
	private final byte purpose;
	private final String redirectUri;
	private final int expiryDurationInSeconds;

	private OAuthMdmStateImpl(final byte purpose, final int expiryDurationInSeconds, final String redirectUri) {
		this.purpose = purpose;
		this.redirectUri = redirectUri;
		this.expiryDurationInSeconds = expiryDurationInSeconds;
	}

	@Override
	public byte getPurpose() {
		return this.purpose;
	}

	@Override
	public String getRedirectUri() {
		return this.redirectUri;
	}

	@Override
	public String getScopes(final int domainType) {
		// Scopes are chosen per pair of directory type and constant; any other pair, such as
		// MDM_AZURE_CA with a G Suite domain type, gets null.
		if (domainType == IDPconstants.STANDALONE_AZURE_AD) {// Azure
			if (this.equals(MDM_AZURE_CA)) {
				return "openid Directory.AccessAsUser.All offline_access";
			}
			else if (this.equals(MDM_AZURE_MAM)) {
				return "openid DeviceManagementApps.ReadWrite.All offline_access";
			}
		}
		else if (domainType == IDPconstants.GSUITE_DIRECTORY) {// G Suite - Google Workspace
			if (this.equals(MDM_GSUITE_INTEG)) {
				// The G Suite scopes come from the access provider's scope arrays, joined by
				// single spaces.
				return String.join(" ",((GSuiteAccessProvider)IdpsFactoryProvider.getIdpsAccessAPI(IDPconstants.GSUITE_DIRECTORY)).integScopes);
			}
			else if (this.equals(MDM_GSUITE_CHROME_MGMT)) {
				return String.join(" ",((GSuiteAccessProvider)IdpsFactoryProvider.getIdpsAccessAPI(IDPconstants.GSUITE_DIRECTORY)).chromeManagementScopes);
			}
		}
		return null;
	}

	@Override
	public int getExpiryDurationInSeconds() {
		return this.expiryDurationInSeconds;
	}

	@Override
	public State validate(final State state, final Row dmDomainSyncDetails, final long elapsedTime) {
		IDPSlogger.OAUTH.log(Level.INFO, "elapsedTime:{0} expiryDurationSecondsAllowed:{1}",
				new Object[] { elapsedTime, this.expiryDurationInSeconds });
		// elapsedTime is compared directly with the seconds limit, so 60 still passes and 61
		// returns a state carrying the session-expired error instead of the original state.
		if (elapsedTime > this.expiryDurationInSeconds) {
			return state.toBuilder()
					.setValidationErr(
							new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired, new Object[] {}))
					.buildFinal();
		}
		return state;
	}

	@Override
	public Response processAuthCode(final SecurityRequestWrapper srw, final Long userId, final String authCode,
									final String error, final String errorDescription, final Long custId,
									final Integer domainType, final Long domainId,
									final String nonce, @Deprecated final String additionalParams) throws Exception {
		// The error response is sent only when both error and description are non-empty; with just
		// one of them the callback goes on to process the auth code.
		if (!IdpsUtil.isStringEmpty(error) && !IdpsUtil.isStringEmpty(errorDescription)) {
			IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType();
			JSONObject returnJSON = new JSONObject();
			returnJSON.put("error", error);
			returnJSON.put("errorDescription", errorDescription);
			return Response.status(Response.Status.PRECONDITION_FAILED).entity(returnJSON.toString())
					.type(MediaType.APPLICATION_JSON_TYPE).build();
		}
		if(this.equals(MDM_AZURE_MAM)) {
			// A failed MAM integration is only logged, and the redirect below is still returned.
			try {
				AzureMamOauthHandler.integerAzureMam(custId, userId, authCode, nonce);
			}
			catch (Exception e) {
				IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
			}
		} else if ( this.equals(MDM_GSUITE_INTEG) || this.equals(MDM_GSUITE_CHROME_MGMT)) {
			// For MDM - GSuite (Dir Sync & Chrome Device Mgmt)
			OAuthStateImpl.INTEGRATION.processAuthCode(srw, userId, authCode, error, errorDescription, custId, domainType, domainId, nonce, additionalParams);
		} else {
			// Reached only for MDM_AZURE_CA. Extra parameters are parsed as JSON to change an
			// existing domain; otherwise the full OAuth integration runs with this state.
			if(additionalParams != null) {
				JSONObject requestJson = new JSONObject (additionalParams);
				DirectoryAPIFacade.modifyDomainDetails(requestJson);
			} else {
				OauthUtil.getInstance().doOauthIntegration(authCode, nonce, domainId, domainType, userId, custId, this, null);
			}
		}
		return OauthIntegController.getSeeOtherResponse(this.getRedirectUri());
	}

	@Override
	public boolean validateIRauthUrlDuration(Long oauthInternalAuthGenId, int dmDomainSize, int syncFetchStatus,
			long elapsedTime) throws Exception {
		if(MDM_AZURE_MAM.equals(this)){
			// MAM keeps its own inclusive check against the window; every other constant uses the
			// interface's default rule.
			return elapsedTime <= this.getExpiryDurationInSeconds();
		}
		return OauthState.super.validateIRauthUrlDuration(oauthInternalAuthGenId, dmDomainSize, syncFetchStatus,
				elapsedTime);
	}

	public static OAuthMdmStateImpl get(final byte purpose) {
		if (purpose == MDM_AZURE_CA.purpose) {
			return MDM_AZURE_CA;
		}
		else if (purpose == MDM_AZURE_MAM.purpose) {
			return MDM_AZURE_MAM;
		}
		else if (purpose == MDM_GSUITE_INTEG.purpose) {
			return MDM_GSUITE_INTEG;
		}
		else if (purpose == MDM_GSUITE_CHROME_MGMT.purpose) {
			return MDM_GSUITE_CHROME_MGMT;
		}
		// Unknown bytes, such as 5, yield null, so callers must check the result.
		return null;
	}

	@Override
	public String getResolutionMessage(final int domainType,final  String ip, final String userAgentStr, final Long custId,
			final Long domainId, final String domainName, final String tenantId, @Deprecated final String additionalParams,
			DmjApiError daeObj) {
		try {
			// If the i18n lookup fails, an inline English retry link to the same redirect page is
			// built instead.
			return I18N.getMsg("idp.oauth.invalid.state.resolution", getRedirectUri(), ".");
		}
		catch (Exception e) {
			return MessageFormat.format(
					"Click <a href=\\\"{0}\\\" target=\\\"_self\\\" rel=\\\"noopener\\\" class=\\\"blueTxt\\\">here</a> to re-try{1}",
					getRedirectUri(), ".");
		}
	}
	
	@Override
	public String toString() {
		// Prints the constant as pretty-printed JSON from toJson rather than as its enum name.
		return IdpsUtil.getPrettyJSON(toJson());
	}
}
