/*
 * Adds the OauthOpApi type to the inherited handler without adding new members.
 */
package com.me.idps.op.oauth;

import com.me.idps.core.service.okta.OktaHandler;

public class OktaOauthOPimpl extends OktaHandler implements OauthOpApi {

}
