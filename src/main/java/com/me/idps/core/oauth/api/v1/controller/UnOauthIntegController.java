/*
 * Exposes the same OAuth endpoints under oauth/un with @PermitAll, delegating each call to a new
 * OauthIntegController. The POST checks the state prefix before any other processing: "1:_:"
 * answers with a 307 to the prod-env OAuth redirect URI, which keeps the POST method and form
 * body. "0:_:" is handled locally, and anything else, including an empty state, is rejected.
 */
package com.me.idps.core.oauth.api.v1.controller;

import com.me.dmj.core.annotations.Validator;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.OauthIntegAuthorizer;
import com.me.idps.core.util.IdpsUtil;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("oauth/un")
public final class UnOauthIntegController {
    
    @GET
    @PermitAll
    @Path("/{integ_details}")
    @Validator(pathParam = "ALL", authorizerClass = OauthIntegAuthorizer.class)
    public Response getAuthUrl(@Context ContainerRequestContext requestContext, @Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("integ_details") String encryptedIntegDetails) {
        // The @Validator authorizer declared on this method is what may place the requestor in the
        // request context that the delegated call reads.
        return new OauthIntegController().getAuthUrl(requestContext, request, uriInfo, encryptedIntegDetails);
    }
    
    @POST
    @PermitAll
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response doPost(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo, @Context HttpServletRequest request,
                                @FormParam("code") String authCode, @FormParam("state") String state, @FormParam("error") String error, @FormParam("error_description") String errorDescription ) throws URISyntaxException {
        // the state prefix decides whether to forward to the prod-env redirect uri or to handle the code here
        if(!IdpsUtil.isStringEmpty(state)) {
            if(state.startsWith("1:_:")) {
                return Response.temporaryRedirect(new URI(IdpsFactoryProvider.getIdpsProdEnvAPI().getOauthRedirectUri())).build();
            } 
            else if(state.startsWith("0:_:")) {
                return new OauthIntegController().doPost(requestContext, uriInfo, request, authCode, state, error, errorDescription);
            }
        }
        // Thrown instead of rendered, so unlike errors inside OauthIntegController this one does
        // not become the HTML error page.
        throw new DmjAPIException(DmjCoreErr.getInstance().badRequest, new Object[]{});
    }
}
