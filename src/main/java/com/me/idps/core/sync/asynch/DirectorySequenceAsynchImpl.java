/*
 * Manages directory sync tokens kept in the DirectorySyncDetails table: it creates a token and
 * binds it to the current thread, suspends tokens and revokes their collation ids, validates
 * tokens, and updates their counts and timestamps. Every column update goes through
 * updateDirectorySyncDetails, which hands a row-level update to DbSynchronousApi on the shared
 * idpSyncCoOrdinate pool, with the token id as partition feed. getNewValue then decides whether a
 * value replaces, adds to or keeps the stored one. A thread-local token model, set by
 * getNewSyncToken or setInternalSyncTokenAgainstExternalRef, is shared state, and a cached map
 * ties external references to token and domain ids. evaluateForProcessingTempData reads the stored
 * counts to decide when a sync is collated, and printDirectorySyncDetails logs all tokens as a
 * table.
 */
package com.me.idps.core.sync.asynch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.asynch.DbSynchronousApi;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.IdpQueueTaskModel;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.sync.synch.DirectoryMetricsDataHandler;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.DirectorySequenceUtil;
import com.me.idps.core.util.DirectorySyncErrorHandler;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Singleton obtained through getInstance; the private constructor keeps callers from making their
 * own instances. The instance owns the idpSyncCoOrdinate pool and is passed to
 * performDirectorySequenceTask for token validation.
 */
public final class DirectorySequenceAsynchImpl extends DirectorySequenceUtil implements DmSingletonIndicator {
	private DirectorySequenceAsynchImpl() {
	}

	/**
	 * Pool that DbSynchronousApi runs DirectorySyncDetails row updates on; each
	 * updateDirectorySyncDetails call reaches it through getInstance, so all of them share this
	 * one pool.
	 */
	private final ThreadPoolExecutorModel idpSyncCoOrdinate = ThreadPoolExecutorModel.newBuilder().setTpeName("syncCoOrdinate").setTpeModuleName("idp").build();

	public static DirectorySequenceAsynchImpl getInstance() {
		return DmFactoryProvider.getSingletonInstance(DirectorySequenceAsynchImpl.class);
	}

	/**
	 * Checks whether the given domain is ready for a sync
	 */
	public static boolean checkDomainSyncReady(Long dmDomainID, String dmDomainName, boolean alsoNotQueued) throws Exception {
		// Delegates to the inherited checkDomainFetchStatus, passing alsoNotQueued through
		// unchanged.
		return checkDomainFetchStatus(dmDomainID, dmDomainName, alsoNotQueued);
	}

	/**
	 * Writes LAST_SYNC_INITIATED as the current time unless the domain's FETCH_STATUS is 951 or
	 * 941, so a token requested while in either status leaves the stored time as it was. Any
	 * failure, including a null status that cannot be unboxed to int, is logged and swallowed, so
	 * token creation goes on regardless.
	 */
	private static void updateSyncInitatedAt(Long dmDomainID) {
		try {
			int curFetchStatus = (Integer) DMDomainSyncDetailsDataHandler.getDMdomainSyncDetail(dmDomainID, "FETCH_STATUS");

			if (curFetchStatus != 951 && curFetchStatus != 941) {

				DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID, "LAST_SYNC_INITIATED", System.currentTimeMillis());
			}
		} catch (Exception ex) {
			IDPSlogger.ERR.log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Creates a token and makes it the thread's current token model. Steps run in order: metric,
	 * initiation time, token row, hint cache, then the thread-local, so the returned model already
	 * carries the new token id.
	 */
	public static DirectorySyncTokenModel getNewSyncToken(DomainModel domainModel, Integer syncType, String postSyncOPdetails, String sourceHint) throws Exception {
		IDPSlogger.ASYNCH.log(Level.INFO, "new sync token being generated from {0}", new Object[] { sourceHint });
		// Each new token adds one to the customer's WEBHOOK_SYNC metric through a queued increment
		// task, whatever the sync type.
		DirectoryMetricsDataHandler.enQueueIncrementTask(domainModel.getCustomerId(), "WEBHOOK_SYNC", 1);
		updateSyncInitatedAt(domainModel.getDomainId());
		// The inherited five-argument overload creates the token row and returns its id.
		Long syncTokenID = getNewSyncToken(domainModel.getDomainId(), domainModel.getName(), syncType, postSyncOPdetails, true);
		if (!SyMUtil.isStringEmpty(sourceHint)) {
			// The hint is cached under a key built from domain id and token id, so each token has
			// its own entry; an empty hint is not cached.
			ApiFactoryProvider.getCacheAccessAPI().putCache(DirectoryUtil.generateSourceHintKey(domainModel.getDomainId(), syncTokenID), sourceHint, 2);
		}
		DirectorySyncTokenModel directorySyncTokenModel = DirectorySyncThreadLocal.getDirectorySyncTokenModel();
		DirectorySyncTokenModel.Builder builder;
		// Building on the thread's existing model keeps whatever fields it already has; only token
		// id and domain are replaced before reloadFromDb is applied and the result stored back.
		if (directorySyncTokenModel == null) {
			builder = DirectorySyncTokenModel.newBuilder();
		} else {
			builder = directorySyncTokenModel.toBuilder();
		}
		builder.setSyncTokenId(syncTokenID).setDomainModel(domainModel);
		directorySyncTokenModel = builder.build();
		directorySyncTokenModel = directorySyncTokenModel.reloadFromDb();
		DirectorySyncThreadLocal.setDirectorySyncTokenModel(directorySyncTokenModel);
		return directorySyncTokenModel;
	}

	/**
	 * Generates a new sync token for the domain with the given id
	 */
	public static DirectorySyncTokenModel getNewSyncToken(Long customerID, Long dmDomainID, String domainName, Integer syncType, String postSyncOPdetails, String sourceHint) throws Exception {

		// Only dmDomainID is used for the lookup; customerID and domainName are ignored, and the
		// stored domain supplies those values.
		DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainID);
		return getNewSyncToken(domainModel, syncType, postSyncOPdetails, sourceHint);
	}

