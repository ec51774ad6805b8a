package com.me.idps.core.sync.asynch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.queue.adasynch.PreSyncTaskModel;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryAttributeConstants;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Entry point of the directory data a provider fetches. Each posted batch is counted on the sync
 * token, handed to the provider's pre-sync step and written to the token's data folder; the
 * temp injection later moves the folder's batches into DirObjTmp.
 */
public final class DirectoryDataReceiver {

	private DirectoryDataReceiver() {
	}

	/**
	 * Called by the provider on the retrieval task's thread, which holds the sync's token model.
	 * Elements are Maps, one per directory object. A post moves the token to 941 (data being
	 * received); isFirst and isLast raise FIRST_COUNT and LAST_COUNT, which collation waits to see
	 * equal.
	 */
	public static void proccessFetchedADData(ArrayList<?> directoryData, String domainName, Long customerId, int resourceType, boolean isFirst, boolean isLast) throws Exception {
		DirectorySyncTokenModel dstm = DirectorySyncThreadLocal.getDirectorySyncTokenModel();
		DomainModel domainModel = dstm.getDomainModel();
		long postedAt = System.currentTimeMillis();
		JSONArray postedData = new JSONArray();
		for (Object directoryObject : directoryData) {
			JSONObject json = new JSONObject();
			json.putAll((Map<?, ?>) directoryObject);
			if (!json.containsKey(DirectoryAttributeConstants.RESOURCE_TYPE)) {
				json.put(DirectoryAttributeConstants.RESOURCE_TYPE, resourceType);
			}
			postedData.add(json);
		}
		PreSyncTaskModel preSyncTaskModel = PreSyncTaskModel.newBuilder().setResType(resourceType).setFirstList(isFirst).setLastList(isLast).setCurrentBatchPostedAt(postedAt).build();
		preSyncTaskModel = IdpsFactoryProvider.getIdpsAccessAPI(domainModel.getClientId()).preSyncOperations(domainModel, preSyncTaskModel, postedData);
		JSONArray preProcessedData = preSyncTaskModel.getDirectoryData();
		String dataPath = preProcessedData.isEmpty() ? null : dstm.writeFile(preProcessedData.toJSONString().getBytes(StandardCharsets.UTF_8));

		List<DirSyncTokenUpdationReq> updationReqs = new ArrayList<>();
		updationReqs.add(new DirSyncTokenUpdationReq("STATUS_ID", 941));
		updationReqs.add(new DirSyncTokenUpdationReq("POSTED_COUNT", postedData.size(), true));
		updationReqs.add(new DirSyncTokenUpdationReq("PRE_PROCESSED_COUNT", preProcessedData.size(), true));
		updationReqs.add(new DirSyncTokenUpdationReq("CURRENT_BATCH_POSTED_AT", postedAt));
		if (isFirst) {
			updationReqs.add(new DirSyncTokenUpdationReq("FIRST_COUNT", 1, true));
		}
		if (isLast) {
			updationReqs.add(new DirSyncTokenUpdationReq("LAST_COUNT", 1, true));
		}
		// Only a token still receiving data takes the batch; a suspended or collated one does not.
		Criteria receivingCri = new Criteria(Column.getColumn("DirectorySyncDetails", "STATUS_ID"), new Integer[] { 951, 941 }, QueryConstants.IN);
		DirectorySequenceAsynchImpl.updateDirectorySyncDetails(null, dstm.getSyncTokenId(), receivingCri, null, updationReqs, false);
		if (isFirst) {
			DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(domainModel.getDomainId(), "FETCH_STATUS", 941);
		}
		IDPSlogger.SYNC.log(Level.INFO, "received {0} objects of type {1} for {2}, first:{3} last:{4} file:{5}", new Object[] { postedData.size(), resourceType, domainName, isFirst, isLast, dataPath });
		if (dataPath != null) {
			DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_TEMP_TEMP_INJECT, dstm);
		} else if (isLast) {
			DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_PROC_TEMP_INJECTED, dstm);
		}
	}

	/**
	 * Moves every batch waiting in the token's data folder into DirObjTmp, one row per object, in
	 * the order they were written, then refreshes the token's received count.
	 */
	public static void injectPostedData(DirectorySyncTokenModel dstm) throws Exception {
		Long syncTokenId = dstm.getSyncTokenId();
		Long dmDomainId = dstm.getDomainModel().getDomainId();
		File[] dataFiles = DirectoryUtil.getSyncDataDir(syncTokenId).listFiles((dir, name) -> name.endsWith(".json"));
		if (dataFiles == null || dataFiles.length == 0) {
			return;
		}
		Arrays.sort(dataFiles);
		for (File dataFile : dataFiles) {
			long injectStart = System.currentTimeMillis();
			byte[] data;
			try {
				data = (byte[]) dstm.readAndDeleteFile(dataFile.getAbsolutePath());
			} catch (NoSuchFileException ex) {
				continue;
			}
			JSONArray directoryObjects = (JSONArray) new JSONParser().parse(new String(data, StandardCharsets.UTF_8));
			DataObject dataObject = IdpsUtil.getPersistenceLite().constructDataObject();
			for (Object directoryObject : directoryObjects) {
				JSONObject json = (JSONObject) directoryObject;
				Row row = new Row("DirObjTmp");
				row.set("SYNC_TOKEN_ID", syncTokenId);
				row.set("DM_DOMAIN_ID", dmDomainId);
				row.set("GUID", json.get(DirectoryAttributeConstants.GUID) != null ? String.valueOf(json.get(DirectoryAttributeConstants.GUID)) : null);
				row.set("DIR_RESOURCE_TYPE", Integer.valueOf(String.valueOf(json.get(DirectoryAttributeConstants.RESOURCE_TYPE))));
				row.set("VALUE", json.toJSONString());
				dataObject.addRow(row);
			}
			if (!directoryObjects.isEmpty()) {
				IdpsUtil.getPersistenceLite().add(dataObject);
			}
			dstm.incrementTempOps(directoryObjects.size(), System.currentTimeMillis() - injectStart);
			DirectorySequenceAsynchImpl.updateReceivedCount(dmDomainId, syncTokenId, System.currentTimeMillis());
		}
		DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_PROC_TEMP_INJECTED, dstm);
	}
}
