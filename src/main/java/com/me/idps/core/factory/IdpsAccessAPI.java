/*
 * Declares the operations the module calls on one directory type for integration, sync and
 * lookups, and IdpsFactoryProvider picks the implementation by domain type. The LDAP-style lookups
 * have defaults that report no membership, empty results and a failed password check, so other
 * directories implement only the integration and sync methods. The result of getOAuthType is
 * passed to IdpsFactoryProvider.getOauthImpl to find the OAuth side of the same provider.
 */
package com.me.idps.core.factory;

import com.adventnet.ds.query.SelectQuery;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.queue.adasynch.PreSyncTaskModel;
import com.me.idps.core.sync.delta.SyncObjectListModel;
import com.me.idps.core.util.DirectoryGroupOnConfig;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * Directory access of one domain type, looked up through IdpsFactoryProvider.getIdpsAccessAPI.
 */
public interface IdpsAccessAPI {

    /**
     * 0 or less for a directory that is not reached through OAuth.
     */
    default int getOAuthType() {
        return -1;
    }

    /**
     * OauthUtil.doOauthIntegration treats only the string "true" as success. A null answer from an
     * OAuthAccessAPI makes it add the DMDomain row itself, and any other answer fails the
     * integration.
     */
    String addOrUpdateAD(Long customerID, Long userID, HashMap domainDetails, JSONObject domainProps);

    SelectQuery configureSelectQuery(SelectQuery selectQuery, Long customerID, Long userID, Long dmDomainID);

    /**
     * doOauthIntegration calls this after the domain row, its tokens and its sync details are
     * stored, and before the DMDomain listeners are told.
     */
    void handleSuccess(String dmDomainName, Long customerID, Long dmDomainID);

    // Look-ups only an LDAP directory answers.
    default boolean isUserMemberOfAnyGroup(String netBIOSName, String domainUserName, String emailAddress, String domainPassword, List<String> distinguishedNames, List<String> guids, Long customerID) throws Exception {
        return false;
    }

    default List getAvailableADObjectList(String netBIOSName, int resourceType, List listAttributes, String filter, Long customerID) throws Exception {
        return new ArrayList();
    }

    default Properties getThisADObjectProperties(String netBIOSName, int resourceType, List listAttributes, String name, Long customerID) throws Exception {
        return new Properties();
    }

    default Properties getThisADUserProperties(String netBIOSName, String userName, String password, List listAttributes, Long customerID) {
        return new Properties();
    }

    default boolean validatePassword(String netBIOSName, String userName, String password, Long customerID) {
        return false;
    }

    /**
     * Defaults to true, so a directory with no reachability check is treated as reachable.
     */
    default boolean isADDomainReachable(DomainModel domainModel) {
        return true;
    }

    default void doHealthCheck(Connection connection) {
    }

    void fetchBulkADData(DomainModel domainModel, SyncObjectListModel syncObjects, boolean doFullSync) throws Exception;

    int getResourceType(int resType);

    List<DirectoryGroupOnConfig> getGroupOnProps(List<Integer> objectsToBeSynced);

    Set<Integer> getDefaultSyncObjectTypes();

    boolean alwaysDoFullSync();

    boolean handleError(DomainModel domainModel, Throwable thrown, String errorType);

    PreSyncTaskModel preSyncOperations(DomainModel domainModel, PreSyncTaskModel preSyncTaskModel, org.json.simple.JSONArray directoryData);

    int getDomainType();

    IdpObj getObjDetails(Long customerId, Long domainId, String tenantId, String guid, int resType) throws Exception;

    int minExpectedParity(Long dmDomainID);

    int getCollateWaitTime();
}
