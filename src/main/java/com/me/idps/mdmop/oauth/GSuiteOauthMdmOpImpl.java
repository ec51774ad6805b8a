package com.me.idps.mdmop.oauth;

import com.me.idps.mdm.sync.gsuite.GSuiteAccessProvider;
import com.me.idps.op.oauth.OauthOpApi;

import org.json.JSONObject;

/**
 * Binds GSuiteAccessProvider behaviour to OauthOpApi for the on-premise MDM edition.
 */
public class GSuiteOauthMdmOpImpl extends GSuiteAccessProvider implements OauthOpApi {

	/**
	 * The Google account's address, which the login scopes' "email" puts in the id_token.
	 */
	@Override
	public String getLoginHint(JSONObject payloadJson, String idToken) {
		return payloadJson.optString("email", "");
	}
}
