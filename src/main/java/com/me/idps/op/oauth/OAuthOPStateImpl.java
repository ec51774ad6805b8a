/*
 * Defines the OAuth state used for single sign-on login as an enum with one constant, LOGIN,
 * carrying a purpose byte, a 60-second expiry, a redirect path and whether an unauthenticated
 * request is acceptable. The state picks scopes per directory type, marks states older than the
 * expiry as expired, routes the returned auth code to OauthOpLoginHandler, and maps a verified
 * directory identity to a local login name. approveUserLoginDetails reuses the OAuthLoginService
 * query without its active filter and checks the account status itself, so an inactive account
 * gets an inactive-account error rather than the non-existing-user one.
 */
package com.me.idps.op.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.OauthLoginDetails;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.op.IdpsOPImpl;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

public enum OAuthOPStateImpl implements OauthState
{
    /**
     * Arguments follow the constructor order, purpose 2, expiry 60 seconds, redirect path,
     * unauthenticated accepted, which puts the expiry before the path unlike the field order.
     */
    LOGIN((byte)2, 60, "/j_security_check", true);//No I18N
    
	private final byte purpose;
	private final String redirectUri;
	private final int expiryDurationInSeconds;
        private final boolean unauthenticatedAcceptable;
	
	private OAuthOPStateImpl(byte purpose, int expiryDurationInSeconds, String redirectUri, boolean unauthenticatedAcceptable) {
		this.purpose = purpose;
		this.redirectUri = redirectUri;
		this.expiryDurationInSeconds = expiryDurationInSeconds;
                this.unauthenticatedAcceptable=unauthenticatedAcceptable;
	}

	@Override
	public byte getPurpose() {
		return this.purpose;
	}

