/*
 * Reads rows of the DMDomain table through the lite persistence layer and turns them into
 * DomainModel objects. Every lookup goes through toBuilder, which copies the same seven columns.
 * The single-row lookups share getFirstDomain, which keeps only the first matching row. Lookups
 * that declare DataAccessException pass it on, while getDmDomainById and getDmDomains log it and
 * rethrow it as an internal server error DmjAPIException.
 */
package com.me.idps.core.crud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.util.IdpsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Reads DMDomain rows into DomainModels. A domain that is not found gives null, except in
 * getDmDomainById.
 */
public class DMDomainDataHandler {

    private DMDomainDataHandler() {
    }

    public static DomainModel getDmDomainById(Long domainId) {
        try {
            DomainModel domainModel = getVitalsDmDomainById(domainId);
            // No row (a state of a first integration has no domain yet) gives a model of the id alone,
            // so callers read null name and tenant instead of failing.
            return domainModel != null ? domainModel : DomainModel.newBuilder().setDomainId(domainId).build();
        } catch (DataAccessException e) {
            IDPSlogger.ERR.log(Level.SEVERE, "could not get domain " + domainId, e);
            // Callers see only an internal server error, and the database cause stays in the error
            // log.
            throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
        }
    }

    /**
     * Matches on DOMAIN_ID alone and returns null when no row exists, unlike getDmDomainById,
     * which gives an id-only model.
     */
    public static DomainModel getVitalsDmDomainById(Long domainId) throws DataAccessException {
        return getFirstDomain(new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
    }

    public static DomainModel getDmDomainProps(String name, Long customerId, Integer clientId) throws DataAccessException {
        // Adds CLIENT_ID, the domain type, to name and customer, so one customer's domains with
        // the same name but different types are told apart.
        return getFirstDomain(getNameCri(name, customerId).and(new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), clientId, QueryConstants.EQUAL)));
    }

    /**
     * The domain's non-null DOMAIN_ID and TENANT_ID; empty when no domain matches.
     */
    public static Properties getDomainProps(String name, Long customerId) throws DataAccessException {
        Properties props = new Properties();
        DataObject dobj = IdpsUtil.getPersistenceLite().get("DMDomain", getNameCri(name, customerId));
        if (dobj != null && dobj.containsTable("DMDomain")) {
            Row row = dobj.getFirstRow("DMDomain");
            // A null column is skipped rather than stored, because Properties is a Hashtable and
            // rejects null values.
            for (String col : new String[]{"DOMAIN_ID", "TENANT_ID"}) {
                Object value = row.get(col);
                if (value != null) {
                    props.put(col, value);
                }
            }
        }
        return props;
    }

    /**
     * The query must select DMDomain columns; each DMDomain row gives one model.
     */
    public static List<DomainModel> getDmDomains(SelectQuery query) {
        // Starts empty, so a query that matches nothing gives an empty list, not null.
        List<DomainModel> domainModels = new ArrayList<>();
        try {
            DataObject dobj = IdpsUtil.getPersistenceLite().get(query);
            if (dobj != null && dobj.containsTable("DMDomain")) {
                Iterator<Row> itr = dobj.getRows("DMDomain");
                while (itr.hasNext()) {
                    domainModels.add(toBuilder(itr.next()).build());
                }
            }
        } catch (DataAccessException e) {
            IDPSlogger.ERR.log(Level.SEVERE, "could not get domains", e);
            throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
        }
        return domainModels;
    }

    /**
     * All domains of the customer, or of every customer when customerId is null.
     */
    public static List<DomainModel> getAllDMManagedDomains(Long customerId) {
        // Only the customer criterion is set, and the provider's query selects every DMDomain
        // column, which toBuilder needs.
        return getDmDomains(DomainDataProvider.getDMManagedDomainQuery(customerId, null, null, null));
    }

    private static Criteria getNameCri(String name, Long customerId) {
        return new Criteria(Column.getColumn("DMDomain", "NAME"), name, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /**
     * Gives null when the table has no matching row; with several matches only the first row
     * returned is read.
     */
    private static DomainModel getFirstDomain(Criteria criteria) throws DataAccessException {
        DataObject dobj = IdpsUtil.getPersistenceLite().get("DMDomain", criteria);
        if (dobj == null || !dobj.containsTable("DMDomain")) {
            return null;
        }
        return toBuilder(dobj.getFirstRow("DMDomain")).build();
    }

    private static DomainModel.Builder toBuilder(Row row) {
        // Copies DOMAIN_ID, NAME, CUSTOMER_ID, CLIENT_ID, TENANT_ID, AD_DOMAIN_NAME and DC_NAME,
        // with DC_NAME filling the domain controller name; other columns of the row never reach
        // the model.
        return DomainModel.newBuilder().setDomainId(row.getLong("DOMAIN_ID")).setName(row.getString("NAME")).setCustomerId(row.getLong("CUSTOMER_ID"))
                .setClientId(row.getInt("CLIENT_ID")).setTenantId(row.getString("TENANT_ID")).setAdDomainName(row.getString("AD_DOMAIN_NAME"))
                .setDomainControllerName(row.getString("DC_NAME"));
    }
}
