/*
 * Runs as a singleton async request that polls the database for active account sessions tied to
 * identity-provider user mappings. For each login it asks the domain's access API for the user's
 * current details. The loop continues while sessions are found and checks each login at most once
 * per wait period, tracked in a per-login timestamp map. Between passes it sleeps on a shared
 * lock, and notifyMonitor wakes that sleep early. The period defaults to fifteen minutes, or
 * thirty seconds when DmjUtil.isCsez() is true, and framework configuration can override it.
 */
package com.me.idps.op.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;
import com.me.ems.onpremise.uac.core.CoreUserUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.obj.IdpUser;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.IdpsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Background task that rechecks the users of active OAuth sessions against their identity
 * provider. It disables the login account when the user is missing or its status is not ACTIVE.
 */
final class OauthSessionMonitor extends AsyncExecReq<Object> implements DmSingletonIndicator {

    /**
     * Lock shared by the polling wait and notifyMonitor; notifyAll on it cuts the current wait
     * short.
     */
    private final Object waitObj = new Object();

    private final CoreUserUtil coreUserUtil = new CoreUserUtil();

    /**
     * Maps a login id to the millisecond time of its last provider check. It is used only from
     * processData, and nothing in this class removes entries.
     */
    private final HashMap<Long, Long> lastCheckAtMap = new HashMap<>();

    /**
     * The constructor is private, so the login handler obtains the instance through
     * DmFactoryProvider.getSingletonInstance.
     */
    private OauthSessionMonitor() {
        super(IdpOpOauthTpeId.getInstance().oauthSessionMonitor, false);
        setMonotonous(true);
    }

    /**
     * Holds the values read for one active login row. Fields carry ByteSerial ids for ByteAble
     * serialization, so a new field needs its own id.
     */
    private static final class ActiveOAuthLoginSessionModel implements ByteAble {

        @ByteSerial(id = 1)
        private final String guid;

        @ByteSerial(id = 2)
        private final long custId;

        @ByteSerial(id = 3)
        private final long loginId;

        @ByteSerial(id = 4)
        private final long domainId;

        @ByteSerial(id = 5)
        private final int domainType;

        @ByteSerial(id = 6)
        private final String tenantId;

        private ActiveOAuthLoginSessionModel(String guid, long custId, long loginId, long domainId, int domainType, String tenantId) {
            this.guid = guid;
            this.custId = custId;
            this.loginId = loginId;
            this.domainId = domainId;
            this.domainType = domainType;
            this.tenantId = tenantId;
        }

        private String getGuid() {
            return guid;
        }

        private long getCustId() {
            return custId;
        }

        private long getLoginId() {
            return loginId;
        }

        private long getDomainId() {
            return domainId;
        }

        private int getDomainType() {
            return domainType;
        }

        private String getTenantId() {
            return tenantId;
        }

        @Override
        public String toString() {
            // Pretty JSON keeps the session dumps in the monitor's warning and error logs
            // readable.
            return IdpsUtil.getPrettyJSON(toJson());
        }
    }

