/*
 * Registers and reads on-premise Active Directory domains by delegating lookups and controller
 * checks to the host's ADAccessHandler singleton and domain storage to DomainDataPopulator. A sync
 * runs through fetchBulkADData. It first checks that the domain controller answers, then fetches
 * each requested resource type in turn and passes each batch to DirectoryDataReceiver, marking
 * which batch is the first and which the last. The other members return fixed policy: users and
 * groups as the default types, a grouping rule used only when groups are synced, no forced full
 * sync and no collate wait. The class holds no instance state.
 */
package com.me.idps.op;

import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.ad.ADAccessHandler;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.crud.DomainDataPopulator;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.queue.adasynch.PreSyncTaskModel;
import com.me.idps.core.sync.asynch.DirectoryDataReceiver;
import com.me.idps.core.sync.delta.SyncObjectListModel;
import com.me.idps.core.util.DirectoryGroupOnConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The on-premise Active Directory (domain type 2), not reached through OAuth: the directory is read
 * through the host's AD access.
 */
public class OnpremiseADAccessProvider implements IdpsAccessAPI
{
	/**
	 * Resource type codes used both for the default sync set and for the group-on configuration.
	 */
	private static final int USER = 2;
	private static final int GROUP = 7;

	@Override
	public String addOrUpdateAD(Long customerID, Long userID, HashMap domainDetails, JSONObject domainProps)
	{
		try {
			// The copy goes into a Properties table, which rejects null keys and values. A null
			// entry in domainDetails therefore throws here and ends in the catch, giving "false".
			Properties props = new Properties();
			props.putAll(domainDetails);
			// These puts come after putAll, so they override any CLIENT_ID, CUSTOMER_ID or
			// IS_AD_DOMAIN entry the caller passed in domainDetails.
			props.put("CLIENT_ID", getDomainType());
			props.put("CUSTOMER_ID", customerID);
			props.put("IS_AD_DOMAIN", String.valueOf(true));
			// Gives "true" only when the populator returns a non-empty result. An empty result or
			// any exception gives "false".
			return String.valueOf(!DomainDataPopulator.addOrUpdateDMManagedDomain(props).isEmpty());
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
			return String.valueOf(false);
		}
	}

	/**
	 * AD domains have no OAuth client metadata, so the query is left as it is.
	 */
	@Override
	public SelectQuery configureSelectQuery(SelectQuery selectQuery, Long customerID, Long userID, Long dmDomainID)
	{
		return selectQuery;
	}

	@Override
	public void handleSuccess(String dmDomainName, Long customerID, Long dmDomainID)
	{
		IDPSlogger.AUDIT.log(Level.INFO, "AD domain {0} of customer {1} added", new Object[]{dmDomainName, customerID});
	}

	@Override
	public List getAvailableADObjectList(String netBIOSName, int resourceType, List listAttributes, String filter, Long customerID) throws Exception
	{
		return ADAccessHandler.getInstance().search(netBIOSName, resourceType, listAttributes, filter, customerID);
	}

	@Override
	public void fetchBulkADData(DomainModel domainModel, SyncObjectListModel syncObjects, boolean doFullSync) throws Exception
	{
		// The reachability check comes before any fetch, so an unreachable controller fails the
		// whole sync before any batch reaches the receiver.
		if (!isADDomainReachable(domainModel)) {
			IDPSlogger.SYNC.log(Level.WARNING, "domain controller of {0} not reachable", domainModel.getName());
			throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
		}
		List<Integer> types = syncObjects.getSyncObjectTypes();
		// An indexed loop is used so the receiver can be told the position of each batch. For
		// types [2, 7], the first call is flagged first only and the second call last only. A
		// single type is flagged both first and last. An empty list makes no calls at all.
		for (int i = 0; i < types.size(); i++) {
			// Null attributes and a null filter are passed, so the search uses whatever defaults
			// ADAccessHandler applies.
			List<Properties> objects = getAvailableADObjectList(domainModel.getName(), types.get(i), null, null, domainModel.getCustomerId());
			DirectoryDataReceiver.proccessFetchedADData(new ArrayList<>(objects), domainModel.getName(), domainModel.getCustomerId(), types.get(i), i == 0, i == types.size() - 1);
		}
	}

	@Override
	public boolean isADDomainReachable(DomainModel domainModel)
	{
		return ADAccessHandler.getInstance().isDomainControllerReachable(domainModel.getName(), domainModel.getCustomerId());
	}

	@Override
	public int getResourceType(int resType)
	{
		// AD resource types pass through unchanged.
		return resType;
	}

	@Override
	public List<DirectoryGroupOnConfig> getGroupOnProps(List<Integer> objectsToBeSynced)
	{
		List<DirectoryGroupOnConfig> groupOnDetails = new ArrayList<>();
		// The group-on entry is added only when groups are among the types to sync. Otherwise the
		// list comes back empty.
		if (objectsToBeSynced.contains(GROUP)) {
			groupOnDetails.add(new DirectoryGroupOnConfig(102L, GROUP, Arrays.asList(GROUP, USER)));
		}
		return groupOnDetails;
	}

	@Override
	public Set<Integer> getDefaultSyncObjectTypes()
	{
		// A new mutable set is built on each call, so callers may change it.
		return new HashSet<>(Arrays.asList(USER, GROUP));
	}

	@Override
	public boolean alwaysDoFullSync()
	{
		return false;
	}

	@Override
	public boolean handleError(DomainModel domainModel, Throwable thrown, String errorType)
	{
		IDPSlogger.ERR.log(Level.SEVERE, "AD domain " + domainModel.getName() + " : " + errorType, thrown);
		// Every error is logged and reported as false.
		return false;
	}

	@Override
	public PreSyncTaskModel preSyncOperations(DomainModel domainModel, PreSyncTaskModel preSyncTaskModel, org.json.simple.JSONArray directoryData)
	{
		// Only the directory data differs on the rebuilt copy. All other pre-sync settings carry
		// over.
		return preSyncTaskModel.toBuilder().setDirectoryData(directoryData).build();
	}

	@Override
	public int getDomainType()
	{
		return IDPconstants.STANDLAONE_ON_PREMISE_AD;
	}

	@Override
	public IdpObj getObjDetails(Long customerId, Long domainId, String tenantId, String guid, int resType) throws Exception
	{
		// Single-object lookup is not supported for this domain type and always throws.
		throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
	}

	/**
	 * Any first count is accepted.
	 */
	@Override
	public int minExpectedParity(Long dmDomainID)
	{
		return -1;
	}

	@Override
	public int getCollateWaitTime()
	{
		return 0;
	}
}
