/*
 * Serves both ends of an OAuth authorization flow for integrations. A GET turns an encrypted
 * integration-details path segment into a redirect to the provider's authorize URL. A form POST
 * takes the provider's code or error, plus a state value, and hands them to the matching State
 * object. Failures in either endpoint become an HTML error page with the error's HTTP status,
 * while successful responses get MSP customer binding through the dc_customerid cookie. The POST
 * holds request-scoped state: it skips the customer filter while validating state, and its finally
 * block resets that flag and drops the session "state" attribute.
 */
package com.me.idps.core.oauth.api.v1.controller;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.BaseController;
import com.me.dmj.core.annotations.Validator;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.util.JerseyUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.OauthException;
import com.me.idps.core.oauth.OauthIntegAuthorizer;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.OauthStateGenerator;
import com.me.idps.core.oauth.OauthUrlRequestor;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.oauth.model.OauthIntegModel;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.IdpsUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("oauth")
public class OauthIntegController extends BaseController {

    /**
     * Lets the prod-env API adjust the given path, then appends it to the server's base OAuth
     * redirect URI; a result that is not valid URI syntax makes the URI constructor throw.
     */
    public static URI getRedirectTo(String redirectTo) throws Exception {
        redirectTo = IdpsFactoryProvider.getIdpsProdEnvAPI().handleRedirectContext(redirectTo);
        StringBuilder sb = OauthUtil.getInstance().getServerBaseOauthRedirectUri();
        sb.append(redirectTo);
        String redirectToStr = sb.toString();
        IDPSlogger.OAUTH.log(Level.INFO, "redirecting to {0}", new Object[]{redirectToStr});
        return new URI(redirectToStr);
    }

    public static Response getSeeOtherResponse(URI redirectTo) {
        return Response.seeOther(redirectTo).build();
    }

    /**
     * The string form is resolved against the base redirect URI through getRedirectTo before the
     * 303 See Other is built.
     */
    public static Response getSeeOtherResponse(String redirectTo) throws Exception {
        return getSeeOtherResponse(getRedirectTo(redirectTo));
    }

    /**
     * Only in MSP mode, binds the response to one customer: an existing dc_customerid cookie must
     * equal customerId (cookie "12" with customerId 12 passes unchanged, "13" gives a bare 400).
     * With no cookie, one is added as a session cookie (maxAge -1, secure, httpOnly) together with
     * an x-customer header. Non-MSP responses are returned untouched.
     */
    private static Response getMspSpecificCustSeeOtherResponse(ContainerRequestContext requestContext, Response response, long customerId) {
        if (CustomerInfoUtil.getInstance().isMSP()) {
            try {
                String customerIdStr = String.valueOf(customerId);
                NewCookie customerCookie = null;
                Cookie cusCookie = requestContext.getCookies().get("dc_customerid");
                if (cusCookie != null) {
                    String cookieCustId = cusCookie.getValue();
                    if (Objects.equals(cookieCustId, customerIdStr)) {
                        return response;
                    }
                    IDPSlogger.OAUTH.log(Level.SEVERE, "!!! cookie customerId:{0} and given customerId:{1} are not equal!!!", new Object[]{
                        cookieCustId, customerIdStr
                    });
                    return Response.status(400).build();
                } else {
                    customerCookie = new NewCookie("dc_customerid", customerIdStr, null, null, null, -1, true, true);
                    // Response.fromResponse carries over the existing status and headers, so a See
                    // Other Location survives adding the cookie.
                    return Response.fromResponse(response).cookie(new NewCookie[]{customerCookie}).header("x-customer", customerIdStr).build();
                }
            } catch (Exception e) {
                // Any failure while reading cookies or rebuilding the response yields a bare 400
                // instead of the original response.
                IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
                return Response.status(400).build();
            }
        }
        return response;
    }

