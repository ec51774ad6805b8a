package com.me.idps.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.IdpQueueTaskModel;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.sync.asynch.DirectorySequenceAsynchImpl;
import com.me.idps.core.sync.asynch.DirectorySyncThreadLocal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;

public class DirectoryUtil extends IdpsUtil {

	private static final String GLOBAL_COLL_STATUS_CACHE = "dirGlobalCollStatus";
	private static final AtomicLong FILE_SEQ = new AtomicLong();
	// One folder per process: token ids restart with a new database, and no sync outlives its process.
	private static final File SYNC_DATA_ROOT = new File(System.getProperty("java.io.tmpdir"), "idps-sync-data-" + UUID.randomUUID());// No I18N

	private DirectoryUtil() {
	}

	public static void addTaskToQueue(IdpQueueTaskModel task) {
		IDPSlogger.QUEUE.log(Level.INFO, "adding {0} to {1}", new Object[] { task.getTaskType(), task.getQueueName() });
		DmjQData.getInstance().addToQueue(task);
	}

	public static void addTaskToQueue(IdpQTaskType taskType, DirectorySyncTokenModel dstm) {
		addTaskToQueue(IdpQueueTaskModel.newBuilder(DmjQueueTaskModel.newBuilder().setTaskType(taskType)).setDirectorySyncTokenModel(dstm).build());
	}

	/**
	 * Starts a sync of the domain: a new sync token and a retrieval task the sync engine picks up.
	 * A domain whose sync is already running or queued is left alone. A full sync is done when
	 * asked for or when the provider always does one.
	 */
	public static void syncDomain(DomainModel domainModel, boolean doFullSync) throws Exception {
		Long dmDomainID = domainModel.getDomainId();
		if (!DirectorySequenceAsynchImpl.checkDomainSyncReady(dmDomainID, domainModel.getName(), true)) {
			IDPSlogger.SYNC.log(Level.INFO, "sync of {0} {1} already in progress", new Object[] { String.valueOf(dmDomainID), domainModel.getName() });
			return;
		}
		IdpsAccessAPI idpsAccessAPI = IdpsFactoryProvider.getIdpsAccessAPI(domainModel.getClientId());
		int syncType = (doFullSync || idpsAccessAPI.alwaysDoFullSync()) ? DirectoryConstants.FULL_SYNC : DirectoryConstants.DIFF_SYNC;
		// getNewSyncToken leaves the new token on this thread; the caller's own model is put back.
		DirectorySyncTokenModel callerDstm = DirectorySyncThreadLocal.getDirectorySyncTokenModel();
		DirectorySyncTokenModel dstm;
		try {
			dstm = DirectorySequenceAsynchImpl.getNewSyncToken(domainModel, syncType, null, "syncDomain");
		} finally {
			DirectorySyncThreadLocal.setDirectorySyncTokenModel(callerDstm);
		}
		DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID, "FETCH_STATUS", 951);
		addTaskToQueue(IdpQTaskType.AD_RETR_SYNC_NOW, dstm);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Boolean> getGlobalCollStatus() {
		HashMap<String, Boolean> collStatus = (HashMap<String, Boolean>) ApiFactoryProvider.getCacheAccessAPI().getCache(GLOBAL_COLL_STATUS_CACHE, 2);
		return collStatus != null ? collStatus : new HashMap<String, Boolean>();
	}

	/**
	 * Whether the sync engine may still run queries for this collation: true from collation until
	 * the collation ends or is revoked.
	 */
	public static synchronized Boolean canExecQuery(Long dmDomainId, Long collationId) {
		return Boolean.TRUE.equals(getGlobalCollStatus().get(dmDomainId + "_" + collationId));
	}

	public static synchronized void updateGlobalCollStatus(Long dmDomainId, String collationId, boolean status) {
		HashMap<String, Boolean> collStatus = getGlobalCollStatus();
		String key = dmDomainId + "_" + collationId;
		if (status) {
			collStatus.put(key, Boolean.TRUE);
		} else {
			collStatus.remove(key);
		}
		ApiFactoryProvider.getCacheAccessAPI().putCache(GLOBAL_COLL_STATUS_CACHE, collStatus, 2);
	}