    @Override
    @SuppressWarnings("SleepWhileInLoop")
    public Object processData() {
        // Keeps polling while active OAuth sessions exist; the first pass always waits once before rechecking.
        boolean loop = true;
        boolean firstLoop = true;
        final long waitTime = getWaitFrequency();
        while (loop) {
            // Reset on each pass and set back only by a non-null session. Example: if the first
            // pass is empty, the firstLoop branch forces one wait; if the second pass is also
            // empty, the loop exits.
            loop = false;
            List<ActiveOAuthLoginSessionModel> activeOauthSessions = getActiveOauthSessions();
            if (!activeOauthSessions.isEmpty()) {
                final ActiveOAuthLoginSessionModel[] activeOAuthLoginSessionAr = activeOauthSessions.toArray(new ActiveOAuthLoginSessionModel[0]);
                IDPSlogger.OAUTH.log(Level.INFO, "activeOAuthLoginSessionAr:{0}", Arrays.toString(activeOAuthLoginSessionAr));
                // Iterates the list; the array copy above exists only for the log line.
                for (ActiveOAuthLoginSessionModel activeOAuthLoginSessionModel : activeOauthSessions) {
                    if (activeOAuthLoginSessionModel != null) {
                        loop = true;
                        try {
                            long loginId = activeOAuthLoginSessionModel.getLoginId();
                            Long lastCheckAt = lastCheckAtMap.get(loginId);
                            // Uses a strict greater-than. Example: with waitTime 900000, a login
                            // checked at t=0 is skipped by a pass woken early at t=300000 and is
                            // rechecked on a pass at t=900001 or later.
                            if (lastCheckAt == null || System.currentTimeMillis() - lastCheckAt > waitTime) {
                                String guid = activeOAuthLoginSessionModel.getGuid();
                                long custId = activeOAuthLoginSessionModel.getCustId();
                                long domainId = activeOAuthLoginSessionModel.getDomainId();
                                String tId = activeOAuthLoginSessionModel.getTenantId();
                                int domainType = activeOAuthLoginSessionModel.getDomainType();
                                IdpUser idpUser = (IdpUser) IdpsFactoryProvider.getIdpsAccessAPI(domainType).getObjDetails(custId, domainId, tId, guid, 2);
                                // A null user or any status other than ACTIVE disables the whole
                                // login account, not just the one session.
                                if (idpUser == null || idpUser.getStatus() != DirectoryConstants.ACTIVE) {
                                    IDPSlogger.OAUTH.log(Level.WARNING, "killing sessions for {0}", activeOAuthLoginSessionModel);
                                    coreUserUtil.disableAccount(loginId);
                                }
                                // Stored only when the lookup succeeds, including after a disable;
                                // if getObjDetails throws, no timestamp is kept and the login is
                                // retried on the next pass.
                                lastCheckAtMap.put(loginId, System.currentTimeMillis());
                            }
                        } catch (Exception e) {
                            String logMsg = DmjUtil.getErrLogMsgWithArgs("exception checking objStatus for {0}", new Object[] {activeOAuthLoginSessionModel});
                            IDPSlogger.OAUTH.log(Level.SEVERE, logMsg, e);
                        }
                    }
                }
            } else if (firstLoop) {
                loop = true;
            }
            if (firstLoop) {
                firstLoop = false;
            }
            if (loop) {
                // Skipped once loop is false, so the method returns without a final sleep.
                waitOrNotify(false, waitTime);
            }
        }

        return null;
    }

    /**
     * Returns milliseconds: 900000 by default, or 30000 under isCsez. Any
     * opSettings.sessionMonitorFrequency value other than -1 replaces it, also read as
     * milliseconds; for example, 60000 means one minute. A value of 0 makes Object.wait block
     * until notifyMonitor is called.
     */
    private long getWaitFrequency() {
        long waitTime = TimeUnit.MINUTES.toMillis(15L);
        if (DmjUtil.isCsez()) {
            waitTime = TimeUnit.SECONDS.toMillis(30L);
        }
        final JSONObject frameworkConfig = FrameworkConfigurations.getFrameworkConfigurations();
        if (frameworkConfig != null && frameworkConfig.has("opSettings")) {
            final JSONObject oauthSettings = frameworkConfig.getJSONObject("opSettings");
            final long customSessionMonitorFrequency = oauthSettings.optLong("sessionMonitorFrequency", -1);
            if (customSessionMonitorFrequency != -1) {
                waitTime = customSessionMonitorFrequency;
            }
        }
        return waitTime;
    }

