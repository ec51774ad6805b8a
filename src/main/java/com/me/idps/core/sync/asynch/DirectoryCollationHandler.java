/*
 * Drives a domain's collation through queued tasks. scheduleCollateTask delays an AD_PROC_COLLATE
 * task on a single daemon thread, and getPendingScheduledRequests counts those delayed requests
 * plus the ones already queued. collate claims status-941 tokens and queues AD_DB_PROCESS_DATA.
 * processCollatedData adds the missing DirResRel rows and queues AD_DB_CORE_SYNC_ENGINE.
 * runCoreSyncEngine writes values, memberships and deletions, then queues
 * AD_PROC_CORE_SYNC_OPS_COMPLETED. Each engine step first checks canExecQuery for its collation
 * id; collate turns that status on and completeSync turns it off, so a collation whose status is
 * turned off stops at its next step. SCHEDULED_COLLATES is the only state shared between the
 * scheduling calls and the scheduler thread.
 */
package com.me.idps.core.sync.asynch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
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
import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.IdpQueueTaskModel;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.sync.events.DirectoryEventsUtil;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;
import com.me.idps.core.sync.synch.DirectoryMetricsDataHandler;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryAttributeConstants;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.DirectoryGroupOnConfig;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Collation joins a domain's fully received sync tokens under one collation id (the newest token's
 * id), then the sync engine applies their DirObjTmp rows to the directory tables in three queued
 * steps: objects (921), attributes and memberships (931), then, after the product steps,
 * completion.
 */
public final class DirectoryCollationHandler {

	/**
	 * Every query the engine records or runs is tagged with this block name, so their metrics are
	 * grouped together.
	 */
	private static final String CORE_BLOCK = "coreSyncEngine";

	/**
	 * Run times of the collate requests scheduled per domain and not yet queued.
	 */
	private static final Map<Long, Queue<Long>> SCHEDULED_COLLATES = new ConcurrentHashMap<>();