	public static String generateSourceHintKey(Long domainId, Long syncTokenId) {
		return "DIR_SYNC_SOURCE_HINT_" + domainId + "_" + syncTokenId;// No I18N
	}

	/**
	 * DirResRel rows with their string and integer attribute rows, so one DataObject holds all
	 * three tables.
	 */
	public static SelectQuery getObjectAttriutesQuery(Criteria criteria) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel"));
		selectQuery.addJoin(new Join("DirResRel", "DirObjRegStrVal", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("DirResRel", "DirObjRegIntVal", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DirResRel", "OBJ_ID"), Column.getColumn("DirResRel", "GUID"), Column.getColumn("DirResRel", "RESOURCE_ID"), Column.getColumn("DirResRel", "DM_DOMAIN_ID"), Column.getColumn("DirResRel", "DIR_RESOURCE_TYPE"), Column.getColumn("DirObjRegStrVal", "OBJ_ID"), Column.getColumn("DirObjRegStrVal", "ATTR_ID"), Column.getColumn("DirObjRegStrVal", "VALUE"), Column.getColumn("DirObjRegIntVal", "OBJ_ID"), Column.getColumn("DirObjRegIntVal", "ATTR_ID"), Column.getColumn("DirObjRegIntVal", "VALUE")));
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}

	public static String getSyncTypeValueInString(Integer syncType) {
		if (syncType != null && syncType == DirectoryConstants.FULL_SYNC) {
			return "FULL_SYNC";// No I18N
		} else if (syncType != null && syncType == DirectoryConstants.DIFF_SYNC) {
			return "DIFF_SYNC";// No I18N
		}
		return String.valueOf(syncType);
	}

	public static String getSyncStatusInString(Object syncStatus) {
		switch (String.valueOf(syncStatus)) {
		case "951":
			return "CONNECTION_QUERY";// No I18N
		case "941":
			return "TEMP_INJECTION";// No I18N
		case "931":
			return "SYNC_ENGINE";// No I18N
		case "921":
			return "DB_OPERATION";// No I18N
		case "911":
			return "SUSPENDED";// No I18N
		default:
			return String.valueOf(syncStatus);
		}
	}

	/**
	 * Folder holding the posted batches of one sync token until its temp injection reads them.
	 */
	public static File getSyncDataDir(Long syncTokenId) {
		return new File(SYNC_DATA_ROOT, String.valueOf(syncTokenId));
	}

	/**
	 * Writes into the folder of the current thread's sync token. Names sort in write order; the file
	 * is written under a temporary name and then renamed, so a reader never sees a partial batch.
	 */
	public static String writeDataIntoFileForProcessingLater(byte[] data) throws IOException {
		File dir = getSyncDataDir(DirectorySyncThreadLocal.getDirectorySyncTokenModel().getSyncTokenId());
		Files.createDirectories(dir.toPath());
		String name = String.format("%019d", FILE_SEQ.incrementAndGet());
		File tmpFile = new File(dir, name + ".tmp");// No I18N
		File dataFile = new File(dir, name + ".json");// No I18N
		Files.write(tmpFile.toPath(), data);
		Files.move(tmpFile.toPath(), dataFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return dataFile.getAbsolutePath();
	}

	public static byte[] readAndDeleteFile(String filePath, MutableLong readStart, MutableLong readEnd, MutableLong deleteStart, MutableLong deleteEnd, MutableInt fileSize) throws IOException {
		File file = new File(filePath);
		readStart.setValue(System.currentTimeMillis());
		byte[] data = Files.readAllBytes(file.toPath());
		readEnd.setValue(System.currentTimeMillis());
		fileSize.setValue(data.length);
		deleteStart.setValue(System.currentTimeMillis());
		Files.delete(file.toPath());
		deleteEnd.setValue(System.currentTimeMillis());
		return data;
	}
}
