/*
 * Singleton helper for directory sync. Most product-specific work is sent to the product layer as
 * a DirProdImplRequest through DirectoryProductOpsHandler.invokeProductImpl; this covers feature
 * checks, domain-deletion approval, OAuth re-integration purposes and extra table names. It also
 * finds the GSuite domain row in DMDomain, scoped to the thread's customer in MSP mode, and logs
 * sync data only when a thread-local flag is on. Two lists are cached lazily on the singleton,
 * each filled under a lock and not refetched once it holds entries.
 */
package com.me.idps.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.sync.events.IdpEventConstants;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductOpsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONObject;
import org.json.simple.JSONArray;

public class IdpsUtil extends DmjUtil {

    /**
     * Cache filled by getOauthReIntegPurposes. It is refetched only while it is still empty.
     */
    private final List<OauthState> oauthReIntegPurposes;
    /**
     * Cache of table names filled by getAutoVADisabledTables. After its first call the cache
     * always holds at least the built-in names.
     */
    private final ArrayList<String> autoVADisabledTables = new ArrayList<>();

    protected IdpsUtil() {
    		oauthReIntegPurposes = new ArrayList<>();
	}

    /**
     * The static cache getters reach the instance fields through this factory-held singleton.
     */
    public static IdpsUtil getInstance() {
		return DmFactoryProvider.getSingletonInstance(IdpsUtil.class);
	}

    /**
     * The result is cast to boolean, so a null or non-Boolean reply from the product layer throws
     * instead of returning false.
     */
    public static boolean isFeatureAvailable(String featureKey) throws Exception {
        DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
        dirProdImplRequest.eventType = IdpEventConstants.FEATURE_PARAMS;
        dirProdImplRequest.args = new Object[]{"CHECK_FEATURE_AVAILABILITY", featureKey};
        return (boolean) DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
    }

    /**
     * Same pattern as isFeatureAvailable, but sent with the product-resource event and its own
     * action string.
     */
    public static boolean isFeatureAvailableInProductResource(String featureKey) throws Exception {
        DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
        dirProdImplRequest.eventType = IdpEventConstants.GET_FEATURE_VALUE_FROM_PRODUCT_RESOURCE;
        dirProdImplRequest.args = new Object[]{"CHECK_FEATURE_AVAILABILITY_IN_PRODUCT_RESOURCE", featureKey};
        return (boolean) DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
    }

    /**
     * Any result from the product layer is discarded; only thrown exceptions reach the caller.
     */
    public static void updateFeatureAvailability(String featureKey, boolean value) throws Exception {
        DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
        dirProdImplRequest.eventType = IdpEventConstants.FEATURE_PARAMS;
        dirProdImplRequest.args = new Object[]{"UPDATE_FEATURE_AVAILIBILITY", featureKey, value};
        DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
    }

    /**
     * A DmjAPIException is logged and rethrown unchanged. Any other failure is logged and replaced
     * by an internal-server-error DmjAPIException, so callers see only that type.
     */
    public static void approveDomainDeletion(DomainModel domainModel) {
        try {
            DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
            dirProdImplRequest.domainModel = domainModel;
            dirProdImplRequest.eventType = IdpEventConstants.APPROVE_DOMAIN_DELETION;
            DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
        } catch(DmjAPIException e) {
            IDPSlogger.ERR.log(Level.SEVERE, "exception in deleting domain", e);
            throw e;
        } catch(Exception e) {
            IDPSlogger.ERR.log(Level.SEVERE, "exception in deleting domain", e);
            throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
        }
    }

