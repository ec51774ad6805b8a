package com.me.idps.dcop;

import com.me.idps.core.factory.IdpsRegApiImpl;
import com.me.idps.dcop.sync.DCOPIdpsProdimpl;

/**
 * Registrar of the DC on-premise edition, which the host starts after the on-premise one: the DC
 * product implementation.
 */
public class IdpsDCOPImpl extends IdpsRegApiImpl {

	@Override
	public Class<? extends DCOPIdpsProdimpl> getIdpsProductImpl() {
		return DCOPIdpsProdimpl.class;
	}
}
