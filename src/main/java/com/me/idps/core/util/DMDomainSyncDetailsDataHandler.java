package com.me.idps.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.idps.core.IDPSlogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Reads and writes a domain's DMDomainSyncDetails row.
 */
public class DMDomainSyncDetailsDataHandler {

    private DMDomainSyncDetailsDataHandler() {
    }

    /**
     * The column's value, or null when the domain has no sync details row.
     */
    public static Object getDMdomainSyncDetail(Long dmDomainId, String column) throws DataAccessException {
        Row row = getSyncDetails(dmDomainId).getFirstRow("DMDomainSyncDetails");
        return row != null ? row.get(column) : null;
    }

    public static void addOrUpdateADDomainSyncDetails(Long dmDomainId, String column, Object value) throws DataAccessException {
        HashMap<String, Object> values = new HashMap<>();
        values.put(column, value);
        addOrUpdateADDomainSyncDetails(dmDomainId, values);
    }

    /**
     * Sets the given columns on the domain's row, adding the row when it does not exist yet.
     * Synchronized so that two first writes for a domain do not both insert.
     */
    public static synchronized void addOrUpdateADDomainSyncDetails(Long dmDomainId, HashMap<String, Object> values) throws DataAccessException {
        DataObject dobj = getSyncDetails(dmDomainId);
        Row row = dobj.getFirstRow("DMDomainSyncDetails");
        if (row == null) {
            row = new Row("DMDomainSyncDetails");
            row.set("DM_DOMAIN_ID", dmDomainId);
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            row.set(entry.getKey(), entry.getValue());
        }
        IdpsUtil.getPersistenceLite().update(dobj);
        IDPSlogger.SYNC.log(Level.INFO, "domain {0} sync details set: {1}", new Object[]{dmDomainId, values});
    }

    private static DataObject getSyncDetails(Long dmDomainId) throws DataAccessException {
        return IdpsUtil.getPersistenceLite().get("DMDomainSyncDetails", new Criteria(Column.getColumn("DMDomainSyncDetails", "DM_DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL));
    }
}
