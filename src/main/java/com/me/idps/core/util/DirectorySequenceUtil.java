/*
 * Creates, lists and checks DirectorySyncDetails rows, and accept receives every queued
 * IdpQTaskType task. accept decides whether the task's token is valid, skips invalid tasks,
 * reloads the token, publishes it in DirectorySyncThreadLocal and dispatches by type in
 * processTask. Some steps queue their own successor, so a sync moves from
 * AD_PROC_CORE_SYNC_OPS_COMPLETED through TRIGGER_EVENTS and AD_ASYNC_POST_SYNC to completeSync.
 * The thread-local model is set before a step runs and cleared after every task, whether it ran or
 * was skipped.
 */
package com.me.idps.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.IdpQueueTaskModel;
import com.me.idps.core.queue.IdpQPreCompute;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.sync.asynch.DirectoryCollationHandler;
import com.me.idps.core.sync.asynch.DirectoryDataReceiver;
import com.me.idps.core.sync.asynch.DirectorySequenceAsynchImpl;
import com.me.idps.core.sync.asynch.DirectorySyncThreadLocal;
import com.me.idps.core.sync.delta.SyncObjectListModel;
import com.me.idps.core.sync.delta.SyncObjectModel;
import com.me.idps.core.sync.events.DirectoryEventsUtil;
import com.me.idps.core.sync.product.DirectoryPostSyncEngine;
import com.me.idps.core.sync.synch.DirectoryMetricsDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The directory sync engine's sequencing: sync tokens (rows of DirectorySyncDetails) and the
 * consumer of every IdpQTaskType task, which checks the task's token against the status the task
 * type expects and then runs the step.
 */
public abstract class DirectorySequenceUtil implements Consumer<DmjQueueTaskModel> {

	protected DirectorySequenceUtil() {
	}

	/**
	 * A domain is ready when no sync of it is running and, with alsoNotQueued, none of its sync
	 * tokens is still active either.
	 */
	protected static boolean checkDomainFetchStatus(Long dmDomainID, String dmDomainName, boolean alsoNotQueued) throws Exception {
		// A domain with no sync details row yields null, which is in none of the four statuses, so
		// it counts as ready; contains compares with equals, so only an Integer value can match.
		Object fetchStatus = DMDomainSyncDetailsDataHandler.getDMdomainSyncDetail(dmDomainID, "FETCH_STATUS");
		if (Arrays.asList(951, 941, 931, 921).contains(fetchStatus)) {
			IDPSlogger.SYNC.log(Level.INFO, "{0} {1} fetch status is {2}", new Object[] { String.valueOf(dmDomainID), dmDomainName, fetchStatus });
			return false;
		}
		if (alsoNotQueued) {
			JSONArray activeTokens = getActiveSyncTokens(dmDomainID);
			if (!activeTokens.isEmpty()) {
				IDPSlogger.SYNC.log(Level.INFO, "{0} {1} has active sync tokens {2}", new Object[] { String.valueOf(dmDomainID), dmDomainName, activeTokens });
				return false;
			}
		}
		return true;
	}

