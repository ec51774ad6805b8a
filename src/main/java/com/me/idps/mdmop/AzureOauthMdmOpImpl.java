package com.me.idps.mdmop;

import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.op.oauth.AzureOauthOPImpl;

import java.util.Set;

/**
 * The on-premise MDM edition's Entra provider: its syncs also bring the directory's devices, which
 * the MDM product binds to the enrolled devices after the core step.
 */
public class AzureOauthMdmOpImpl extends AzureOauthOPImpl {

	@Override
	public Set<Integer> getDefaultSyncObjectTypes() {
		Set<Integer> syncObjectTypes = super.getDefaultSyncObjectTypes();
		syncObjectTypes.add(DirectoryConstants.AZURE_DEVICE);
		return syncObjectTypes;
	}
}
