package com.me.idps.core.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.crud.DMDomainListener;
import com.me.idps.core.util.IdpsUtil;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The directory operations the product's own APIs ask for.
 */
public final class DirectoryAPIFacade {

    private DirectoryAPIFacade() {
    }

    /**
     * Sets the DMDomain columns named in the details (keyed by column name) on the row whose
     * DOMAIN_ID they hold, and tells the DMDomain listeners of the update.
     */
    public static void modifyDomainDetails(JSONObject domainDetails) throws Exception {
        Long domainId = domainDetails.getLong("DOMAIN_ID");
        DataObject dobj = IdpsUtil.getPersistenceLite().get("DMDomain", new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        if (dobj == null || !dobj.containsTable("DMDomain")) {
            throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
        }
        Row row = dobj.getFirstRow("DMDomain");
        for (String column : domainDetails.keySet()) {
            if (!"DOMAIN_ID".equals(column)) {
                row.set(column, domainDetails.get(column));
            }
        }
        dobj.updateRow(row);
        IdpsUtil.getPersistenceLite().update(dobj);
        IDPSlogger.AUDIT.log(Level.INFO, "domain {0} details modified: {1}", new Object[]{domainId, domainDetails.keySet()});
        DMDomainListener.announce(DMDomainDataHandler.getDmDomainById(domainId), false);
    }
}