	public static void suspendSyncTokens(Long curDomainID, Long curCollationID) throws Exception {
		suspendSyncTokens(null, curDomainID, curCollationID);
	}

	/**
	 * Sets every matching token row to status 911, then revokes the global collation status of the
	 * collation ids those rows carry. The connection, when given, is used only for the select and
	 * is not closed here.
	 */
	public static void suspendSyncTokens(Connection connection, Long curDomainID, Long curCollationID) throws Exception {
		IDPSlogger.DBO.log(Level.INFO, "suspend token details curDomainID:{0}, curCollationID:{1}", new Object[] { String.valueOf(curDomainID), String.valueOf(curCollationID) });
		Criteria dirSyncDetailsCri = null;
		// Rows already at 911 are excluded, so repeating the call on the same domain changes no
		// status.
		Criteria cri = new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), 911, QueryConstants.NOT_EQUAL);
		if (curDomainID != null) {
			Criteria domainCri = new Criteria(Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID"), curDomainID, QueryConstants.EQUAL);
			cri = cri.and(domainCri);
		}
		if (curCollationID != null) {
			dirSyncDetailsCri = new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), curCollationID, QueryConstants.EQUAL);
			cri = cri.and(dirSyncDetailsCri);
		}
		// More than one row may be updated unless both a domain and a collation id are given, in
		// which case DbSynchronousApi is told multi-row updates are not allowed.
		updateDirectorySyncDetails(null, cri, null, "STATUS_ID", 911, false, curDomainID == null || curCollationID == null);

		Column collIDcol = Column.getColumn("DirectorySyncDetails", "COLLATION_ID");
		Column dmDomainIDcol = Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID");
		// Lists each distinct pair of domain and non-null collation id. Only the collation filter
		// carries over, not the domain one, so with curCollationID null every row holding a
		// collation id is listed, for any domain.
		Criteria collRevokeCri = new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), null, QueryConstants.NOT_EQUAL);
		collRevokeCri = DmjUtil.andCriteria(dirSyncDetailsCri, collRevokeCri);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirectorySyncDetails"));
		selectQuery.setCriteria(collRevokeCri);
		selectQuery.addSelectColumns(Arrays.asList(new Column[] { dmDomainIDcol, collIDcol }));
		selectQuery.setGroupByClause(new GroupByClause(selectQuery.getSelectColumns()));
		JSONArray toBeRevokedCollDetails;
		if (connection != null) {
			toBeRevokedCollDetails = IdpsUtil.executeSelectQuery(connection, selectQuery);
		} else {
			toBeRevokedCollDetails = IdpsUtil.executeSelectQuery(selectQuery);
		}
		if (toBeRevokedCollDetails == null || toBeRevokedCollDetails.isEmpty()) {
			return;
		}
		for (int i = 0; i < toBeRevokedCollDetails.size(); i++) {
			JSONObject collIDdetails = (JSONObject) toBeRevokedCollDetails.get(i);
			if (!collIDdetails.containsKey("COLLATION_ID") || !collIDdetails.containsKey("DM_DOMAIN_ID")) {
				continue;
			}
			String collIDstr = String.valueOf(collIDdetails.get("COLLATION_ID"));
			Long dmDomainID = Long.valueOf(String.valueOf(collIDdetails.get("DM_DOMAIN_ID")));

			// Each listed collation id is passed to updateGlobalCollStatus with false; its
			// canExecQuery value is logged before the change.
			if (!SyMUtil.isStringEmpty(collIDstr)) {
				IDPSlogger.DBO.log(Level.INFO, "{0} {1} collID cur value is {2}", new Object[] { String.valueOf(dmDomainID), collIDstr, DirectoryUtil.canExecQuery(dmDomainID, Long.valueOf(collIDstr)) });
				DirectoryUtil.updateGlobalCollStatus(dmDomainID, collIDstr, false);
				IDPSlogger.DBO.log(Level.INFO, "revoked {0} collID for domain ID {1} ", new Object[] { collIDstr, String.valueOf(dmDomainID) });
			}
		}
	}

	/**
	 * Queues a task that clears the given sync token
	 */
	public static void clearSuspendedSyncTokens(DirectorySyncTokenModel directorySyncTokenModel) throws Exception {
		// Only enqueues an AD_DB_CLEAR_TOKEN task carrying the model; the clearing happens when
		// the queue runs it.
		IdpQueueTaskModel iqtm = IdpQueueTaskModel.newBuilder(DmjQueueTaskModel.newBuilder().setTaskType(IdpQTaskType.AD_DB_CLEAR_TOKEN)).setDirectorySyncTokenModel(directorySyncTokenModel).build();
		DirectoryUtil.addTaskToQueue(iqtm);
	}

	/**
	 * Delegates to performDirectorySequenceTask with a property bag whose TASK_TYPE is
	 * validateToken. STATUS_ID is added only when an expected status is given. Properties is
	 * Hashtable-based and rejects null values, so dmDomainID and syncTokenID must be non-null.
	 */
	public static Boolean isSyncTokenValid(Long dmDomainID, Long syncTokenID, Integer expectedTokenStatus) throws Exception {
		Properties taskDetails = new Properties();
		taskDetails.put("DM_DOMAIN_ID", dmDomainID);
		taskDetails.put("SYNC_TOKEN_ID", syncTokenID);
		if (expectedTokenStatus != null) {
			taskDetails.put("STATUS_ID", expectedTokenStatus);
		}
		taskDetails.put("TASK_TYPE", "validateToken");
		return (Boolean) performDirectorySequenceTask(getInstance(), taskDetails);
	}

	public static Boolean isSyncTokenValid(Long dmDomainID, Long syncTokenID) throws Exception {
		return isSyncTokenValid(dmDomainID, syncTokenID, null);
	}

	/**
	 * A model with no token id counts as valid without any lookup; a missing domain model leaves
	 * the domain id null for the lookup.
	 */
	public static boolean isSyncTokenValid(DirectorySyncTokenModel dstm, Integer expectedSyncTokenStatus) throws Exception {
		boolean syncTokenValid = true;
		Long domainId = null;
		Long syncTokenId = dstm.getSyncTokenId();
		DomainModel domainModel = dstm.getDomainModel();
		if (domainModel != null) {
			domainId = domainModel.getDomainId();
		}
		if (syncTokenId != null) {
			syncTokenValid = isSyncTokenValid(domainId, syncTokenId, expectedSyncTokenStatus);
		}
		return syncTokenValid;
	}

	/**
	 * Valid by default; a lookup, with no expected status, runs only when qNode has SYNC_TOKEN_ID
	 * and a domain id is given. The id is parsed from its string form, so numeric and string
	 * values both work, while a non-numeric string throws NumberFormatException.
	 */
	public static boolean isSyncTokenValid(Long dmDomainID, JSONObject qNode) throws Exception {
		Long syncTokenID = null;
		boolean syncTokenValid = true;
		if (qNode.containsKey("SYNC_TOKEN_ID")) {
			syncTokenID = Long.valueOf(String.valueOf(qNode.get("SYNC_TOKEN_ID")));
		}
		if (syncTokenID != null && dmDomainID != null) {
			syncTokenValid = isSyncTokenValid(dmDomainID, syncTokenID);
		}
		return syncTokenValid;
	}

	/**
	 * Single-column form: wraps one change in a DirSyncTokenUpdationReq and passes a null
	 * connection object.
	 */
	public static DirectorySyncTokenModel updateDirectorySyncDetails(Long syncTokenId, Criteria criteria, List<Join> joins, String column, Object value, boolean mergeIncrement, boolean isMoreThanOneRowUpdateAllowed) throws Exception {
		DirSyncTokenUpdationReq dirSyncTokenUpdationReq = new DirSyncTokenUpdationReq(column, value, mergeIncrement);
		return updateDirectorySyncDetails(null, syncTokenId, criteria, joins, Collections.singletonList(dirSyncTokenUpdationReq), isMoreThanOneRowUpdateAllowed);
	}

	/**
	 * Runs the change as a DbSynchronousApi row-level update, which uses getSelectQuery to locate
	 * rows and handleRowLevelUpdate to apply the requests. The result is the merged token model
	 * only when VALUE is among the requests, otherwise null.
	 */
	public static DirectorySyncTokenModel updateDirectorySyncDetails(Object connectionObj, Long syncTokenId, Criteria criteria, List<Join> joins, List<DirSyncTokenUpdationReq> dirSyncTokenUpdationReqs, boolean isMoreThanOneRowUpdateAllowed) throws Exception {
		return new DbSynchronousApi<DirectorySyncTokenModel>() {

			@Override
			protected Object getConnectionObj() {
				return connectionObj;
			}

			@Override
			protected Logger getLogger() {
				return IDPSlogger.ASYNCH;
			}

			@Override
			protected String getTableName() {
				return "DirectorySyncDetails";
			}

			@Override
			protected boolean isMoreThanOneRowUpdateAllowed() {
				return isMoreThanOneRowUpdateAllowed;
			}

			@Override
			protected SelectQuery getSelectQuery() {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirectorySyncDetails"));
				Criteria finalCri = criteria;
				// The token id narrows the caller's criteria. Either may be null, but not both,
				// since an update with no criteria at all is refused below.
				if (syncTokenId != null) {
					finalCri = DmjUtil.andCriteria(finalCri, new Criteria(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), syncTokenId, QueryConstants.EQUAL));
				}
				if (finalCri == null) {
					throw new UnsupportedOperationException("criteria less updation of directorysyncdetails is not possible");
				}
				selectQuery.setCriteria(finalCri);
				if (joins != null && !joins.isEmpty()) {
					for (Join join : joins) {
						selectQuery.addJoin(join);
					}
				}
				// Every column getNewValue may read from the current row is selected, because
				// handleRowLevelUpdate computes each new value from this row.
				selectQuery.addSelectColumns(Arrays.asList(new Column[] { Column.getColumn("DirectorySyncDetails", "VALUE"), Column.getColumn("DirectorySyncDetails", "STATUS_ID"), Column.getColumn("DirectorySyncDetails", "LAST_COUNT"), Column.getColumn("DirectorySyncDetails", "FIRST_COUNT"), Column.getColumn("DirectorySyncDetails", "POSTED_COUNT"), Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), Column.getColumn("DirectorySyncDetails", "RECEIVED_COUNT"), Column.getColumn("DirectorySyncDetails", "POST_SYNC_DETAILS"), Column.getColumn("DirectorySyncDetails", "PRE_PROCESSED_COUNT"),
						Column.getColumn("DirectorySyncDetails", "CURRENT_BATCH_POSTED_AT"), Column.getColumn("DirectorySyncDetails", "LATEST_BATCH_PROCESSED_AT"), Column.getColumn("DirectorySyncDetails", "PREVIOUS_BATCH_COMPLETED_AT") }));

				return selectQuery;
			}

			@Override
			protected Long getPartitionFeedForSynch() {
				// The token id is the partition feed, passed on as is even when null.
				return syncTokenId;
			}

			@Override
			protected ThreadPoolExecutorModel getTpe() {
				return DirectorySequenceAsynchImpl.getInstance().idpSyncCoOrdinate;
			}

			@Override
			protected DirectorySyncTokenModel handleRowLevelUpdate(DataObject dObj, Row row, Object connectionObj, Criteria criteria) throws Exception {
				// The update applies the caller's joins, skipping null ones, and the criteria the
				// base class passes in for this row.
				UpdateQuery updateQuery = new UpdateQueryImpl("DirectorySyncDetails");
				if (joins != null && !joins.isEmpty()) {
					for (Join join : joins) {
						if (join != null) {
							updateQuery.addJoin(join);
						}
					}
				}
				updateQuery.setCriteria(criteria);
				boolean updateQueryApplicable = false;
				DirectorySyncTokenModel directorySyncTokenModel = null;
				for (DirSyncTokenUpdationReq dirSyncTokenUpdationReq : dirSyncTokenUpdationReqs) {
					if (dirSyncTokenUpdationReq != null) {
						String column = dirSyncTokenUpdationReq.getColumn();
						Object value = dirSyncTokenUpdationReq.getNewValue();
						boolean mergeIncrement = dirSyncTokenUpdationReq.isMergeOrIncrement();
						Object existingValue = row.get(column);

						String columnType = row.getColumnType(column);
						// New values derive from the value just read from this row, so an
						// increment adds to that value rather than to a copy held by the caller.
						Object newValue = DirectorySequenceAsynchImpl.getNewValue(column, columnType, existingValue, value, row, mergeIncrement);
						// VALUE holds the serialized token model. getNewValue returns a merged
						// DirectorySyncTokenModel, which is kept as the return value and written
						// as the Base64 text of its byteObj bytes, the same form getNewValue
						// decodes.
						if (column.equals("VALUE")) {
							directorySyncTokenModel = (DirectorySyncTokenModel) newValue;
							byte[] bar = directorySyncTokenModel.byteObj().getBytes();
							newValue = Base64.getEncoder().encodeToString(bar);
						}
						IDPSlogger.ASYNCH.log(Level.INFO, "updating column:{0} to newValue:{1} from:{2}", new Object[] { column, String.valueOf(newValue), String.valueOf(existingValue) });
						updateQueryApplicable = true;
						updateQuery.setUpdateColumn(column, newValue);
					}
				}
				int numOfRowsUpdated = 0;
				// If every request was null, no update runs and zero rows are logged.
				if (updateQueryApplicable) {
					numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery((Connection) connectionObj, updateQuery, false);
				}
				IDPSlogger.ASYNCH.log(Level.INFO, "updated {0} rows in {1}", new Object[] { numOfRowsUpdated, "DirectorySyncDetails" });
				return directorySyncTokenModel;
			}

		}.doRowLevelSynchronousUpdate();
	}

	/**
	 * Chooses what to store from the column's SQL type and the merge flag. INTEGER replaces, or
	 * adds for the four count columns. BIGINT keeps the larger value. VALUE merges token models;
	 * any other column takes the new value.
	 */
	private static Object getNewValue(String column, String columnType, Object existingValue, Object value, Row row, boolean mergeIncrement) throws Exception {
		if (columnType.equalsIgnoreCase("INTEGER")) {
			// Replacement happens when nothing is stored yet or merging is off, e.g. POSTED_COUNT
			// stored 40, new 10, merge off gives 10.
			if (existingValue == null || !mergeIncrement) {
				return value;
			}
			// Only these four counts can be added up: stored 40 plus new 10 with merge on gives
			// 50, and a null new value counts as 0, keeping 40. Merging any other INTEGER column,
			// RECEIVED_COUNT included, throws.
			if (column.equalsIgnoreCase("LAST_COUNT") || column.equalsIgnoreCase("FIRST_COUNT") || column.equalsIgnoreCase("POSTED_COUNT") || column.equalsIgnoreCase("PRE_PROCESSED_COUNT")) {
				int newValInt = 0;
				if (value != null) {
					newValInt = (int) value;
				}
				int existingValInt = (int) existingValue;
				return newValInt + existingValInt;
			} else {
				throw new UnsupportedOperationException(String.format("merge or increment not supported for %s", column));
			}
		} else if (columnType.equalsIgnoreCase("BIGINT")) {
			// BIGINT columns never merge; otherwise the larger value wins. Stored 1000 and new 900
			// keep 1000, new 1200 gives 1200, and a null new value is compared as 0, so the stored
			// value stays.
			if (mergeIncrement) {
				throw new UnsupportedOperationException("no merge or increment support for long data types");
			}
			if (existingValue == null) {
				return value;
			}
			long newValLong = 0;
			if (value != null) {
				newValLong = Long.parseLong(String.valueOf(value));
			}
			long existingValLong = Long.parseLong(String.valueOf(existingValue));
			if (existingValLong < newValLong) {
				return newValLong;
			} else {
				return existingValue;
			}
		} else {
			// The stored model is Base64 text decoded via ByteAble.deByteObj, then
			// mergeOrIncrementCounts folds the incoming model into it. With nothing stored, the
			// incoming model goes through mergeOrIncrementCounts with itself as argument.
			if (column.equalsIgnoreCase("VALUE")) {
				if (existingValue == null) {
					DirectorySyncTokenModel val = (DirectorySyncTokenModel) value;
					return val.mergeOrIncrementCounts(val);
				}
				String existingBytesStr = (String) existingValue;
				byte[] existingBar = Base64.getDecoder().decode(existingBytesStr);
				DirectorySyncTokenModel existingDirSyncTokenModel = ByteAble.deByteObj(existingBar, DirectorySyncTokenModel.class);
				DirectorySyncTokenModel newDirSyncTokenModel = (DirectorySyncTokenModel) value;
				existingDirSyncTokenModel = existingDirSyncTokenModel.mergeOrIncrementCounts(newDirSyncTokenModel);
				return existingDirSyncTokenModel;
			}
			if (existingValue != null && mergeIncrement) {
				return value;
			}
		}
		return value;
	}

	/**
	 * Requires a thread-local token model, such as one set by getNewSyncToken. Stores a list with
	 * token id at index 0 and domain id at index 1 under externalRef in the cached
	 * serviceIDSyncTokenMapping map, replacing any earlier entry. The whole map is read, changed
	 * and written back.
	 */
	public static void mapInternalSyncTokenAgainstExternalRef(Long externalRef) {
		DirectorySyncTokenModel directorySyncTokenModel = DirectorySyncThreadLocal.getDirectorySyncTokenModel();
		Long syncTokenID = directorySyncTokenModel.getSyncTokenId();
		Long dmDomainId = directorySyncTokenModel.getDomainModel().getDomainId();
		ArrayList<Long> tokenAndDomainIds = new ArrayList<>(Arrays.asList(syncTokenID, dmDomainId));
		HashMap<Long, ArrayList<Long>> serviceIDSyncTokenMapping = (HashMap<Long, ArrayList<Long>>) ApiFactoryProvider.getCacheAccessAPI().getCache("serviceIDSyncTokenMapping", 2);
		if (serviceIDSyncTokenMapping == null) {
			serviceIDSyncTokenMapping = new HashMap<>();
		}
		serviceIDSyncTokenMapping.put(externalRef, tokenAndDomainIds);
		ApiFactoryProvider.getCacheAccessAPI().putCache("serviceIDSyncTokenMapping", serviceIDSyncTokenMapping, 2);
	}

	/**
	 * Counterpart of mapInternalSyncTokenAgainstExternalRef: rebuilds a thread-local model holding
	 * only domain and token id from the stored list. The reference must have been mapped before,
	 * since the map and entry are used without null checks.
	 */
	public static void setInternalSyncTokenAgainstExternalRef(Long externalRef) {
		HashMap<Long, ArrayList<Long>> serviceIDSyncTokenMapping = (HashMap<Long, ArrayList<Long>>) ApiFactoryProvider.getCacheAccessAPI().getCache("serviceIDSyncTokenMapping", 2);
		ArrayList<Long> tokenAndDomainIds = serviceIDSyncTokenMapping.get(externalRef);
		Long syncTokenID = tokenAndDomainIds.get(0);
		Long domainId = tokenAndDomainIds.get(1);
		DomainModel domainModel = DMDomainDataHandler.getDmDomainById(domainId);
		DirectorySyncThreadLocal.setDirectorySyncTokenModel(DirectorySyncTokenModel.newBuilder().setDomainModel(domainModel).setSyncTokenId(syncTokenID).build());
	}

	/**
	 * Removes the reference and writes the whole map back; the map must already be in the cache.
	 */
	public static void clearInternalSyncTokenAgainstExternalRef(Long externalRef) {
		HashMap<Long, ArrayList<Long>> serviceIDSyncTokenMapping = (HashMap<Long, ArrayList<Long>>) ApiFactoryProvider.getCacheAccessAPI().getCache("serviceIDSyncTokenMapping", 2);
		serviceIDSyncTokenMapping.remove(externalRef);
		ApiFactoryProvider.getCacheAccessAPI().putCache("serviceIDSyncTokenMapping", serviceIDSyncTokenMapping, 2);
	}

	/**
	 * Drops each mapped reference whose token fails isSyncTokenValid from both
	 * serviceIDSyncTokenMapping and serviceIDGroupDataMapping; every entry costs one
	 * performDirectorySequenceTask call.
	 */
	public static void clearInternalSyncTokenAgainstExternalRefInvalid() throws Exception {
		HashMap<Long, ArrayList<Long>> serviceIDSyncTokenMapping = (HashMap<Long, ArrayList<Long>>) ApiFactoryProvider.getCacheAccessAPI().getCache("serviceIDSyncTokenMapping", 2);
		Map<Long, Map<String, Integer>> serviceIDGroupDataMapping = (HashMap<Long, Map<String, Integer>>) ApiFactoryProvider.getCacheAccessAPI().getCache("serviceIDGroupDataMapping", 2);

		if (serviceIDGroupDataMapping == null) {
			serviceIDGroupDataMapping = new HashMap<>();
		}
		if (serviceIDSyncTokenMapping == null) {
			serviceIDSyncTokenMapping = new HashMap<>();
		}
		// Invalid references are gathered first and removed after the loop, because removing from
		// a HashMap while iterating its key set throws ConcurrentModificationException.
		Set<Long> invalidExternalRefs = new HashSet<>();
		for (Long externalRef : serviceIDSyncTokenMapping.keySet()) {
			ArrayList<Long> tokenAndDomainIds = serviceIDSyncTokenMapping.get(externalRef);
			Long syncTokenID = tokenAndDomainIds.get(0);
			Long dmDomainID = tokenAndDomainIds.get(1);
			boolean isValidToken = isSyncTokenValid(dmDomainID, syncTokenID);
			if (!isValidToken) {
				invalidExternalRefs.add(externalRef);
			}
		}
		for (Long externalRef : invalidExternalRefs) {
			serviceIDSyncTokenMapping.remove(externalRef);
			serviceIDGroupDataMapping.remove(externalRef);
		}
		// Both maps are written back even when nothing was removed, which stores empty maps when
		// none were cached.
		ApiFactoryProvider.getCacheAccessAPI().putCache("serviceIDSyncTokenMapping", serviceIDSyncTokenMapping, 2);
		ApiFactoryProvider.getCacheAccessAPI().putCache("serviceIDGroupDataMapping", serviceIDGroupDataMapping, 2);
	}

	/**
	 * Sets RECEIVED_COUNT of the token's row to the number of its DirObjTmp rows and records
	 * batchInsertedAt as LATEST_BATCH_PROCESSED_AT, in one update that joins a counting subquery.
	 * A null dmDomainId leaves both the row and the count unfiltered by domain.
	 */
	public static void updateReceivedCount(Long dmDomainId, Long syncTokenId, Long batchInsertedAt) throws Exception {
		Connection connection = null;
		RelationalAPI relAPI = RelationalAPI.getInstance();
		try {
			connection = relAPI.getConnection();
			// Only the token row with no collation id and status 941 qualifies; other rows of the
			// same token are untouched.
			Criteria baseCri = new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), syncTokenId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), 941, QueryConstants.EQUAL));
			if (dmDomainId != null) {
				baseCri = baseCri.and(new Criteria(Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL));
			}
			Column dirSyncTokenCol = new Column("DirObjTmp", "SYNC_TOKEN_ID");
			// The subquery counts DirObjTmp rows grouped by token, so the join on SYNC_TOKEN_ID
			// yields exactly one count per token.
			Column collatedCountCol = Column.createFunction("COUNT", new Object[] { new Column("DirObjTmp", "TEMP_ID") });
			// The COUNT is read as an int. Its alias is how the outer update refers to the derived
			// count.
			collatedCountCol.setType(Types.INTEGER);
			collatedCountCol.setColumnAlias("DIROBJTEMP.TEMP_ID");
			Criteria subCri = new Criteria(Column.getColumn("DirObjTmp", "SYNC_TOKEN_ID"), syncTokenId, QueryConstants.EQUAL);
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DirObjTmp"));
			subQuery.addSelectColumn(dirSyncTokenCol);
			subQuery.addSelectColumn(collatedCountCol);
			subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(dirSyncTokenCol)));
			if (dmDomainId != null) {
				subCri = subCri.and(new Criteria(Column.getColumn("DirObjTmp", "DM_DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL));
			}
			subQuery.setCriteria(subCri);
			DerivedTable dtab = new DerivedTable("DirObjTmp", subQuery);
			// RECEIVED_COUNT gets a column reference into the derived table, not a number. With
			// merge off, getNewValue returns it unchanged for an INTEGER column, so the database
			// computes the count within the update. LATEST_BATCH_PROCESSED_AT goes through
			// getNewValue as well, which keeps the larger value if that column is BIGINT.
			DirectorySequenceAsynchImpl.updateDirectorySyncDetails(null, null, baseCri, Collections.singletonList(new Join(Table.getTable("DirectorySyncDetails"), dtab, new String[] { "SYNC_TOKEN_ID" }, new String[] { "SYNC_TOKEN_ID" }, Join.INNER_JOIN)), Arrays.asList(new DirSyncTokenUpdationReq[] { new DirSyncTokenUpdationReq("LATEST_BATCH_PROCESSED_AT", batchInsertedAt), new DirSyncTokenUpdationReq("RECEIVED_COUNT", new Column(dtab.getTableAlias(), collatedCountCol.getColumnAlias()), false) }), false);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				IDPSlogger.ERR.log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Pads a cell to a 35-character slot between pipes: NAME, with 4 characters, yields a pipe,
	 * NAME, 31 spaces and a pipe. Padding is computed from the cell cut to 35 characters, while
	 * the uncut text is appended, so a longer cell prints whole with no padding.
	 */
	private static String generateTableLineForLog(String cell) {
		StringBuilder builder = new StringBuilder();
		builder.append("|");// No I18N
		builder.append(cell);
		int cellSize = 35;
		cell = cell.substring(0, Math.min(cell.length(), cellSize));
		int spaceLength = cellSize - cell.length();
		for (int i = 0; i < spaceLength; i++) {
			builder.append(" ");// No I18N
		}
		builder.append("|");// No I18N
		return builder.toString();
	}

	/**
	 * Collates the temp data of every in-progress sync whose counts match and
	 * whose first count meets the minimum expected parity
	 */
	public static void evaluateForProcessingTempData(Criteria criteria) throws Exception {
		boolean collatedAtLeastOne = false;
		// A null criteria, as printDirectorySyncDetails passes, goes to getDirectorySyncSummary
		// unchanged.
		List<DirectorySyncTokenModel> dirSyncDetails = getDirectorySyncSummary(criteria);
		for (int i = 0; i < dirSyncDetails.size(); i++) {
			DirectorySyncTokenModel directorySyncDetails = dirSyncDetails.get(i);
			int syncStatusID = directorySyncDetails.getStatusId();
			if (syncStatusID == 941) {
				DomainModel domainModel = directorySyncDetails.getDomainModel();
				Long dmDomainID = domainModel.getDomainId();
				String dmDomainName = domainModel.getName();
				Integer dmDomainClient = domainModel.getClientId();
				int syncType = directorySyncDetails.getSyncType();
				int lastCount = directorySyncDetails.getLastCount();
				int firstCount = directorySyncDetails.getFirstCount();
				long syncAckAt = directorySyncDetails.getAcknowledgedAt();
				int postedCount = directorySyncDetails.getPostedCount();
				int receivedCount = directorySyncDetails.getReceivedCount();
				int preProcessedCount = directorySyncDetails.getPreProcessedCount();
				int minExpectedParity = IdpsFactoryProvider.getIdpsAccessAPI(dmDomainClient.intValue()).minExpectedParity(dmDomainID);

				// Nothing is decided until both a first count and an acknowledgement time are
				// recorded.
				if (firstCount == 0 || syncAckAt == 0) {
					continue;
				}
				// All counts must agree: first and last both 3 with posted, pre-processed and
				// received all 120 passes, while received 119 skips the token this round.
				if (lastCount != firstCount || postedCount != receivedCount || postedCount != preProcessedCount || preProcessedCount != receivedCount) {
					continue;
				}
				// A parity of -1 skips the parity check; otherwise firstCount must equal it, so
				// parity 3 with firstCount 2 is skipped.
				if (minExpectedParity == -1 || minExpectedParity == firstCount) {
					// A full sync that posted nothing goes to the error handler instead of
					// being collated.
					if (syncType == DirectoryConstants.FULL_SYNC && postedCount == 0) {
						DirectorySyncErrorHandler.handleError(directorySyncDetails, new Exception("no fooling me my man :p"), null);
					} else {
						int collateWaitTime = IdpsFactoryProvider.getIdpsAccessAPI(dmDomainClient.intValue()).getCollateWaitTime();
						// With a positive wait, a collate task is scheduled that many seconds
						// ahead only when fewer than one pending request is reported, so repeated
						// evaluations don't add more tasks; with no wait, collate runs at once.
						if (collateWaitTime > 0) {
							IDPSlogger.SYNC.log(Level.INFO, "collate is required.. waiting for {0} seconds", collateWaitTime);
							int pendingCollateTasksCount = DirectoryCollationHandler.getPendingScheduledRequests(dmDomainID, dmDomainName, collateWaitTime);
							if (pendingCollateTasksCount < 1) {
								collatedAtLeastOne = true;
								DirectoryCollationHandler.scheduleCollateTask(dmDomainID, dmDomainName, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(collateWaitTime));
							}
						} else {
							collatedAtLeastOne = true;
							DirectoryCollationHandler.collate(domainModel, null);
						}
					}
				}
			}
		}
		// The summary is logged only for calls with criteria, at WARNING when nothing was collated
		// or scheduled.
		if (criteria != null) {
			IDPSlogger.SYNC.log(collatedAtLeastOne ? Level.FINE : Level.WARNING, "collatedAtLeastOne:{0}", collatedAtLeastOne);
		}
	}

	/**
	 * Logs all tokens as a transposed table: one line per field and one cell per token, in
	 * ascending ADDED_AT order. With isQueueEnd it first evaluates every token with no criteria.
	 * Any exception is logged, not rethrown.
	 */
	public static void printDirectorySyncDetails(boolean isQueueEnd) {
		try {
			if(isQueueEnd) {
				evaluateForProcessingTempData(null);
			}
			DataObject dataObject = SyMUtil.getPersistenceLite().get(IdpsUtil.formSelectQuery("DirectorySyncDetails", null, new ArrayList<Column>(Arrays.asList(Column.getColumn("DMDomain", "NAME"), Column.getColumn("DirectorySyncDetails", "*"), Column.getColumn("DMDomain", "CLIENT_ID"), Column.getColumn("DMDomain", "DOMAIN_ID"))), null, new ArrayList<SortColumn>(Collections.singletonList(new SortColumn(Column.getColumn("DirectorySyncDetails", "ADDED_AT"), true))), new ArrayList<Join>(Collections.singletonList(new Join("DirectorySyncDetails", "DMDomain", new String[] { "DM_DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN))), null));
			List<StringBuilder> sbs = new ArrayList<>();
			// The twelve label cells are built before the empty check, yet nothing is logged when
			// there are no rows.
			for (int i = 0; i < 12; i++) {
				StringBuilder sb = new StringBuilder();
				switch (i) {
				case 0:
					sb.append(generateTableLineForLog("DOMAIN_ID"));
					break;
				case 1:
					sb.append(generateTableLineForLog("NAME"));
					break;
				case 2:
					sb.append(generateTableLineForLog("SYNC_TOKEN_ID"));
					break;
				case 3:
					sb.append(generateTableLineForLog("SYNC_TYPE"));
					break;
				case 4:
					sb.append(generateTableLineForLog("ADDED_AT"));
					break;
				case 5:
					sb.append(generateTableLineForLog("FIRST_COUNT"));
					break;
				case 6:
					sb.append(generateTableLineForLog("LAST_COUNT"));
					break;
				case 7:
					sb.append(generateTableLineForLog("POSTED_COUNT"));
					break;
				case 8:
					sb.append(generateTableLineForLog("PRE_PROCESSED_COUNT"));
					break;
				case 9:
					sb.append(generateTableLineForLog("RECEIVED_COUNT"));
					break;
				case 10:
					sb.append(generateTableLineForLog("STATUS_ID"));
					break;
				case 11:
					sb.append(generateTableLineForLog("CLIENT_ID"));
					break;
				}
				sbs.add(sb);
			}
			if (dataObject == null || dataObject.isEmpty() || !dataObject.containsTable("DirectorySyncDetails") || dataObject.size("DirectorySyncDetails") <= 0) {
				return;
			}
			Iterator iterator = dataObject.getRows("DirectorySyncDetails");
			while (iterator != null && iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long dmDomainID = (Long) row.get("DM_DOMAIN_ID");
				// The domain row comes from the same DataObject, filled by the inner join, and is
				// found by the token's domain id.
				Row dmDomainRow = dataObject.getRow("DMDomain", new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL));
				String dmDomainName = (String) dmDomainRow.get("NAME");
				Integer dmDomainClientId = (Integer) dmDomainRow.get("CLIENT_ID");
				// These cases must match the label cases above in order, since index i ties each
				// value to its label line.
				for (int i = 0; i < sbs.size(); i++) {
					switch (i) {
					case 0:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(dmDomainID)));
						break;
					case 1:
						sbs.get(i).append(generateTableLineForLog(dmDomainName));
						break;
					case 2:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(row.get("SYNC_TOKEN_ID"))));
						break;
					case 3:
						sbs.get(i).append(generateTableLineForLog(DirectoryUtil.getSyncTypeValueInString((Integer) row.get("SYNC_TYPE"))));
						break;
					case 4:
						sbs.get(i).append(generateTableLineForLog(DirectoryUtil.longDateToString((Long) row.get("ADDED_AT"))));
						break;
					case 5:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(row.get("FIRST_COUNT"))));
						break;
					case 6:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(row.get("LAST_COUNT"))));
						break;
					case 7:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(row.get("POSTED_COUNT"))));
						break;
					case 8:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(row.get("PRE_PROCESSED_COUNT"))));
						break;
					case 9:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(row.get("RECEIVED_COUNT"))));
						break;
					case 10:
						sbs.get(i).append(generateTableLineForLog(DirectoryUtil.getSyncStatusInString(row.get("STATUS_ID"))));
						break;
					case 11:
						sbs.get(i).append(generateTableLineForLog(String.valueOf(dmDomainClientId)));
						break;
					}
				}
			}
			StringBuilder syncLogView = new StringBuilder();
			for (StringBuilder sb : sbs) {
				syncLogView.append(System.lineSeparator());
				syncLogView.append(sb.toString());
			}
			IDPSlogger.SYNC.log(Level.INFO, syncLogView.toString());
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
		}
	}
}