    /**
     * In MSP mode the row must belong to the thread's customer. The id must be all digits so
     * Long.parseLong cannot fail: "42" is queried, while "" or "abc" is logged and falls through
     * to the unscoped lookup. A valid id with no matching row returns null without any fallback.
     */
    public static Row getGsuiteDomainRow() throws Exception {
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String customerId = CustomerInfoThreadLocal.getCustomerId();
            if (!isStringEmpty(customerId) && customerId.matches("\\d+")) {
                SelectQuery selQuery = new SelectQueryImpl(Table.getTable("DMDomain"));
                selQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));
                selQuery.addSelectColumn(Column.getColumn("DMDomain", "CUSTOMER_ID"));
                selQuery.addSelectColumn(Column.getColumn("DMDomain", "NAME"));
                selQuery.setCriteria(new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), Long.parseLong(customerId), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), IDPconstants.GSUITE_DIRECTORY, QueryConstants.EQUAL)));
                DataObject dobj = DataAccess.get(selQuery);
                if (!dobj.isEmpty()) {
                    // If the criteria match several rows, the first DMDomain row of the DataObject
                    // is returned.
                    return dobj.getRow("DMDomain");
                }
                return null;
            }
            // After this log line control falls through to a lookup by CLIENT_ID alone, with no
            // customer filter.
            IDPSlogger.ASYNCH.log(Level.SEVERE, "is MSP, but couldn't get customerId:{0}", customerId);
        }
        return DBUtil.getRowFromDB("DMDomain", "CLIENT_ID", IDPconstants.GSUITE_DIRECTORY);
    }

    /**
     * Returns null when no GSuite domain row exists.
     */
    public static Long getGsuiteDomainId() throws Exception {
        Row row = IdpsUtil.getGsuiteDomainRow();
        return row != null ? (Long) row.get("DOMAIN_ID") : null;
    }

    /**
     * Static synchronized, so one thread at a time checks and fills the cache. The finally block
     * adds either the product's list or, on failure, just INTEGRATION. If the product returns an
     * empty list, the cache stays empty and the next call asks again.
     */
    public static synchronized List<OauthState> getOauthReIntegPurposes() {
        if (getInstance().oauthReIntegPurposes.isEmpty()) {
            List<OauthState> oauthReIntegPurposes = null;
            try {
                DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
                dirProdImplRequest.eventType = IdpEventConstants.GET_OAUTH_REINTEG_PURPOSES;
                oauthReIntegPurposes = (List<OauthState>) DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
            } catch (Exception e) {
                IDPSlogger.ERR.log(Level.SEVERE, "could not getOauthReIntegPurposes", e);
                oauthReIntegPurposes = Arrays.asList(OAuthStateImpl.INTEGRATION);
            } finally {
                getInstance().oauthReIntegPurposes.addAll(oauthReIntegPurposes);
            }
        }
        // Returns the cached list itself, so changes made by a caller affect every later caller.
        return getInstance().oauthReIntegPurposes;
    }

    /**
     * Logging happens only when the thread-local flag is Boolean.TRUE; null counts as off. Errors
     * while formatting are logged at INFO and never propagate.
     */
    public static void logIdpData(DirectorySyncTokenModel directorySyncTokenModel, String msg, List<? extends IdpObj> pojo) {
        try {
            Boolean isLogEnabled = DirectoryDataLogThreadLocal.isLogsEnabled();
            if ( isLogEnabled != null && isLogEnabled) {
                IDPSlogger.SYNC.log(Level.INFO, "{0} {1}: {2}", new Object[]{msg, directorySyncTokenModel, Arrays.toString(pojo.toArray(new IdpObj[0]))});
            }
        } catch (Exception e) {
            IDPSlogger.SYNC.log(Level.INFO, String.format("Exception, %s %s: %s", msg, directorySyncTokenModel, pojo), e);
        }
    }

    /**
     * An ArrayList is wrapped in an org.json.JSONArray and a JSONObject is pretty-printed. Any
     * other object is logged through its own toString. Failures are swallowed the same way as in
     * logIdpData.
     */
    public static void logADData(DirectorySyncTokenModel directorySyncTokenModel, String msg, Object any) {
        try {
            Boolean isLogEnabled = DirectoryDataLogThreadLocal.isLogsEnabled();
            if ( isLogEnabled != null && isLogEnabled) {
                Object prettyJson = any;
                if (any instanceof ArrayList) {
                    prettyJson = getPrettyJSON(new org.json.JSONArray((ArrayList) any));
                } else if (any instanceof JSONObject) {
                    prettyJson = getPrettyJSON((JSONObject) any);
                }
                IDPSlogger.SYNC.log(Level.INFO, "{0} {1}: {2}", new Object[]{msg, directorySyncTokenModel, prettyJson});
            }
        } catch (Exception e) {
            IDPSlogger.SYNC.log(Level.INFO, String.format("Exception, %s %s: %s", msg, directorySyncTokenModel, any), e);
        }
    }

    /**
     * Returns null, adding no range criteria to the query; the update and delete variants below
     * behave the same.
     */
    public Criteria addSasRangeForDirSelectQuery(SelectQuery selectQuery) {
        return null;
    }

    public Criteria addSasRangeForDirUpdateQuery(UpdateQuery updateQuery) {
        return null;
    }

    public Criteria addSasRangeForDirDeleteQuery(DeleteQuery deleteQuery) {
        return null;
    }

    /**
     * lastSyncTime must be non-null, since it is unboxed. Days are truncated: a sync 3.5 days ago
     * gives 3, which is true when the duration is 7 but false when it is 3, because 3 < 3 fails. A
     * duration of zero or less always returns true.
     */
    public static boolean isLastSyncHappenedWithinTimePeriod(Long lastSyncTime) {
        final long timeDiff = System.currentTimeMillis() - lastSyncTime;
        long timeDiffInDays = TimeUnit.MILLISECONDS.toDays(timeDiff);
        int syncDurationDays = IdpsFactoryProvider.getIdpsProdEnvAPI().getAutoSyncDurationDays();
        IDPSlogger.SYNC.log(Level.INFO, "doLazyResetHandling timeDiff:{0}, timeDiffInDays:{1}, durationDays:{2}", new Object[]{String.valueOf(timeDiff), timeDiffInDays, syncDurationDays});
        return (syncDurationDays <= 0 || timeDiffInDays < syncDurationDays);
    }

    // total length 4-253, labels may not start with '-', TLD of 2-63 letters
    public static boolean isValidFQDN(String domainName){
        // Needs at least one dot, and each label must end in a letter or digit. So "a.co" passes,
        // while "-a.com" and "localhost" fail. A null argument throws.
        return domainName.matches("(?=^.{4,253}$)(^((?!-)[a-zA-Z0-9-]{0,62}[a-zA-Z0-9]\\.)+[a-zA-Z]{2,63}$)");
    }

    /**
     * Instance-synchronized, on a different lock from getOauthReIntegPurposes. The 14 built-in
     * names are upper-cased, but names from the product layer are added exactly as returned.
     */
    public synchronized ArrayList<String> getAutoVADisabledTables(){
        if ( autoVADisabledTables.isEmpty()) {

            ArrayList<String> autoVAdisabledTables = new ArrayList<>(Arrays.asList("DirResRel".toUpperCase(), "DirObjTmp".toUpperCase(),
                    "DirObjTmpDupl".toUpperCase(), "DirObjRegIntVal".toUpperCase(), "DirObjRegStrVal".toUpperCase(),
                    "DirObjArrLngVal".toUpperCase(), "DirObjTmpDuplVal".toUpperCase(), "DirObjTmpDuplAttr".toUpperCase(),
                    "DirObjTmpRegIntVal".toUpperCase(), "DirObjTmpRegStrVal".toUpperCase(), "DirObjTmpArrStrVal".toUpperCase(), "DirTmpAvailableRes".toUpperCase(),
                    "DirectoryEventToken".toUpperCase(), "DirectoryEventDetails".toUpperCase()));
            try {
                DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
                dirProdImplRequest.eventType = IdpEventConstants.GET_AUTO_VA_DISABLED_TABLES;
                ArrayList<String> prodSpecificAutoVAdisabledTables = (ArrayList<String>) DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
                // If the product returns null, addAll throws inside the try and the catch handles
                // it like any other failure, leaving only the built-in names.
                autoVAdisabledTables.addAll(prodSpecificAutoVAdisabledTables);
            } catch (Exception ex) {
                IDPSlogger.ERR.log(Level.SEVERE, null, ex);
            }
            // The field is filled only after the product step finishes, so a failed call still
            // caches the built-in names and the product is not asked again.
            autoVADisabledTables.addAll(autoVAdisabledTables);
        }
        return autoVADisabledTables;
    }

}
