/*
 * Completes an OAuth login callback. When the provider sends both an error and a description, it
 * returns a 412 JSON body. Otherwise the domain type selects an OAuth implementation, which
 * exchanges the authorization code for user details. Those details are compared with the request's
 * current principal, and a new or different user gets a fresh session with the OAuth attributes
 * set. After the session monitor is woken and queued, that user is redirected to the login
 * redirect target. A missing domain id, a non-positive OAuth type, null details, or an empty user
 * name or domain each end in an exception.
 */
package com.me.idps.op.oauth;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.OauthLoginDetails;
import com.me.idps.core.oauth.api.v1.controller.OauthIntegController;
import com.me.idps.core.sync.OAuthAccessAPI;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.op.IdpsOPImpl;

import java.io.File;
import java.net.URI;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

class OauthOpLoginHandler {

    public static Response handleLogin(HttpServletRequest request, String authCode, String error, String errorDescription, Long custId, Integer domainType, Long domainId, String nonce) throws Exception {
        // Both values must be non-empty for the error response; an error without a description
        // falls through to the normal code exchange.
        if (!IdpsUtil.isStringEmpty(error) && !IdpsUtil.isStringEmpty(errorDescription)) {
            int oauthType = IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", error);
            jsonObject.put("errorDescription", errorDescription);
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(jsonObject.toString()).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // Checked only after the error path, so a provider error is still reported when no domain
        // id is sent.
        if (domainId == null) {
            throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
        }
        int oauthType = IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType();
        OAuthAccessAPI oaa = (OAuthAccessAPI) IdpsFactoryProvider.getOauthImpl(oauthType);
        // A non-positive OAuth type means the domain type has no OAuth support, and the request
        // ends at the final bad-request throw.
        if (oauthType > 0) {
            SecurityRequestWrapper srw = SyMUtil.getInstance().getSecurityRequestWrapper(request);
            String ip = srw.getRemoteUserIPAddr();
            String userAgentStr = srw.getUserAgent().toString();
            // The LOGIN state is passed together with the nonce; a null result skips to the "User
            // account invalid" branch below.
            OauthLoginDetails oald = oaa.getOAuthUserDetails(ip, userAgentStr, custId, domainId, authCode, nonce, OAuthOPStateImpl.LOGIN);
            if (oald != null) {
                String oauthUserName = oald.getLoginUserName();
                String oauthDomainName = oald.getDomainName();
                LoginStatus loginStatus = checkIfUserAlreadyLoggedIn(oauthUserName, oauthDomainName, request);
                IDPSlogger.OAUTH.log(Level.INFO, "checkIfUserAlreadyLoggedIn loginStatus: {0}", loginStatus);
                // The same user and domain already hold this request's principal, so no new
                // session is made and the user is just redirected to the root.
                if (loginStatus.equals(LoginStatus.USER_ALREADY_LOGGED_IN)) {
                    IDPSlogger.OAUTH.log(Level.INFO, "User already authenticated");
                    return Response.seeOther(new URI("/")).build();
                } else if ((loginStatus.equals(LoginStatus.TO_BE_AUTHENTICATED) || loginStatus.equals(LoginStatus.ANOTHER_USER_LOGIN_ATTEMPT_WHILE_LOGIN_EXISTS)) && validateUserAccount(oald)) {
                    // Invalidating first drops the previous session's state, and getSession() then
                    // creates a new one, so no attribute from an earlier login carries over.
                    request.getSession().invalidate();
                    HttpSession session = request.getSession();
                    session.setAttribute("OAUTH", "true");
                    session.setAttribute("login_status", "success");
                    session.setAttribute("j_username", oauthUserName);
                    session.setAttribute(PAM.DOMAINNAME, oauthDomainName);
                    session.setAttribute("OAUTH_DOMAIN_TYPE", domainType);
                    session.setAttribute("THIRD_PARTY_LOGOUT_URL", oaa.getLogoutUrl(oald.getDomainName(), oald.getLogoutHint()));
                    URI redirectTo = OauthIntegController.getRedirectTo(OAuthOPStateImpl.LOGIN.getRedirectUri());
                    // Failures here are logged inside the helper and do not stop the redirect.
                    invokeOauthSessionMonitor();
                    return Response.seeOther(redirectTo).build();
                } else {
                    throw IdpsOPImpl.throwExceptionWithResolutionForNonExistingUser(ip, userAgentStr, oald);
                }
            }
                IDPSlogger.OAUTH.log(Level.SEVERE, "User account invalid");
                throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
        }
        throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
    }

    private static void invokeOauthSessionMonitor() {
        try {
            // The monitor is a shared singleton, so notifyMonitor reaches the same lock its
            // running loop waits on before the task is queued again.
            OauthSessionMonitor osm = DmFactoryProvider.getSingletonInstance(OauthSessionMonitor.class);
            osm.notifyMonitor();
            ExecutionService.executeAsynchronously(osm);
        } catch (Exception e) {
            IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
        }
    }

    private enum LoginStatus {TO_BE_AUTHENTICATED, USER_ALREADY_LOGGED_IN, ANOTHER_USER_LOGIN_ATTEMPT_WHILE_LOGIN_EXISTS}

    private static boolean validateUserAccount(OauthLoginDetails oald) {
        if (IdpsUtil.isStringEmpty(oald.getLoginUserName()) || IdpsUtil.isStringEmpty(oald.getDomainName())) {
            return false;
        }
        return true;
    }

    /**
     * Both name and domain must match by exact string equality; a null domain from the provider
     * never matches and counts as another user's attempt.
     */
    private static LoginStatus checkIfUserAlreadyLoggedIn(String userName, String domain, HttpServletRequest request) {
        if (request.getUserPrincipal() != null) {
            String activeUsername = request.getUserPrincipal().getName();
            String activeUserDomain = AuthUtil.getUserCredential().getDomainName();
            if (activeUsername.equals(userName) && domain != null && domain.equals(activeUserDomain)) {
                IDPSlogger.OAUTH.log(Level.INFO, "OAUTH: User {0}{1}{2} already logged in", new String[] {domain, File.separator, userName});
                return LoginStatus.USER_ALREADY_LOGGED_IN;
            }
            IDPSlogger.OAUTH.log(Level.INFO, "OAUTH: Logged in user: {0}{1}{2}; but OAuth request received for: {3}{4}{5}", new String[] {activeUserDomain, File.separator, activeUsername, domain, File.separator, userName});
            return LoginStatus.ANOTHER_USER_LOGIN_ATTEMPT_WHILE_LOGIN_EXISTS;
        }
        return LoginStatus.TO_BE_AUTHENTICATED;
    }
}