    /**
     * The localized text is appended only when it differs ignoring case, so "Bad request" and "Bad
     * Request" show once while a translated string gives "text - translation". The resolution
     * paragraph appears only when an oauthState is known and the error supplies a non-null
     * resolution; otherwise the whole paragraph line is removed.
     */
    private Response handleErrResp(DmjApiError daeObj, OauthState oauthState, boolean printStackTrace) {
        if (printStackTrace) {
            IDPSlogger.OAUTH.log(Level.SEVERE, "handleErrRespB", new DmjAPIException(daeObj, new Object[]{}));
        }
        String errString = daeObj.getErrorString();
        String localErrString = daeObj.getLocalizedErrorString();
        if (!(errString.equalsIgnoreCase(localErrString))) {
            errString = errString + " - " + localErrString;
        }
        String errHtml = "<!DOCTYPE html>\n"
                + "<html>\n\n"
                + "   <head>\n"
                + "      <title>OAuth Error Resolution</title>\n"
                + "   </head>\n\n"
                + "   <body>\n"
                + "	<h3> HTTP Error - {0}</h3>\n"
                + "	<h4> {1} - {2} </h4>\n"
                + "	<p> Resolution - {3}</p>\n"
                + "   </body>\n"
                + "   \n"
                + "</html>";
        errHtml = errHtml.replace("{0}", String.valueOf(daeObj.getHttpStatus()));
        errHtml = errHtml.replace("{1}", daeObj.getErrorCode());
        errHtml = errHtml.replace("{2}", errString);
        // The resolution starts cleared when oauthState is null; otherwise it stays cleared unless
        // getErrorResolution returns a value without throwing.
        boolean clearResolution = (oauthState == null);
        if (!clearResolution) {
            clearResolution = true;
            try {
                String errResolution = daeObj.getErrorResolution();
                if (errResolution != null) {
                    errHtml = errHtml.replace("{3}", errResolution);
                    clearResolution = false;
                }
            } catch (Exception e) {
                IDPSlogger.OAUTH.log(Level.SEVERE, "could not generate resolution", e);
            }
        }
        if (clearResolution) {
            // This string must match the template line exactly, leading tab included, or the
            // literal "{3}" would remain in the page.
            errHtml = errHtml.replace("	<p> Resolution - {3}</p>\n", "");
        }
        return Response.status(daeObj.getHttpStatus()).entity(errHtml).type(MediaType.TEXT_HTML_TYPE).build();
    }

    /**
     * DmjAPIException passes through as is. An OauthException whose message mentions
     * "invalid_client" becomes invalidClient, and anything else becomes internalServerError. The
     * exception is logged here, so the inner call is told not to log a second stack trace.
     */
    private Response handleErrResp(Exception e, OauthState oauthState) {
        IDPSlogger.OAUTH.log(Level.SEVERE, "handleErrRespA", e);
        DmjAPIException dae;
        if (e instanceof DmjAPIException) {
            dae = (DmjAPIException) e;
        } else if (e instanceof OauthException) {
            String eMsg = e.getMessage();
            if (eMsg != null && eMsg.contains("invalid_client")) {
                dae = new DmjAPIException(IdpOauthCoreErr.getInstance().invalidClient, new Object[]{});
            } else {
                dae = new DmjAPIException(DmjCoreErr.getInstance().internalServerError, new Object[]{});
            }
        } else {
            dae = new DmjAPIException(DmjCoreErr.getInstance().internalServerError, new Object[]{});
        }
        return handleErrResp(dae.getDmjApiError(), oauthState, false);
    }