        @Override
        public final String getInternalRedirection() {
                // LOGIN redirects internally to "/un/"; any other constant would fall back to the
                // interface default.
                if(this.equals(LOGIN)){
                        return "/un/";//No I18N
                }
                return OauthState.super.getInternalRedirection();
        }
	

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}	
	
	@Override
	public String getScopes(int domainType){
		// GSuite takes its login scopes from the OAuth implementation chosen for its type; every
		// other directory type gets the fixed openid profile scopes.
		if( domainType == IDPconstants.GSUITE_DIRECTORY ) {
			int oauthType = IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType();
			return IdpsFactoryProvider.getOauthImpl(oauthType).getLoginScopes();
		}
		else {
			return "openid profile";//No I18N
		}
	}

	@Override
	public int getExpiryDurationInSeconds() {
		return this.expiryDurationInSeconds;
	}

	@Override
	public State validate(State state, Row dmDomainSyncDetails, long elapsedTime) {
		// elapsedTime is compared directly with the seconds value, so it must be in seconds: with
		// 60 the state passes, with 61 the returned state carries a session-expired error instead
		// of an exception being thrown.
		if(elapsedTime <= this.expiryDurationInSeconds) {
			return state;
		} else {
			return state.toBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired)).buildFinal();
		}
	}

	/**
	 * Reverse lookup of a stored purpose byte: 2 gives LOGIN, any other value gives null.
	 */
	public static OAuthOPStateImpl get(final byte purpose) {
		if(purpose == LOGIN.purpose) {
			return LOGIN;
		} 
		return null;
	}

        @Override
        public boolean isUnAthenticatedAcceptable() {
                return unauthenticatedAcceptable;
        }

	@Override
	public  Response processAuthCode(SecurityRequestWrapper request, Long userId, String authCode, String error, String errorDescription, Long custId, Integer domainType, Long domainId, 
		String nonce, @Deprecated String metaParams) throws Exception {
		Response response = null;

		// Only LOGIN produces a response; any other constant returns null.
		switch(this) {
		case LOGIN:
			response = OauthOpLoginHandler.handleLogin(request, authCode, error, errorDescription, custId, domainType, domainId, nonce);
			break;
		default:
			return null;
		}
		
		return response;		
	}
        
        /**
         * No active-account filter is applied here, so inactive accounts are still found and can
         * be told apart from missing ones.
         */
        private DataObject getLoginRow(Long domainId,String tenantId,String guid) throws DataAccessException{
                List<Column> columns = Arrays.asList(
                        Column.getColumn("AaaLogin", "NAME"),
                        Column.getColumn("AaaLogin", "LOGIN_ID"),
                        Column.getColumn("AaaAccountStatusExtn", "ACCOUNT_ID"),
                        Column.getColumn("AaaAccountStatusExtn", "STATUS"),
                        Column.getColumn("AaaAccountStatusExtn", "REMARKS"),
                        Column.getColumn("IdpUserLoginMapping", "OBJ_ID"),
                        Column.getColumn("IdpUserLoginMapping", "LOGIN_ID")
                );
                SelectQuery selectQuery = OAuthLoginService.getOauthAaaLoginQuery(domainId, tenantId, guid, columns,false);
        
                return IdpsUtil.getPersistenceLite().get(selectQuery);
        }

        @Override
        public OauthLoginDetails approveUserLoginDetails(String ip, String userAgentStr, OauthLoginDetails oald) throws DataAccessException {
		switch(this) {
		case LOGIN:
		        String guid=oald.getGuid();
		        Long domainId=oald.getDomainId();
		        String tenantId=oald.getTenantId();
                        DataObject dobj=this.getLoginRow(domainId, tenantId, guid);
                        // A missing login or mapping means the directory user has no local
                        // account, reported with a resolution built from the request details.
                        if(dobj == null || dobj.isEmpty() || !dobj.containsTable("AaaLogin") || !dobj.containsTable("IdpUserLoginMapping")){
                                throw IdpsOPImpl.throwExceptionWithResolutionForNonExistingUser(ip, userAgentStr, oald);
                        }
                        Row aaaAccountStatusExtnRow=dobj.getRow("AaaAccountStatusExtn");
                        if(aaaAccountStatusExtnRow!=null){
                                Integer status=(Integer) aaaAccountStatusExtnRow.get("STATUS");//No I18N
                                Integer remarks=(Integer) aaaAccountStatusExtnRow.get("REMARKS");//No I18N
                                // A null STATUS or REMARKS counts as inactive, as does anything
                                // but STATUS 0 with REMARKS 1.
                                if(status == null || remarks == null || status.intValue() != 0 || remarks.intValue() != 1){
                                        throw new DmjAPIException(IdpOauthCoreErr.getInstance().accountInactivate);
                                }
                        }
                        else {
                                // Leaving the switch here ends at the final return, so a login
                                // without a status row yields null.
                                break;//no status information available; avoiding further operations
                        }
                        Row aaaLoginRow = dobj.getRow("AaaLogin");
                        Row idpUserLoginMappingRow = dobj.getRow("IdpUserLoginMapping");
                        if(aaaLoginRow != null && idpUserLoginMappingRow != null){
                                String dbUserName=aaaLoginRow.getString("NAME");
                                try{
                                        // The return value is computed before finally runs, so the
                                        // resync below cannot change what is returned, and its
                                        // failures are only logged.
                                        oald.setLoginUserName(dbUserName); 
                                        return oald;
                                }finally{
                                        try{
                                                // A login name differing from the provider's user
                                                // principal name triggers a sync of that domain,
                                                // without full sync going by the false flag name
                                                // aside, so the stored names can catch up.
                                                if(!dbUserName.equals(oald.getUserPrincipalName())){
                                                        DirectoryUtil.syncDomain(DMDomainDataHandler.getDmDomainById(domainId),false);
                                                }
                                        }catch(Exception e){
                                                IDPSlogger.ERR.log(Level.SEVERE, null, e);
                                        }
                                }
                        }
                }
                return null;
        }
        
        @Override
	public String getResolutionMessage(int domainType, String ip, String userAgentStr, Long custId, Long domainId, String domainName, String tenantId, @Deprecated String additionalParams, DmjApiError daeObj)
	{
		try{
			// The primary message links to "/"; the fallback below is used only when the I18N
			// lookup throws, and links to the redirect path instead.
			return I18N.getMsg("idp.oauth.invalid.state.resolution", new Object[]{"/", " "+I18N.getMsg("idp.oauth.login.purpose")});
		}catch(Exception e){
			return MessageFormat.format("Click <a href=\\\"{0}\\\" target=\\\"_self\\\" rel=\\\"noopener\\\" class=\\\"blueTxt\\\">here</a> to re-try{1}", getRedirectUri(), " oAuth SSO login."); 	
		}
	}

	@Override
	public String toString() {
		// Printing gives the pretty JSON form of toJson rather than the enum name.
		return IdpsUtil.getPrettyJSON(this.toJson());
	}
}