	private static JSONArray getActiveSyncTokens(Long dmDomainID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirectorySyncDetails"));
		selectQuery.addSelectColumn(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"));
		// Any status other than 911 counts as active, so tokens in every other status block a new
		// sync.
		selectQuery.setCriteria(new Criteria(Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), 911, QueryConstants.NOT_EQUAL)));
		return IdpsUtil.executeSelectQuery(selectQuery);
	}

	/**
	 * Every DirectorySyncDetails row the criteria match (all rows for null), with its domain.
	 */
	protected static List<DirectorySyncTokenModel> getDirectorySyncSummary(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirectorySyncDetails"));
		// The inner join leaves out tokens whose domain has no DMDomain row.
		selectQuery.addJoin(new Join("DirectorySyncDetails", "DMDomain", new String[] { "DM_DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID"), Column.getColumn("DirectorySyncDetails", "STATUS_ID"), Column.getColumn("DirectorySyncDetails", "SYNC_TYPE"), Column.getColumn("DirectorySyncDetails", "LAST_COUNT"), Column.getColumn("DirectorySyncDetails", "FIRST_COUNT"), Column.getColumn("DirectorySyncDetails", "POSTED_COUNT"), Column.getColumn("DirectorySyncDetails", "RECEIVED_COUNT"), Column.getColumn("DirectorySyncDetails", "PRE_PROCESSED_COUNT"), Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), Column.getColumn("DirectorySyncDetails", "ADDED_AT"), Column.getColumn("DMDomain", "DOMAIN_ID"), Column.getColumn("DMDomain", "NAME"), Column.getColumn("DMDomain", "CLIENT_ID"), Column.getColumn("DMDomain", "CUSTOMER_ID")));
		selectQuery.setCriteria(criteria);
		List<DirectorySyncTokenModel> summary = new ArrayList<>();
		DataObject dataObject = IdpsUtil.getPersistenceLite().get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows("DirectorySyncDetails");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			// The domain row is picked from the rows already fetched with the join, so there is no
			// extra query per token.
			Row dmDomainRow = dataObject.getRow("DMDomain", new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), row.get("DM_DOMAIN_ID"), QueryConstants.EQUAL));
			DomainModel domainModel = DomainModel.newBuilder().setDomainId((Long) dmDomainRow.get("DOMAIN_ID")).setName((String) dmDomainRow.get("NAME")).setClientId((Integer) dmDomainRow.get("CLIENT_ID")).setCustomerId((Long) dmDomainRow.get("CUSTOMER_ID")).build();
			// ADDED_AT, the token's creation time in milliseconds, becomes the model's
			// acknowledged time; the casts pass null columns through as null.
			summary.add(DirectorySyncTokenModel.newBuilder().setDomainModel(domainModel).setSyncTokenId((Long) row.get("SYNC_TOKEN_ID")).setStatusId((Integer) row.get("STATUS_ID")).setSyncType((Integer) row.get("SYNC_TYPE")).setCollationId((Long) row.get("COLLATION_ID")).setLastCount((Integer) row.get("LAST_COUNT")).setFirstCount((Integer) row.get("FIRST_COUNT")).setPostedCount((Integer) row.get("POSTED_COUNT")).setReceivedCount((Integer) row.get("RECEIVED_COUNT")).setPreProcessedCount((Integer) row.get("PRE_PROCESSED_COUNT")).setAcknowledgedAt((Long) row.get("ADDED_AT")).build());
		}
		return summary;
	}

	/**
	 * Adds a DirectorySyncDetails row in status 951 with zero counts (collation reads them unboxed)
	 * and returns its id. With suspendOtherTokens, the domain's active tokens are suspended first
	 * and their temp data is queued for clearing.
	 */
	protected static Long getNewSyncToken(Long dmDomainID, String domainName, Integer syncType, String postSyncOPdetails, boolean suspendOtherTokens) throws Exception {
		if (suspendOtherTokens) {
			JSONArray activeTokens = getActiveSyncTokens(dmDomainID);
			if (!activeTokens.isEmpty()) {
				// Suspension runs before the clears are queued, so a clearing task meets an
				// already suspended token, the one kind accept lets through without a status
				// check.
				DirectorySequenceAsynchImpl.suspendSyncTokens(dmDomainID, null);
				DomainModel domainModel = DomainModel.newBuilder().setDomainId(dmDomainID).setName(domainName).build();
				for (Object activeToken : activeTokens) {
					Long syncTokenId = Long.valueOf(String.valueOf(((JSONObject) activeToken).get("SYNC_TOKEN_ID")));
					DirectorySequenceAsynchImpl.clearSuspendedSyncTokens(DirectorySyncTokenModel.newBuilder().setDomainModel(domainModel).setSyncTokenId(syncTokenId).build());
				}
			}
		}
		Row row = new Row("DirectorySyncDetails");
		row.set("DM_DOMAIN_ID", dmDomainID);
		row.set("SYNC_TYPE", syncType);
		row.set("STATUS_ID", 951);
		// Milliseconds since the epoch; getDirectorySyncSummary reads this back as the
		// acknowledged time.
		row.set("ADDED_AT", System.currentTimeMillis());
		row.set("POST_SYNC_DETAILS", postSyncOPdetails);
		row.set("FIRST_COUNT", 0);
		row.set("LAST_COUNT", 0);
		row.set("POSTED_COUNT", 0);
		row.set("RECEIVED_COUNT", 0);
		row.set("PRE_PROCESSED_COUNT", 0);
		DataObject dataObject = IdpsUtil.getPersistenceLite().constructDataObject();
		dataObject.addRow(row);
		IdpsUtil.getPersistenceLite().add(dataObject);
		// The id is read from the row only after add, since the row is given no SYNC_TOKEN_ID
		// before it is stored.
		Long syncTokenId = (Long) row.get("SYNC_TOKEN_ID");
		IDPSlogger.ASYNCH.log(Level.INFO, "new sync token {0} for {1} {2}", new Object[] { String.valueOf(syncTokenId), String.valueOf(dmDomainID), domainName });
		return syncTokenId;
	}

	/**
	 * Runs one sequencing task on the singleton, one at a time. "validateToken" answers whether
	 * the domain holds that sync token and the token is not suspended (911) and, when STATUS_ID is
	 * given, is in that status.
	 */
	protected static Object performDirectorySequenceTask(DirectorySequenceUtil instance, Properties taskDetails) throws Exception {
		// Locks the given instance, so two validations on the same instance never overlap.
		synchronized (instance) {
			String taskType = taskDetails.getProperty(DirectoryConstants.TASK_TYPE);
			if ("validateToken".equals(taskType)) {
				Criteria criteria = new Criteria(Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID"), taskDetails.get("DM_DOMAIN_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), taskDetails.get("SYNC_TOKEN_ID"), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), 911, QueryConstants.NOT_EQUAL));
				if (taskDetails.containsKey("STATUS_ID")) {
					// Adding an exact status on top of the not-911 rule narrows the match, for
					// example to 951 for a token still waiting for data.
					criteria = criteria.and(new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), taskDetails.get("STATUS_ID"), QueryConstants.EQUAL));
				}
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirectorySyncDetails"));
				selectQuery.addSelectColumn(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"));
				selectQuery.setCriteria(criteria);
				JSONArray tokens = IdpsUtil.executeSelectQuery(selectQuery);
				// True when at least one row matches; the domain, token and status values are used
				// exactly as the caller put them in the Properties.
				return !tokens.isEmpty();
			}
			// Any task type other than validateToken throws, including a missing one (null).
			throw new UnsupportedOperationException(String.format("unknown directory sequence task %s", taskType));
		}
	}

	/**
	 * Consumes the IdpQTaskType queues. A task whose sync token is not in the status its type
	 * expects is skipped, except clearing, which is meant for suspended tokens. A failing step ends
	 * the token's sync through the error handler.
	 */
	@Override
	public void accept(DmjQueueTaskModel task) {
		IdpQueueTaskModel iqtm = (IdpQueueTaskModel) task;
		IdpQTaskType taskType = iqtm.getTaskType();
		DirectorySyncTokenModel dstm = iqtm.getDirectorySyncTokenModel();
		long consumeStartTime = System.currentTimeMillis();
		try {
			// A task with no token model, such as AD_PROC_INCREMENT_METRICS, is always valid, and
			// so is AD_DB_CLEAR_TOKEN; every other task must find its token in the status its type
			// expects.
			boolean isSyncTokenValid = dstm == null || taskType == IdpQTaskType.AD_DB_CLEAR_TOKEN || DirectorySequenceAsynchImpl.isSyncTokenValid(dstm, taskType.getExpectedSyncTokenStatus());
			// IdpQPreCompute receives the validity result and the start time, and only its
			// isProcessAble answer decides whether the step runs.
			IdpQPreCompute preCompute = new IdpQPreCompute(iqtm, consumeStartTime, IDPSlogger.QUEUE, isSyncTokenValid);
			if (!preCompute.isProcessAble()) {
				IDPSlogger.QUEUE.log(Level.INFO, "{0} skipped on {1}, sync token no longer valid: {2}", new Object[] { taskType, preCompute.getQueueName(), dstm });
				return;
			}
			if (dstm != null && dstm.getSyncTokenId() != null) {
				// The queued model is replaced by a fresh read, so the step sees the token's
				// current status and counts rather than those it had when it was queued; a model
				// without a token id, as from enQueueUpdateTask, is used as queued.
				dstm = dstm.reloadFromDb();
			}
			// Code the step calls on this thread, such as the receiver the provider posts to,
			// finds the token's model here.
			DirectorySyncThreadLocal.setDirectorySyncTokenModel(dstm);
			processTask(taskType, dstm);
		} catch (Exception ex) {
			IDPSlogger.ERR.log(Level.SEVERE, "failed " + taskType, ex);
			// A failure with no token, or while clearing a token, is only logged, so clearing
			// never triggers the sync error handling.
			if (dstm != null && taskType != IdpQTaskType.AD_DB_CLEAR_TOKEN) {
				DirectorySyncErrorHandler.handleError(dstm, ex, null);
			}
		} finally {
			// Cleared on every path, so a later task on the same pooled thread cannot pick up this
			// token's model.
			DirectorySyncThreadLocal.clearDirectorySyncTokenModel();
			IDPSlogger.QUEUE.log(Level.INFO, "{0} took {1}", new Object[] { taskType, DirectoryUtil.formatDurationMS(System.currentTimeMillis() - consumeStartTime) });
			// The sync details are printed once the AD_PROC queue has nothing left waiting after
			// this task.
			if (DirectoryConstants.AD_PROC.equals(iqtm.getQueueName()) && DmjQData.getInstance().getQueuedTasks(DirectoryConstants.AD_PROC).isEmpty()) {
				DirectorySequenceAsynchImpl.printDirectorySyncDetails(true);
			}
		}
	}

	private static void processTask(IdpQTaskType taskType, DirectorySyncTokenModel dstm) throws Exception {
		// Task types with no case here end without doing anything.
		switch (taskType) {
		case AD_RETR_SYNC_NOW:
			retrieveDirectoryData(dstm);
			break;
		case AD_TEMP_TEMP_INJECT:
			DirectoryDataReceiver.injectPostedData(dstm);
			break;
		case AD_PROC_TEMP_INJECTED:
			// Evaluation is limited to this token's row.
			DirectorySequenceAsynchImpl.evaluateForProcessingTempData(new Criteria(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), dstm.getSyncTokenId(), QueryConstants.EQUAL));
			break;
		case AD_PROC_COLLATE:
			DirectoryCollationHandler.collate(dstm.getDomainModel(), null);
			break;
		case AD_DB_PROCESS_DATA:
			DirectoryCollationHandler.processCollatedData(dstm);
			break;
		case AD_DB_CORE_SYNC_ENGINE:
			DirectoryCollationHandler.runCoreSyncEngine(dstm);
			break;
		case AD_PROC_CORE_SYNC_OPS_COMPLETED:
			DirectoryPostSyncEngine.syncResources(dstm);
			// TRIGGER_EVENTS is queued only after syncResources returns; if it throws, the chain
			// stops and the error handler ends the sync.
			DirectoryUtil.addTaskToQueue(IdpQTaskType.TRIGGER_EVENTS, dstm);
			break;
		case TRIGGER_EVENTS:
			DirectoryEventsUtil.triggerEvents(dstm);
			DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_ASYNC_POST_SYNC, dstm);
			break;
		case AD_ASYNC_POST_SYNC:
			DirectoryPostSyncEngine.runPostSyncOps(dstm);
			// completeSync runs only after the post-sync operations succeed, closing the chain
			// that started at AD_PROC_CORE_SYNC_OPS_COMPLETED.
			DirectoryCollationHandler.completeSync(dstm);
			break;
		case AD_DB_CLEAR_TOKEN:
			DirectoryCollationHandler.clearSyncTokenData(dstm);
			break;
		case AD_PROC_INCREMENT_METRICS:
			// One task drains every increment queued so far, so later increment tasks may find
			// nothing left and write nothing.
			DirectoryMetricsDataHandler.incrementPendingMetrics();
			break;
		case AD_PROC_UPDATE_METRICS:
			// The model from enQueueUpdateTask holds only the domain, and its customer id picks
			// whose tracking values are recounted.
			DirectoryMetricsDataHandler.updateProdMetrics(dstm.getDomainModel().getCustomerId());
			break;
		}
	}

	/**
	 * The provider posts the data batch by batch to DirectoryDataReceiver on this thread, where the
	 * token's model is set. A provider that posts nothing leaves the token at 951, which fails the
	 * sync.
	 */
	private static void retrieveDirectoryData(DirectorySyncTokenModel dstm) throws Exception {
		DomainModel domainModel = dstm.getDomainModel();
		IdpsAccessAPI idpsAccessAPI = IdpsFactoryProvider.getIdpsAccessAPI(domainModel.getClientId());
		boolean doFullSync = dstm.getSyncType() == DirectoryConstants.FULL_SYNC;
		SyncObjectListModel.Builder syncObjects = SyncObjectListModel.newBuilder();
		// Each default type becomes a sync object holding only its resource type; the provider
		// fetches these types in full or as a delta, depending on the token's sync type.
		for (Integer resourceType : idpsAccessAPI.getDefaultSyncObjectTypes()) {
			syncObjects.addSyncObjectModels(SyncObjectModel.newBuilder().setResourceType(resourceType).build());
		}
		IDPSlogger.SYNC.log(Level.INFO, "fetching directory data of {0}", domainModel);
		idpsAccessAPI.fetchBulkADData(domainModel, syncObjects.build(), doFullSync);
		// True here means the token is still at 951 after the fetch returned.
		if (DirectorySequenceAsynchImpl.isSyncTokenValid(domainModel.getDomainId(), dstm.getSyncTokenId(), 951)) {
			throw new IllegalStateException("no directory data was posted");
		}
	}
}