    /**
     * Redirects (303) to the provider's authorize URL once the requesting user and the query model
     * pass the requestor's checks; every failure becomes an HTML error page.
     */
    @GET
    @Path("/{integ_details}")
    @Validator(pathParam = "ALL", authorizerClass = OauthIntegAuthorizer.class)
    public final Response getAuthUrl(@Context ContainerRequestContext requestContext, @Context HttpServletRequest request, @Context UriInfo uriInfo,
            @PathParam("integ_details") String encryptedIntegDetails) {
        OauthUrlRequestor our;
        OauthState oauthState = null;
        try {

            OauthIntegModel ibam = (OauthIntegModel) JerseyUtil.extractQueryParams(uriInfo, OauthIntegModel.class);
            ibam.setCustomerUserDetails(requestContext);

            // The authorizer may already have stored an OauthUrlRequestor under "OAuthStateKey";
            // if not, it is rebuilt from the query's customer, user and the encrypted details.
            our = (OauthUrlRequestor) requestContext.getProperty("OAuthStateKey");
            if (our == null) {
                HashMap<String, Object> authorizedData = OauthIntegAuthorizer.getAuthorizedIntegDetails(String.valueOf(ibam.getCustomerId()), ibam.getUserId(), encryptedIntegDetails);
                our = (OauthUrlRequestor) authorizedData.get("OAuthStateKey");
            }
            // The requestor carries both the flow state, used for error resolutions, and any
            // validation error found during authorization; without a requestor there is no state,
            // so the bad-request page has no resolution.
            if (our != null) {
                oauthState = our.getOauthState();
                DmjAPIException dae = our.getValidationErr();
                if (dae != null) {
                    return handleErrResp(dae, oauthState);
                }
            } else {
                return handleErrResp(DmjCoreErr.getInstance().badRequest, null, true);
            }

            IDPSlogger.OAUTH.log(Level.INFO, "generating auth url for our:{0}", our);
            SecurityRequestWrapper srw = IdpsUtil.getInstance().getSecurityRequestWrapper(request);
            boolean valid = our.validate(ibam, srw);
            if (valid) {
                String authUrl = our.getAuthorizeUrl(srw);
                IDPSlogger.OAUTH.log(Level.INFO, "auth redirecting to {0}", authUrl);
                Response response = getSeeOtherResponse(new URI(authUrl));
                // Multi-app handling runs before the MSP step, so the cookie check sees the final
                // response; the customer checked is the requestor's, not the query model's.
                response = IdpsFactoryProvider.getIdpsProdEnvAPI().handleMultiAppAccount(response);
                response = getMspSpecificCustSeeOtherResponse(requestContext, response, our.getCustomerId());
                return response;
            }
            return handleErrResp(DmjCoreErr.getInstance().badRequest, oauthState, true);

        } catch (Exception e) {
            // oauthState is set only after a requestor is found, so exceptions raised earlier
            // produce a page without a resolution.
            return handleErrResp(e, oauthState);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public final Response doPost(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo, @Context HttpServletRequest request,
            @FormParam("code") String authCode, @FormParam("state") String state, @FormParam("error") String error, @FormParam("error_description") String errorDescription) {
        OauthState oauthState = null;
        SecurityRequestWrapper srw = null;
        try {
            // Empty states and states containing ".." are rejected before any lookup or session
            // access.
            if (IdpsUtil.isStringEmpty(state) || state.contains("..")) {
                return handleErrResp(IdpOauthCoreErr.getInstance().oauthStateValidationFailed, null, true);
            }
            BaseAPIModel ibam = (BaseAPIModel) JerseyUtil.extractQueryParams(uriInfo, BaseAPIModel.class);
            ibam.setCustomerUserDetails(requestContext);

            srw = IdpsUtil.getInstance().getSecurityRequestWrapper(request);
            // The session's stored state is read before validation and compared with the posted
            // one only outside SAS and only when present, so a session without a stored state does
            // not block the callback.
            String sessionState = (String) srw.getSession().getAttribute("state");
            IDPSlogger.OAUTH.log(Level.INFO, "sessionState:{0}, state:{1}", new Object[]{sessionState, state});

            // Customer filtering is skipped only for the state lookup and the code processing that
            // follows; the finally block turns it back off.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            State stateObj = OauthStateGenerator.getInstance().isStateValid(ibam.getUserId(), state, srw);
            if (stateObj != null) {
                oauthState = stateObj.getOauthState();
                DmjAPIException dae = stateObj.getValidationErr();
                if (dae != null) {
                    return handleErrResp(dae, oauthState);
                }
                if (!CustomerInfoUtil.isSAS() && sessionState != null && !state.equals(sessionState)) {
                    return handleErrResp(DmjCoreErr.getInstance().badRequest, oauthState, true);
                }

                // Both the code and the provider's error fields are passed on; this method does
                // not branch on error itself.
                Response response = stateObj.processAuthCode(srw, ibam, authCode, error, errorDescription);
                response = getMspSpecificCustSeeOtherResponse(requestContext, response, stateObj.getCustId());
                return response;
            }
            return handleErrResp(IdpOauthCoreErr.getInstance().oauthStateValidationFailed, null, true);
        } catch (Exception e) {
            return handleErrResp(e, oauthState);
        } finally {
            try {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            } finally {
                if (srw != null) {
                    srw.getSession().removeAttribute("state");
                } else {
                    request.getSession().removeAttribute("state");
                }
            }
        }
    }
}
