/*
 * Brings the host Resource table in line with the domain's directory objects. syncResources reads
 * each user and group with its candidate name values and keeps the preferred name per object. It
 * then creates a Resource row for each object without one, renames resources whose name changed,
 * and points DirResRel at the newly created rows, timing and recording each step under
 * POST_SYNC_BLOCK. runPostSyncOps only forwards the POST_SYNC_OPS event to the products.
 */
package com.me.idps.core.sync.product;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.sync.events.IdpEventConstants;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The sync's product side. After the core step every user and group of the domain has a row in the
 * host's Resource table, named by its sAMAccountName, else userPrincipalName, else name, and
 * DirResRel points at it; a renamed object renames its resource. Once the events are handed on,
 * the products do their own post-sync work.
 */
public final class DirectoryPostSyncEngine {

    private static final String POST_SYNC_BLOCK = "postSyncEngine";
    /**
     * Attribute ids in order of preference; the lower index wins in syncResources.
     */
    private static final List<Long> NAME_ATTRS = Arrays.asList(2L, 112L, 104L);

    private DirectoryPostSyncEngine() {
    }

    /**
     * Works on the token's domain; objects of DIR_RESOURCE_TYPE 2 or 7 with none of the three name
     * attributes are not returned by the query and get no resource.
     */
    public static void syncResources(DirectorySyncTokenModel dstm) throws Exception {
        DomainModel domainModel = dstm.getDomainModel();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel"));
        selectQuery.addJoin(new Join("DirResRel", "DirObjRegStrVal", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
        // LEFT join, so an object whose DirResRel row has no RESOURCE_ID yet still comes back,
        // with a null NAME.
        selectQuery.addJoin(new Join("DirResRel", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DirResRel", "OBJ_ID"), Column.getColumn("DirResRel", "RESOURCE_ID"), Column.getColumn("DirResRel", "DIR_RESOURCE_TYPE"),
                Column.getColumn("DirObjRegStrVal", "ATTR_ID"), Column.getColumn("DirObjRegStrVal", "VALUE"), Column.getColumn("Resource", "NAME")));
        selectQuery.setCriteria(new Criteria(Column.getColumn("DirResRel", "DM_DOMAIN_ID"), domainModel.getDomainId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DirResRel", "DIR_RESOURCE_TYPE"), new Integer[] { 2, 7 }, QueryConstants.IN))
                .and(new Criteria(Column.getColumn("DirObjRegStrVal", "ATTR_ID"), NAME_ATTRS.toArray(new Long[0]), QueryConstants.IN)));
        // One row arrives per object and name attribute; the map keeps the best one per OBJ_ID, in
        // first-seen order.
        Map<Long, JSONObject> objects = new LinkedHashMap<>();
        for (Object objRow : IdpsUtil.executeSelectQuery(selectQuery)) {
            JSONObject obj = (JSONObject) objRow;
            JSONObject named = objects.get(((Number) obj.get("OBJ_ID")).longValue());
            // Example: rows for one object arrive with ATTR_ID 104, then 2, then 112. 104 is kept
            // first, 2 (index 0) replaces it because 0 is less than 2, and 112 (index 1) does not
            // replace 2.
            if (named == null || NAME_ATTRS.indexOf(((Number) obj.get("ATTR_ID")).longValue()) < NAME_ATTRS.indexOf(((Number) named.get("ATTR_ID")).longValue())) {
                objects.put(((Number) obj.get("OBJ_ID")).longValue(), obj);
            }
        }
        IdpsAccessAPI idpsAccessAPI = IdpsFactoryProvider.getIdpsAccessAPI(domainModel.getClientId());
        long start = System.currentTimeMillis();
        int renamed = 0;
        DataObject resources = IdpsUtil.getPersistenceLite().constructDataObject();
        Map<Long, Row> newResources = new LinkedHashMap<>();
        for (Map.Entry<Long, JSONObject> obj : objects.entrySet()) {
            String name = (String) obj.getValue().get("VALUE");
            if (obj.getValue().get("RESOURCE_ID") == null) {
                Row resourceRow = new Row("Resource");
                resourceRow.set("NAME", name);
                resourceRow.set("DOMAIN_NETBIOS_NAME", domainModel.getName());
                // The host resource type comes from the provider's API, mapped from the directory
                // type.
                resourceRow.set("RESOURCE_TYPE", idpsAccessAPI.getResourceType(((Number) obj.getValue().get("DIR_RESOURCE_TYPE")).intValue()));
                resourceRow.set("CUSTOMER_ID", domainModel.getCustomerId());
                resources.addRow(resourceRow);
                newResources.put(obj.getKey(), resourceRow);
            } else if (!name.equals(obj.getValue().get("NAME"))) {
                // Each rename is its own update; renamed adds the row count that each update
                // returns.
                renamed += DirectoryQueryutil.executeUpdateQuery(setColumn("Resource", "NAME", name, "RESOURCE_ID", obj.getValue().get("RESOURCE_ID")), false);
            }
        }
        DirectoryQueryutil.record(DirectorySyncQueryConstant.UPDATE_SET_RES_NAME, dstm, POST_SYNC_BLOCK, domainModel.getName(), renamed, start);
        start = System.currentTimeMillis();
        // All new rows go in one insert, which must come before the mapping loop reads RESOURCE_ID
        // from those same Row objects.
        IdpsUtil.getPersistenceLite().add(resources);
        DirectoryQueryutil.record(DirectorySyncQueryConstant.INSERT_INTO_RESOURCE, dstm, POST_SYNC_BLOCK, domainModel.getName(), newResources.size(), start);
        start = System.currentTimeMillis();
        int mapped = 0;
        // newResources holds the same Row objects as the inserted DataObject, keyed by OBJ_ID, so
        // each DirResRel row is pointed at the resource made for it.
        for (Map.Entry<Long, Row> newResource : newResources.entrySet()) {
            mapped += DirectoryQueryutil.executeUpdateQuery(setColumn("DirResRel", "RESOURCE_ID", newResource.getValue().get("RESOURCE_ID"), "OBJ_ID", newResource.getKey()), false);
        }
        DirectoryQueryutil.record(DirectorySyncQueryConstant.INSERT_MAP_RES_TO_DIR_OBJ, dstm, POST_SYNC_BLOCK, domainModel.getName(), mapped, start);
    }

    /**
     * Builds an update of one column on the rows where keyColumn equals key.
     */
    private static UpdateQuery setColumn(String table, String column, Object value, String keyColumn, Object key) {
        UpdateQuery updateQuery = new UpdateQueryImpl(table);
        updateQuery.setUpdateColumn(column, value);
        updateQuery.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
        return updateQuery;
    }

    /**
     * Sends POST_SYNC_OPS with only the domain set and no args; every product's postSyncOPS runs
     * and nothing is returned.
     */
    public static void runPostSyncOps(DirectorySyncTokenModel dstm) throws Exception {
        DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
        dirProdImplRequest.eventType = IdpEventConstants.POST_SYNC_OPS;
        dirProdImplRequest.domainModel = dstm.getDomainModel();
        DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
    }
}
