/*
 * Reads every DirectorySyncDetails token whose STATUS_ID is not 911. When there are any, it
 * suspends syncs with one call that names no domain, then queues a clear for each token it read.
 * Separately, every DMDomainSyncDetails row in one of the four fetch statuses that
 * checkDomainFetchStatus treats as running is set to 901. Any exception is logged and swallowed,
 * so the caller carries on.
 */
package com.me.idps.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.sync.asynch.DirectorySequenceAsynchImpl;

import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Server start: no sync survives a restart, so the syncs the last run left active are suspended,
 * their temp data is queued for clearing, and their domains go back to fetch status 901.
 */
public final class DirectoryResetHandler {

	private DirectoryResetHandler() {
	}

	public static void reset() {
		try {
			// The active tokens are read before the suspend call, so the clears below cover
			// exactly the tokens that were active when reset began.
			SelectQuery tokenQuery = new SelectQueryImpl(Table.getTable("DirectorySyncDetails"));
			tokenQuery.addSelectColumn(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"));
			tokenQuery.addSelectColumn(Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID"));
			tokenQuery.setCriteria(new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), 911, QueryConstants.NOT_EQUAL));
			JSONArray activeTokens = IdpsUtil.executeSelectQuery(tokenQuery);
			if (!activeTokens.isEmpty()) {
				// Passed no domain and no token, unlike getNewSyncToken, which passes its domain
				// id.
				DirectorySequenceAsynchImpl.suspendSyncTokens(null, null);
				for (Object activeToken : activeTokens) {
					JSONObject token = (JSONObject) activeToken;
					// Query results come back as JSON values, so each id is parsed through its
					// string form; the model carries only the domain id and token id.
					DomainModel domainModel = DomainModel.newBuilder().setDomainId(Long.valueOf(String.valueOf(token.get("DM_DOMAIN_ID")))).build();
					DirectorySequenceAsynchImpl.clearSuspendedSyncTokens(DirectorySyncTokenModel.newBuilder().setDomainModel(domainModel).setSyncTokenId(Long.valueOf(String.valueOf(token.get("SYNC_TOKEN_ID")))).build());
				}
			}
			UpdateQuery domainUpdate = new UpdateQueryImpl("DMDomainSyncDetails");
			domainUpdate.setUpdateColumn("FETCH_STATUS", 901);
			// Runs even when no token was active, so a domain left in a running fetch status with
			// no token at all is still put back to 901.
			domainUpdate.setCriteria(new Criteria(Column.getColumn("DMDomainSyncDetails", "FETCH_STATUS"), new Integer[] { 951, 941, 931, 921 }, QueryConstants.IN));
			int syncingDomains = DirectoryQueryutil.executeUpdateQuery(domainUpdate, false);
			IDPSlogger.SYNC.log(Level.INFO, "reset {0} sync tokens and {1} domains", new Object[] { activeTokens.size(), syncingDomains });
		} catch (Exception ex) {
			IDPSlogger.ERR.log(Level.SEVERE, "directory reset failed", ex);
		}
	}
}
