/*
 * Accepts a POST at oauth/custom carrying a custom server name, checks that it is a valid FQDN,
 * and stores it with the current time as the custom redirection target through the production
 * environment API. A stored name returns 201. An invalid name raises invalidCustomRedirectUrl, and
 * any failure while building or storing is logged and reported as an internal server error.
 */
package com.me.idps.core.oauth.api.v1.controller;

import com.me.dmj.core.BaseController;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.model.CustomRedirectInputModel;
import com.me.idps.core.oauth.model.CustomRedirectModel;
import com.me.idps.core.util.IdpsUtil;

import java.util.logging.Level;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("oauth/custom")
public class OauthCustomRedirectController extends BaseController {

  @POST()
  public final Response doPost(@Context ContainerRequestContext crc, CustomRedirectInputModel customInputmodel) throws Exception {
    String serverName = customInputmodel.getCustomServerName();
    if (IdpsUtil.isValidFQDN(serverName)) {
      try {
        CustomRedirectModel crm = CustomRedirectModel.newBuilder().setServerName(serverName).setAddedAt(System.currentTimeMillis()).build();
        IdpsFactoryProvider.getIdpsProdEnvAPI().setCustomRedirectionURL(crm);
        return Response.status(201).build();
      }
      catch (Exception ex) {
        // The cause is only logged, not attached to the thrown API error, so clients see the
        // generic internal server error alone.
        IDPSlogger.ERR.log(Level.SEVERE, "could not store the custom server name", ex);
        throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
      }
    }
    else {
      throw new DmjAPIException(IdpOauthCoreErr.getInstance().invalidCustomRedirectUrl);
    }
  }
}
