package com.me.idps.op;

import com.me.dmj.core.factory.DmSingletonIndicator;

/**
 * On-premise primary keys come from the database's identity columns, so this singleton hands out
 * no SaaS ranges.
 */
final class OPpkSynchAllocator implements DmSingletonIndicator
{
	private OPpkSynchAllocator()
	{
	}
}
