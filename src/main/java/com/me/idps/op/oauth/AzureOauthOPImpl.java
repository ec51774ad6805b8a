package com.me.idps.op.oauth;

import com.me.idps.core.service.azure.AzureADAccessProvider;

/**
 * Binds AzureADAccessProvider behaviour to OauthOpApi and declares nothing of its own.
 */
public class AzureOauthOPImpl extends AzureADAccessProvider implements OauthOpApi {

}
