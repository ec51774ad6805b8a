package com.me.idps.mdmop;

import com.me.idps.mdm.IdpsMdmImpl;
import com.me.idps.mdmop.oauth.GSuiteOauthMdmOpImpl;

/**
 * Registrar of the on-premise MDM edition, which the host starts after the on-premise one: the
 * MDM listener, controller and errors, the MDM product implementation, the Entra provider that
 * also syncs devices, and the Google Workspace provider.
 */
public class IdpsMdmOpImpl extends IdpsMdmImpl {

	@Override
	public Class<? extends IdpsMdmOpProdImpl> getIdpsProductImpl() {
		return IdpsMdmOpProdImpl.class;
	}

	@Override
	public Class<? extends AzureOauthMdmOpImpl> getAzureOauthImpl() {
		return AzureOauthMdmOpImpl.class;
	}

	@Override
	public Class<? extends GSuiteOauthMdmOpImpl> getGsuiteAccessImpl() {
		return GSuiteOauthMdmOpImpl.class;
	}
}
