package com.me.idps.op;

import com.me.dmj.core.factory.DmSingletonIndicator;

/**
 * On-premise primary keys come from the database's own identity columns, so unlike the SaaS
 * range helpers (IdpsProdEnvAPI.getSasRange) this allocator hands out no ranges; it is kept as the
 * edition's singleton.
 */
final class OPpkSynchAllocator implements DmSingletonIndicator
{
	private OPpkSynchAllocator()
	{
	}
}
