package com.me.idps.mdmop;

import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.sync.asynch.DirectorySyncThreadLocal;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductAPI;
import com.me.idps.mdm.oauth.OAuthMdmStateImpl;
import com.me.idps.mdm.sync.azure.IdpDeviceHandler;

import java.util.Arrays;
import java.util.List;

/**
 * The MDM edition's part in directory events: its OAuth purposes, of which the Google Workspace
 * ones also re-integrate a domain, and the binding of a sync's Entra devices to enrolled devices.
 */
public class IdpsMdmOpProdImpl extends DirectoryProductAPI {

	@Override
	public OauthState getOauthState(DirProdImplRequest dirProdImplRequest) throws Exception {
		return OAuthMdmStateImpl.get((byte) dirProdImplRequest.args[0]);
	}

	@Override
	public List<OauthState> getOauthReIntegPurposes(DirProdImplRequest dirProdImplRequest) {
		return DmjUtil.concatLists(Arrays.asList(OAuthMdmStateImpl.MDM_GSUITE_INTEG, OAuthMdmStateImpl.MDM_GSUITE_CHROME_MGMT),
				super.getOauthReIntegPurposes(dirProdImplRequest));
	}

	/**
	 * After the core step, on the sync's queue thread: the collation's devices whose certificate
	 * went are unbound, then those whose certificate name matches are bound.
	 */
	@Override
	public void postSyncOPS(DirProdImplRequest dirProdImplRequest) throws Exception {
		IdpDeviceHandler.handle(DirectorySyncThreadLocal.getDirectorySyncTokenModel(), "MDMDirectoryDataPersistor", true);
		IdpDeviceHandler.handle(DirectorySyncThreadLocal.getDirectorySyncTokenModel(), "MDMDirectoryDataPersistor", false);
	}
}
