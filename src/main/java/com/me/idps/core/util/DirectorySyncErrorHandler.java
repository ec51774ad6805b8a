package com.me.idps.core.util;

import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.sync.asynch.DirectorySequenceAsynchImpl;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * Ends a failed sync: its token (or whole collation) is suspended and its temp data cleared, the
 * domain goes back to fetch status 901 with the error as remarks, and the domain's provider gets
 * to handle the error (for instance with a re-authorization link as remarks).
 */
public final class DirectorySyncErrorHandler {

	private DirectorySyncErrorHandler() {
	}

	public static void handleError(DirectorySyncTokenModel directorySyncTokenModel, Exception ex, Object errorKey) {
		DomainModel domainModel = directorySyncTokenModel.getDomainModel();
		Long dmDomainID = domainModel.getDomainId();
		try {
			if (directorySyncTokenModel.getCollationId() != null) {
				DirectorySequenceAsynchImpl.suspendSyncTokens(dmDomainID, directorySyncTokenModel.getCollationId());
			} else if (directorySyncTokenModel.getSyncTokenId() != null) {
				DirectorySequenceAsynchImpl.updateDirectorySyncDetails(directorySyncTokenModel.getSyncTokenId(), null, null, "STATUS_ID", 911, false, false);
			}
			if (directorySyncTokenModel.getSyncTokenId() != null) {
				DirectorySequenceAsynchImpl.clearSuspendedSyncTokens(directorySyncTokenModel);
			}
		} catch (Exception suspendEx) {
			IDPSlogger.ERR.log(Level.SEVERE, null, suspendEx);
		}
		handleError(dmDomainID, domainModel.getName(), domainModel.getCustomerId(), domainModel.getClientId(), ex, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
	}

	/**
	 * errorKey is what the provider's handleError matches on; it is stored as remarks unless the
	 * provider stores better ones.
	 */
	public static void handleError(Long domainId, Object dmDomainName, Object customerId, Integer domainType, Exception ex, String errorKey) {
		IDPSlogger.ERR.log(Level.SEVERE, String.format("directory sync of %s %s failed: %s", domainId, dmDomainName, errorKey), ex);
		try {
			HashMap<String, Object> syncDetails = new HashMap<>();
			syncDetails.put("FETCH_STATUS", 901);
			syncDetails.put("REMARKS", errorKey);
			DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(domainId, syncDetails);
			DomainModel domainModel = DMDomainDataHandler.getDmDomainById(domainId);
			boolean handled = IdpsFactoryProvider.getIdpsAccessAPI(domainModel.getClientId()).handleError(domainModel, ex, errorKey);
			IDPSlogger.ERR.log(Level.INFO, "error {0} of {1} handled by provider: {2}", new Object[] { errorKey, String.valueOf(domainId), handled });
		} catch (Exception handlerEx) {
			IDPSlogger.ERR.log(Level.SEVERE, null, handlerEx);
		}
	}
}