    private List<ActiveOAuthLoginSessionModel> getActiveOauthSessions() {
        List<ActiveOAuthLoginSessionModel> list = new ArrayList<>();
        try {
            // The inner joins keep only ACTIVE account sessions that have an HTTP session and
            // whose account maps to an IdP user object in a managed domain.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaAccSession"));
            selectQuery.addJoin(new Join("AaaAccSession", "AaaAccHttpSession", new String[]{"SESSION_ID"}, new String[]{"SESSION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaAccount", "IdpUserLoginMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("IdpUserLoginMapping", "DirResRel", new String[]{"OBJ_ID"}, new String[]{"OBJ_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DirResRel", "DMDomain", new String[]{"DM_DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("DirResRel", "GUID"));
            selectQuery.addSelectColumn(Column.getColumn("DirResRel", "OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DirResRel", "DM_DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CLIENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DMDomain", "TENANT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IdpUserLoginMapping", "OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IdpUserLoginMapping", "LOGIN_ID"));
            DataObject dataObject = DmjUtil.getPersistenceLite().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // Rows are driven by IdpUserLoginMapping; the related DirResRel and DMDomain rows
                // are found within the same result by object id and then by domain id.
                Iterator<Row> iterator = dataObject.getRows("IdpUserLoginMapping");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    long objId = row.getLong("OBJ_ID");
                    long loginId = row.getLong("LOGIN_ID");
                    Row dirResRelRow = dataObject.getRow("DirResRel", new Criteria(Column.getColumn("DirResRel", "OBJ_ID"), objId, QueryConstants.EQUAL));
                    String guid = dirResRelRow.getString("GUID");
                    long domainId = dirResRelRow.getLong("DM_DOMAIN_ID");
                    Row dmDomainRow = dataObject.getRow("DMDomain", new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                    int domainType = dmDomainRow.getInt("CLIENT_ID");
                    long customerId = dmDomainRow.getLong("CUSTOMER_ID");
                    String tenantId = dmDomainRow.getString("TENANT_ID");
                    final ActiveOAuthLoginSessionModel activeOAuthLoginSessionModel = new ActiveOAuthLoginSessionModel(guid, customerId, loginId, domainId, domainType, tenantId);
                    list.add(activeOAuthLoginSessionModel);
                }
            }
        } catch (Exception e) {
            // Any failure, including one in the row lookups, is logged and returns whatever was
            // collected so far, possibly an empty list.
            IDPSlogger.OAUTH.log(Level.SEVERE, "Exception in getting Active Sesssion : " + e);
        }
        return list;
    }

    /**
     * Object.wait and notifyAll both require holding waitObj's monitor, so both paths run inside
     * the synchronized block. The wait can end before waitTime on a notify or a spurious wakeup.
     * Exceptions, including interruption, are logged and swallowed so the caller's loop carries
     * on.
     */
    private void waitOrNotify(final boolean isNotify, long waitTime) {
        try {
            long synchronizationStart = System.currentTimeMillis();
            IDPSlogger.OAUTH.log(Level.INFO, "attempting synchronization");
            long synchronizationObtained;
            synchronized (waitObj) {
                synchronizationObtained = System.currentTimeMillis();
                logDuration(synchronizationStart, synchronizationObtained, "synchronization obtained in {0}:{1}");
                if (!isNotify) {
                    IDPSlogger.OAUTH.log(Level.INFO, "going into wait for {0}", DmjUtil.formatDurationMS(waitTime));
                    waitObj.wait(waitTime);
                    IDPSlogger.OAUTH.log(Level.INFO, "getting out of wait");
                } else {
                    IDPSlogger.OAUTH.log(Level.INFO, "going into notify");
                    waitObj.notifyAll();
                    IDPSlogger.OAUTH.log(Level.INFO, "finished notifying");
                }
            }
            long waitNotifyObtained = System.currentTimeMillis();
            logDuration(synchronizationObtained, waitNotifyObtained, (isNotify ? "notify" : "wait") + " held for {0}:{1}");
        } catch (Exception e) {
            IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
        }
    }

    /**
     * Fills placeholder {0} with the raw millisecond count and {1} with the formatted duration.
     */
    private void logDuration(final long start, final long end, final String message) {
        long duration = end - start;
        IDPSlogger.OAUTH.log(Level.INFO, message, new Object[] {String.valueOf(duration), DmjUtil.formatDurationMS(duration)});

    }

    /**
     * The -1 is ignored because the notify path never uses the wait time.
     */
    void notifyMonitor() {
        waitOrNotify(true, -1);
    }
}
