/*
 * Answers a GET for one MDM OAuth purpose with a JSON body of one link. The caller's customer and
 * user come from the request context. The purpose byte picks the OAuth state, and the domain type
 * picks the provider and, through its OAuth type, the OAuth implementation. That implementation's
 * generator then builds the link from the caller's IP address, user agent, customer, user and
 * optional domain. A request with no signed-in customer or user fails as unauthenticated before
 * any lookup.
 */
package com.me.idps.mdm.oauth.api.v1.controller;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.BaseController;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.util.JerseyUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.OauthServiceAPI;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.mdm.oauth.OAuthMdmStateImpl;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

/**
 * The MDM UI's entry to an MDM OAuth flow: the signed-in admin's one-time link for the purpose,
 * made by the domain type's provider, for one of its domains when domain_id is given. Following the link starts the flow at oauth/{integ_details}.
 */
@Path("oauth/mdm")
@Produces(MediaType.APPLICATION_JSON)
public class OauthMdmIntegController extends BaseController {

    @GET
    @Path("/{purpose}")
    public Response getOauthUrl(@Context ContainerRequestContext requestContext, @Context HttpServletRequest request, @Context UriInfo uriInfo,
            @PathParam("purpose") byte purpose, @QueryParam("domain_type") Integer domainType,
            @QueryParam("domain_id") Long domainId, @QueryParam("additional_params") String additionalParams) throws Exception {
        // Query parameters are read into the base model only so that the caller's identity can be
        // set on it next.
        BaseAPIModel bam = (BaseAPIModel) JerseyUtil.extractQueryParams(uriInfo, BaseAPIModel.class);
        bam.setCustomerUserDetails(requestContext);
        // Both ids are needed, since the link is made for this customer and this user.
        if (bam.getCustomerId() == null || bam.getUserId() == null) {
            throw new DmjAPIException(DmjCoreErr.getInstance().unauthenticated);
        }
        // The byte path segment is looked up as an MDM purpose; a purpose that yields null fails
        // as a bad request below.
        OAuthMdmStateImpl oauthState = OAuthMdmStateImpl.get(purpose);
        // With no domain_type there is no provider and so no OAuth implementation, so the
        // parameter is in effect required.
        IdpsAccessAPI idpsAccessAPI = domainType == null ? null : IdpsFactoryProvider.getIdpsAccessAPI(domainType);
        // The implementation is chosen by the provider's OAuth type, not by the domain type
        // itself; a null result is rejected below.
        OauthServiceAPI oauthImpl = idpsAccessAPI == null ? null : IdpsFactoryProvider.getOauthImpl(idpsAccessAPI.getOAuthType());
        if (oauthState == null || oauthImpl == null) {
            throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
        }
        // The flows act on one of the customer's domains; the link's authorizer refuses a domain that is not.
        DomainModel domainModel = domainId == null ? null : DMDomainDataHandler.getDmDomainById(domainId);
        // The wrapper supplies the caller's address and user agent, which go into the link.
        SecurityRequestWrapper srw = IdpsUtil.getInstance().getSecurityRequestWrapper(request);
        // When domain_id is absent, or finds no domain, the id is passed as given with a null name
        // and tenant.
        String oauthUrl = oauthImpl.getInternalOauthUrlGenerator(srw.getRemoteUserIPAddr(), srw.getUserAgent().toString(), bam.getCustomerId(), domainId,
                domainModel == null ? null : domainModel.getName(), domainModel == null ? null : domainModel.getTenantId(), bam.getUserId(), oauthState, false, additionalParams);
        // Only the purpose and domain type are logged, not the link.
        IDPSlogger.OAUTH.log(Level.INFO, "mdm oauth url for {0} of domain type {1}", new Object[]{oauthState.name(), domainType});
        // The body is {"oauth_url": link}.
        return Response.ok(new JSONObject().put("oauth_url", oauthUrl).toString()).build();
    }
}