	/**
	 * With a single thread, scheduled collates run one at a time. The thread is a daemon, so it
	 * does not keep the JVM alive.
	 */
	private static final ScheduledExecutorService COLLATE_SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "idp-collate-scheduler");
		thread.setDaemon(true);
		return thread;
	});

	private DirectoryCollationHandler() {
	}

	/**
	 * Collate requests of the domain that will run within collateWaitTime seconds: scheduled ones
	 * plus AD_PROC_COLLATE tasks already queued.
	 */
	public static int getPendingScheduledRequests(Long dmDomainID, String dmDomainName, int collateWaitTime) {
		// With now at 1,000,000 ms and a wait of 30 s, the horizon is 1,030,000, so a request due
		// at 1,020,000 counts and one due at 1,040,000 does not.
		long horizon = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(collateWaitTime);
		int pending = 0;
		// An unknown domain gets a throwaway empty queue, so counting never adds a map entry.
		for (Long runAt : SCHEDULED_COLLATES.getOrDefault(dmDomainID, new ConcurrentLinkedQueue<Long>())) {
			if (runAt <= horizon) {
				pending++;
			}
		}
		// Queued tasks count whatever their timing; only the task type and domain id are matched.
		for (DmjQueueTaskModel task : DmjQData.getInstance().getQueuedTasks(IdpQTaskType.AD_PROC_COLLATE.getQueueName())) {
			IdpQueueTaskModel iqtm = (IdpQueueTaskModel) task;
			if (iqtm.getTaskType() == IdpQTaskType.AD_PROC_COLLATE && dmDomainID.equals(iqtm.getDirectorySyncTokenModel().getDomainModel().getDomainId())) {
				pending++;
			}
		}
		return pending;
	}

	/**
	 * Queues an AD_PROC_COLLATE task for the domain at scheduleAt (epoch ms).
	 */
	public static void scheduleCollateTask(Long dmDomainID, String dmDomainName, long scheduleAt) {
		// The task below captures this same queue object, so its removal changes the map's entry;
		// the entry stays in the map even when it is empty.
		Queue<Long> runAts = SCHEDULED_COLLATES.computeIfAbsent(dmDomainID, id -> new ConcurrentLinkedQueue<>());
		runAts.add(scheduleAt);
		COLLATE_SCHEDULER.schedule(() -> {
			// The run time leaves the scheduled count before the task is queued, so for a moment
			// the request is in neither count rather than in both.
			runAts.remove(scheduleAt);
			DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainID);
			DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_PROC_COLLATE, DirectorySyncTokenModel.newBuilder().setDomainModel(domainModel).build());
		}, Math.max(0L, scheduleAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		IDPSlogger.SYNC.log(Level.INFO, "collate of {0} {1} scheduled at {2}", new Object[] { String.valueOf(dmDomainID), dmDomainName, DirectoryUtil.longDateToString(scheduleAt) });
	}

	/**
	 * Stamps the domain's received (941, not yet collated) tokens with the newest one's id as
	 * collation id, moves them to 921, allows the collation's queries and queues the engine's first
	 * step. Every caller passes a null tokenCriteria.
	 */
	public static synchronized void collate(DomainModel domainModel, Criteria tokenCriteria) throws Exception {
		Long dmDomainID = domainModel.getDomainId();
		// Matches the domain's tokens with status 941 and no collation id yet.
		Criteria criteria = new Criteria(Column.getColumn("DirectorySyncDetails", "DM_DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), 941, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), null, QueryConstants.EQUAL));
		List<Long> syncTokenIds = getSyncTokenIds(criteria);
		if (syncTokenIds.isEmpty()) {
			IDPSlogger.SYNC.log(Level.INFO, "nothing to collate for {0}", domainModel);
			return;
		}
		// The newest token is taken as the one with the largest id, so tokens 40, 42 and 41
		// collate under 42.
		Long collationId = Collections.max(syncTokenIds);
		// Limiting the update to the selected ids leaves any token that became 941 after the
		// select uncollated, for the next collate.
		criteria = criteria.and(new Criteria(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), syncTokenIds.toArray(new Long[0]), QueryConstants.IN));
		DirectorySequenceAsynchImpl.updateDirectorySyncDetails(null, null, criteria, null, Arrays.asList(new DirSyncTokenUpdationReq("COLLATION_ID", collationId), new DirSyncTokenUpdationReq("STATUS_ID", 921)), true);
		DirectoryUtil.updateGlobalCollStatus(dmDomainID, String.valueOf(collationId), true);
		DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID, "FETCH_STATUS", 921);
		IDPSlogger.SYNC.log(Level.INFO, "collated {0} under {1} for {2}", new Object[] { syncTokenIds, String.valueOf(collationId), domainModel.getName() });
		// The collation's own model uses the collation id as its sync token id too.
		DirectorySyncTokenModel collationDstm = DirectorySyncTokenModel.newBuilder().setDomainModel(domainModel).setSyncTokenId(collationId).setCollationId(collationId).build();
		DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_DB_PROCESS_DATA, collationDstm);
	}

	/**
	 * Engine step 1 (921): every posted object gets its DirResRel row, matched by GUID within the
	 * domain.
	 */
	public static void processCollatedData(DirectorySyncTokenModel dstm) throws Exception {
		Long dmDomainID = dstm.getDomainModel().getDomainId();
		Long collationId = dstm.getCollationId();
		if (!DirectoryUtil.canExecQuery(dmDomainID, collationId)) {
			IDPSlogger.SYNC.log(Level.WARNING, "collation {0} revoked", String.valueOf(collationId));
			return;
		}
		long start = System.currentTimeMillis();
		// The GUID-to-object-id map is read once, before any insert, so only objects already known
		// are skipped.
		Map<String, Long> objIds = getObjIds(dmDomainID);
		DataObject dataObject = IdpsUtil.getPersistenceLite().constructDataObject();
		Set<String> added = new HashSet<>();
		// The added set drops GUIDs that appear in several rows or tokens, so the first row seen
		// sets the resource type.
		for (Object tempRow : getTempRows(collationId)) {
			JSONObject temp = (JSONObject) tempRow;
			String guid = (String) temp.get("GUID");
			if (!objIds.containsKey(guid) && added.add(guid)) {
				Row row = new Row("DirResRel");
				row.set("GUID", guid);
				row.set("DM_DOMAIN_ID", dmDomainID);
				row.set("DIR_RESOURCE_TYPE", ((Number) temp.get("DIR_RESOURCE_TYPE")).intValue());
				dataObject.addRow(row);
			}
		}
		// Persistence is called only when there is at least one new row.
		if (!added.isEmpty()) {
			IdpsUtil.getPersistenceLite().add(dataObject);
		}
		DirectoryQueryutil.record(DirectorySyncQueryConstant.INSERT_INTO_DIR_RES_REL, dstm, CORE_BLOCK, dstm.getDomainModel().getName(), added.size(), start);
		// The tokens and the domain move to 931 before the next step is queued.
		moveCollation(dstm, 931);
		DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_DB_CORE_SYNC_ENGINE, dstm);
	}

	/**
	 * Engine step 2 (931): posted attribute values replace the stored ones and carry their object's
	 * resource (which the products' steps, such as device binding, read there), posted group members
	 * are added (a full sync rebuilds the domain's memberships), and a full sync marks the objects
	 * of the synced types it did not see as deleted in the directory. The users whose status
	 * changes are taken as events before the new statuses are stored.
	 */
	public static void runCoreSyncEngine(DirectorySyncTokenModel dstm) throws Exception {
		DomainModel domainModel = dstm.getDomainModel();
		Long dmDomainID = domainModel.getDomainId();
		Long collationId = dstm.getCollationId();
		if (!DirectoryUtil.canExecQuery(dmDomainID, collationId)) {
			IDPSlogger.SYNC.log(Level.WARNING, "collation {0} revoked", String.valueOf(collationId));
			return;
		}
		boolean isFullSync = dstm.getSyncType() == DirectoryConstants.FULL_SYNC;
		Map<String, Long> objIds = getObjIds(dmDomainID);
		Map<Long, Integer> objTypes = new HashMap<>();
		Map<Long, Map<Long, Object>> attrValues = new LinkedHashMap<>();
		Map<Long, Set<Long>> addedMembers = new LinkedHashMap<>();
		JSONParser parser = new JSONParser();
		for (Object tempRow : getTempRows(collationId)) {
			JSONObject temp = (JSONObject) tempRow;
			// Rows whose GUID has no DirResRel row are skipped, because step 1 runs before this
			// and creates those rows.
			Long objId = objIds.get(temp.get("GUID"));
			if (objId == null) {
				continue;
			}
			int resourceType = ((Number) temp.get("DIR_RESOURCE_TYPE")).intValue();
			objTypes.put(objId, resourceType);
			// VALUE holds the posted attributes as JSON text.
			JSONObject posted = (JSONObject) parser.parse((String) temp.get("VALUE"));
			// Rows arrive in TEMP_ID order, so when one object is posted twice, its later value
			// for an attribute overwrites the earlier one in this map.
			Map<Long, Object> values = attrValues.computeIfAbsent(objId, id -> new LinkedHashMap<>());
			for (Map.Entry<Long, String> attr : DirectoryAttributeConstants.ATTR_KEYS.entrySet()) {
				// Attribute 102 is left out of the values because group members are stored as
				// DirObjArrLngVal rows below.
				if (attr.getKey() != 102L && posted.containsKey(attr.getValue())) {
					values.put(attr.getKey(), posted.get(attr.getValue()));
				}
			}
			for (DirectoryGroupOnConfig groupOnConfig : IdpsFactoryProvider.getIdpsAccessAPI(domainModel.getClientId()).getGroupOnProps(Collections.singletonList(resourceType))) {
				if (groupOnConfig.getResourceType() == resourceType) {
					// Members come from the group-on attribute's key with ADD_SUFFIX appended, as
					// a list of member GUIDs.
					collectMembers(posted.get(DirectoryAttributeConstants.getAttrKey(groupOnConfig.getAttrId()) + DirectoryAttributeConstants.ADD_SUFFIX), objId, objIds, addedMembers);
				}
			}
		}
		Map<Long, Integer> allObjTypes = getObjTypes(dmDomainID);
		Map<Long, Integer> newStatuses = new HashMap<>();
		for (Map.Entry<Long, Map<Long, Object>> objValues : attrValues.entrySet()) {
			if (objValues.getValue().containsKey(118L)) {
				// Going through String makes both 1 and "1" parse to the integer 1.
				newStatuses.put(objValues.getKey(), Integer.valueOf(String.valueOf(objValues.getValue().get(118L))));
			}
		}
		Set<Long> deletedObjIds = new HashSet<>();
		if (isFullSync) {
			// Deletion is judged only within the types posted in this collation. A full sync that
			// posts only type 2 marks an absent type-2 object deleted but leaves every type-7
			// object alone.
			Set<Integer> syncedTypes = new HashSet<>(objTypes.values());
			for (Map.Entry<Long, Integer> obj : allObjTypes.entrySet()) {
				if (!objTypes.containsKey(obj.getKey()) && syncedTypes.contains(obj.getValue())) {
					deletedObjIds.add(obj.getKey());
					newStatuses.put(obj.getKey(), DirectoryConstants.OBJECT_DIR_DELETED);
				}
			}
		}
		// Called before any write, so the statuses still stored can be compared with newStatuses.
		DirectoryEventsUtil.populateEvents(dstm, newStatuses);

		long start = System.currentTimeMillis();
		int affectedRows = 0;
		for (Map.Entry<Long, Map<Long, Object>> objValues : attrValues.entrySet()) {
			affectedRows += writeAttrValues(objValues.getKey(), objTypes.get(objValues.getKey()), dmDomainID, objValues.getValue());
		}
		DirectoryQueryutil.record(DirectorySyncQueryConstant.UPDATE_PREPARE_RESOURCE, dstm, CORE_BLOCK, dstm.getDomainModel().getName(), affectedRows, start);

		start = System.currentTimeMillis();
		affectedRows = 0;
		if (isFullSync) {
			// A full sync first deletes every membership row of the domain and then rebuilds them
			// from the posted lists.
			affectedRows += deleteMembers(new Criteria(Column.getColumn("DirObjArrLngVal", "DM_DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL));
		}
		DataObject memberRows = IdpsUtil.getPersistenceLite().constructDataObject();
		for (Map.Entry<Long, Set<Long>> group : addedMembers.entrySet()) {
			for (Long memberObjId : group.getValue()) {
				if (!isFullSync) {
					// In a delta sync, both directions of the pair are deleted first, so adding
					// them again leaves no duplicate rows.
					deleteMembers(memberRelCri(group.getKey(), 102L, memberObjId).or(memberRelCri(memberObjId, 101L, group.getKey())));
				}
				memberRows.addRow(memberRow(group.getKey(), 102L, memberObjId, dmDomainID, allObjTypes));
				memberRows.addRow(memberRow(memberObjId, 101L, group.getKey(), dmDomainID, allObjTypes));
				// Each member pair counts as two rows: the group's 102 row and the member's 101
				// row.
				affectedRows += 2;
			}
		}
		if (!addedMembers.isEmpty()) {
			IdpsUtil.getPersistenceLite().add(memberRows);
		}
		DirectoryQueryutil.record(DirectorySyncQueryConstant.UPDATE_PREPARE_ARR_VAL, dstm, CORE_BLOCK, dstm.getDomainModel().getName(), affectedRows, start);

		if (isFullSync) {
			start = System.currentTimeMillis();
			affectedRows = 0;
			for (Long deletedObjId : deletedObjIds) {
				// A deleted object gets only its status 118 set to OBJECT_DIR_DELETED, and it has
				// no entry in attrValues.
				affectedRows += writeAttrValues(deletedObjId, allObjTypes.get(deletedObjId), dmDomainID, Collections.<Long, Object>singletonMap(118L, DirectoryConstants.OBJECT_DIR_DELETED));
			}
			DirectoryQueryutil.record(DirectorySyncQueryConstant.UPDATE_DETECT_DELETED_OBJECTS, dstm, CORE_BLOCK, dstm.getDomainModel().getName(), affectedRows, start);
		}
		// The update below copies DirResRel's RESOURCE_ID onto every string value row of the
		// domain whose RESOURCE_ID differs from it.
		Column valueResId = Column.getColumn("DirObjRegStrVal", "RESOURCE_ID");
		Column objResId = Column.getColumn("DirResRel", "RESOURCE_ID");
		UpdateQuery transmit = new UpdateQueryImpl("DirObjRegStrVal");
		transmit.addJoin(new Join("DirObjRegStrVal", "DirResRel", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
		// NOT_EQUAL alone does not match when one side is null, so two more branches cover null
		// against a value and a value against null. For example, a row holding null whose object
		// has 7 gets 7, and a row holding 7 whose object has null gets null.
		transmit.setCriteria(new Criteria(Column.getColumn("DirResRel", "DM_DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL)
				.and(new Criteria(valueResId, objResId, QueryConstants.NOT_EQUAL).or(new Criteria(valueResId, null, QueryConstants.EQUAL).and(new Criteria(objResId, null, QueryConstants.NOT_EQUAL)))
						.or(new Criteria(valueResId, null, QueryConstants.NOT_EQUAL).and(new Criteria(objResId, null, QueryConstants.EQUAL)))));
		transmit.setUpdateColumn("RESOURCE_ID", objResId);
		DirectoryQueryutil.executeUpdateQuery(DirectorySyncQueryConstant.UPDATE_RES_ID_TRANSMIT, dstm, transmit, CORE_BLOCK, domainModel.getName(), false);
		DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_PROC_CORE_SYNC_OPS_COMPLETED, dstm);
	}

	/**
	 * Ends the collation: its tokens end (911), its queries are no longer allowed, the domain is
	 * back to 901 with no remarks, the provider is told, the tokens' temp data is cleared and the
	 * customer's usage tracking is updated.
	 */
	public static void completeSync(DirectorySyncTokenModel dstm) throws Exception {
		DomainModel domainModel = dstm.getDomainModel();
		Long dmDomainID = domainModel.getDomainId();
		// Moving to 911 does not touch the domain's FETCH_STATUS (see moveCollation); the domain
		// is set to 901 below.
		moveCollation(dstm, 911);
		DirectoryUtil.updateGlobalCollStatus(dmDomainID, String.valueOf(dstm.getCollationId()), false);
		HashMap<String, Object> syncDetails = new HashMap<>();
		syncDetails.put("FETCH_STATUS", 901);
		syncDetails.put("REMARKS", null);
		DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID, syncDetails);
		IDPSlogger.SYNC.log(Level.INFO, "sync of {0} completed: {1}", new Object[] { domainModel.getName(), dstm });
		// A failure in the provider's handleSuccess is only logged, so the cleanup and metrics
		// after it still run.
		try {
			IdpsFactoryProvider.getIdpsAccessAPI(domainModel.getClientId()).handleSuccess(domainModel.getName(), domainModel.getCustomerId(), dmDomainID);
		} catch (Exception ex) {
			IDPSlogger.ERR.log(Level.SEVERE, null, ex);
		}
		DirectorySequenceAsynchImpl.clearSuspendedSyncTokens(dstm);
		DirectoryMetricsDataHandler.enQueueUpdateTask(domainModel);
	}

	/**
	 * Drops the DirObjTmp rows and the unread data files of the token and of every token collated
	 * under it.
	 */
	public static void clearSyncTokenData(DirectorySyncTokenModel dstm) throws Exception {
		Set<Long> syncTokenIds = new HashSet<>();
		syncTokenIds.add(dstm.getSyncTokenId());
		// With no collation id, only the token's own rows and files are cleared.
		if (dstm.getCollationId() != null) {
			syncTokenIds.addAll(getSyncTokenIds(new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), dstm.getCollationId(), QueryConstants.EQUAL)));
		}
		DeleteQuery deleteQuery = new DeleteQueryImpl("DirObjTmp");
		deleteQuery.setCriteria(new Criteria(Column.getColumn("DirObjTmp", "SYNC_TOKEN_ID"), syncTokenIds.toArray(new Long[0]), QueryConstants.IN));
		int deleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
		for (Long syncTokenId : syncTokenIds) {
			File dataDir = DirectoryUtil.getSyncDataDir(syncTokenId);
			// listFiles returns null when the directory is missing or cannot be read; the delete
			// after it then simply returns false.
			File[] dataFiles = dataDir.listFiles();
			if (dataFiles != null) {
				for (File dataFile : dataFiles) {
					dataFile.delete();
				}
			}
			dataDir.delete();
		}
		IDPSlogger.SYNC.log(Level.INFO, "cleared {0} temp rows of tokens {1}", new Object[] { deleted, syncTokenIds });
	}

	private static void moveCollation(DirectorySyncTokenModel dstm, int statusId) throws Exception {
		// Tokens already at 911 are excluded, so an ended token is never moved back to an earlier
		// status.
		Criteria criteria = new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), dstm.getCollationId(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), 911, QueryConstants.NOT_EQUAL));
		DirectorySequenceAsynchImpl.updateDirectorySyncDetails(null, null, criteria, null, Collections.singletonList(new DirSyncTokenUpdationReq("STATUS_ID", statusId)), true);
		// Only the engine statuses are copied to the domain; completeSync sets the domain's end
		// status itself.
		if (statusId != 911) {
			DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dstm.getDomainModel().getDomainId(), "FETCH_STATUS", statusId);
		}
	}

	private static List<Long> getSyncTokenIds(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirectorySyncDetails"));
		selectQuery.addSelectColumn(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"));
		selectQuery.setCriteria(criteria);
		List<Long> syncTokenIds = new ArrayList<>();
		for (Object row : IdpsUtil.executeSelectQuery(selectQuery)) {
			// Going through String accepts any numeric form the row holds.
			syncTokenIds.add(Long.valueOf(String.valueOf(((JSONObject) row).get("SYNC_TOKEN_ID"))));
		}
		return syncTokenIds;
	}

	/**
	 * The temp rows of every token collated under collationId, in the order they were received.
	 */
	private static JSONArray getTempRows(Long collationId) throws Exception {
		List<Long> syncTokenIds = getSyncTokenIds(new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), collationId, QueryConstants.EQUAL));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirObjTmp"));
		selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DirObjTmp", "TEMP_ID"), Column.getColumn("DirObjTmp", "GUID"), Column.getColumn("DirObjTmp", "DIR_RESOURCE_TYPE"), Column.getColumn("DirObjTmp", "VALUE")));
		selectQuery.setCriteria(new Criteria(Column.getColumn("DirObjTmp", "SYNC_TOKEN_ID"), syncTokenIds.toArray(new Long[0]), QueryConstants.IN));
		// Ascending TEMP_ID keeps rows in the order they were received, which lets later values
		// overwrite earlier ones in the engine step.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("DirObjTmp", "TEMP_ID"), true));
		return IdpsUtil.executeSelectQuery(selectQuery);
	}

	private static Map<String, Long> getObjIds(Long dmDomainID) throws Exception {
		Map<String, Long> objIds = new HashMap<>();
		for (Object row : getDirResRelRows(dmDomainID)) {
			// If a GUID occurs on more than one row, the last row read wins.
			objIds.put((String) ((JSONObject) row).get("GUID"), Long.valueOf(String.valueOf(((JSONObject) row).get("OBJ_ID"))));
		}
		return objIds;
	}

	private static Map<Long, Integer> getObjTypes(Long dmDomainID) throws Exception {
		Map<Long, Integer> objTypes = new HashMap<>();
		for (Object row : getDirResRelRows(dmDomainID)) {
			objTypes.put(Long.valueOf(String.valueOf(((JSONObject) row).get("OBJ_ID"))), ((Number) ((JSONObject) row).get("DIR_RESOURCE_TYPE")).intValue());
		}
		return objTypes;
	}

	private static JSONArray getDirResRelRows(Long dmDomainID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel"));
		selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DirResRel", "OBJ_ID"), Column.getColumn("DirResRel", "GUID"), Column.getColumn("DirResRel", "DIR_RESOURCE_TYPE")));
		selectQuery.setCriteria(new Criteria(Column.getColumn("DirResRel", "DM_DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL));
		return IdpsUtil.executeSelectQuery(selectQuery);
	}

	/**
	 * Adds the object ids of the listed member GUIDs; GUIDs not (yet) in the directory are skipped.
	 */
	private static void collectMembers(Object memberGuids, Long groupObjId, Map<String, Long> objIds, Map<Long, Set<Long>> members) {
		// A value that is null, missing or not a list adds no members.
		if (memberGuids instanceof Collection) {
			for (Object memberGuid : (Collection<?>) memberGuids) {
				Long memberObjId = objIds.get(String.valueOf(memberGuid));
				if (memberObjId != null) {
					// A LinkedHashSet keeps each member once per group, in the order posted.
					members.computeIfAbsent(groupObjId, id -> new LinkedHashSet<>()).add(memberObjId);
				} else {
					IDPSlogger.SYNC.log(Level.INFO, "member {0} of {1} not in directory", new Object[] { memberGuid, String.valueOf(groupObjId) });
				}
			}
		}
	}

	/**
	 * Sets the given attribute values of one object: attribute 118 (status) is an integer value,
	 * the others are strings. A stored value is updated in place, so that a reader (such as the
	 * mapping of a console user added meanwhile) never finds the object without it.
	 */
	private static int writeAttrValues(Long objId, Integer resourceType, Long dmDomainID, Map<Long, Object> values) throws Exception {
		int affectedRows = 0;
		DataObject dataObject = IdpsUtil.getPersistenceLite().constructDataObject();
		for (Map.Entry<Long, Object> value : values.entrySet()) {
			String table = value.getKey() == 118L ? "DirObjRegIntVal" : "DirObjRegStrVal";
			// Attribute 118 is parsed to an Integer from its text, so "1" becomes 1; every other
			// value is stored as its string form.
			Object stored = value.getKey() == 118L ? Integer.valueOf(String.valueOf(value.getValue())) : String.valueOf(value.getValue());
			UpdateQuery updateQuery = new UpdateQueryImpl(table);
			updateQuery.setCriteria(new Criteria(Column.getColumn(table, "OBJ_ID"), objId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "ATTR_ID"), value.getKey(), QueryConstants.EQUAL)));
			updateQuery.setUpdateColumn("VALUE", stored);
			// The update runs first and a row is inserted only when no row matched. Either way,
			// each attribute adds one to the count.
			if (DirectoryQueryutil.executeUpdateQuery(updateQuery, false) == 0) {
				Row row = new Row(table);
				row.set("OBJ_ID", objId);
				row.set("ATTR_ID", value.getKey());
				row.set("VALUE", stored);
				// Rows in the integer table get no domain or resource type columns.
				if (value.getKey() != 118L) {
					row.set("DM_DOMAIN_ID", dmDomainID);
					row.set("DIR_RESOURCE_TYPE", resourceType);
				}
				dataObject.addRow(row);
			}
			affectedRows++;
		}
		// add is called even when every value was updated in place and the data object holds no
		// rows.
		IdpsUtil.getPersistenceLite().add(dataObject);
		return affectedRows;
	}

	private static Criteria memberRelCri(Long objId, long attrId, Long valueObjId) {
		return new Criteria(Column.getColumn("DirObjArrLngVal", "OBJ_ID"), objId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirObjArrLngVal", "ATTR_ID"), attrId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("DirObjArrLngVal", "VALUE"), valueObjId, QueryConstants.EQUAL));
	}

	/**
	 * Returns the number of rows deleted.
	 */
	private static int deleteMembers(Criteria criteria) throws Exception {
		DeleteQuery deleteQuery = new DeleteQueryImpl("DirObjArrLngVal");
		deleteQuery.setCriteria(criteria);
		return DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
	}

	/**
	 * Attribute 102 rows list a group's members, 101 rows an object's groups.
	 */
	private static Row memberRow(Long objId, long attrId, Long valueObjId, Long dmDomainID, Map<Long, Integer> objTypes) {
		Row row = new Row("DirObjArrLngVal");
		row.set("OBJ_ID", objId);
		row.set("ATTR_ID", attrId);
		row.set("VALUE", valueObjId);
		row.set("DM_DOMAIN_ID", dmDomainID);
		// Both types come from the map that runCoreSyncEngine read after step 1, so objects added
		// in step 1 are in it.
		row.set("DIR_RESOURCE_TYPE", objTypes.get(objId));
		row.set("VALUE_DIR_RESOURCE_TYPE", objTypes.get(valueObjId));
		return row;
	}
}
