package com.me.idps.mdmop;

import com.me.idps.mdm.IdpsMdmImpl;

/**
 * Registrar of the on-premise MDM edition, which the host starts after the on-premise one: the
 * MDM listener, controller and errors, the MDM product implementation and the Entra provider that
 * also syncs devices.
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
}
