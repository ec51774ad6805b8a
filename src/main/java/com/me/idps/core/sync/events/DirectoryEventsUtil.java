/*
 * Turns the status changes of a collation into stored events and later delivers them.
 * populateEvents compares each object's new status with the one already stored and groups the
 * changed users by event type. For each type it inserts a DirectoryEventToken row marked
 * EVENT_POPULATED and one DirectoryEventDetails row per user. triggerEvents then reads the
 * collation's populated tokens, resolves each user to its resource id, passes each event to
 * DirectoryProductOpsHandler and sets the token to EVENT_SUCCEEDED. The two calls share state only
 * through these tables, keyed by COLLATION_ID, so triggerEvents finds nothing for a collation
 * until populateEvents has stored its events.
 */
package com.me.idps.core.sync.events;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductOpsHandler;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The directory events of a collation: the users whose status (attribute 118) the sync changes are
 * stored as one DirectoryEventToken per event type, with its users in DirectoryEventDetails, and
 * are then handed to the products with the users' resource ids.
 */
public final class DirectoryEventsUtil {

    /**
     * Label passed to every query record made here, with the event type name as the sub-label.
     */
    private static final String EVENTS_BLOCK = "DirectoryEventsUtil";
    /**
     * Token STATUS values: tokens are inserted as EVENT_POPULATED, triggerEvents selects only
     * those, and it sets each to EVENT_SUCCEEDED once the products have been called.
     */
    private static final int EVENT_POPULATED = 1;
    private static final int EVENT_SUCCEEDED = 2;

    private DirectoryEventsUtil() {
    }

    /**
     * newStatuses holds the status the sync is about to store for each object of the collation. A
     * user whose stored status differs gives an event: deleted in the directory (4), disabled (3)
     * or active again (1). A user stored for the first time gives none.
     */
    public static List<IdpEventPopulationResult> populateEvents(DirectorySyncTokenModel dstm, Map<Long, Integer> newStatuses) throws Exception {
        List<IdpEventPopulationResult> results = new ArrayList<>();
        // An empty map returns at once, before building a query whose IN list would be empty.
        if (newStatuses.isEmpty()) {
            return results;
        }
        long start = System.currentTimeMillis();
        // The inner join with DirResRel and the ATTR_ID 118 filter return only objects that
        // already have a stored status and a DIR_RESOURCE_TYPE of 2, which is why an object stored
        // for the first time produces no event.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirObjRegIntVal"));
        selectQuery.addJoin(new Join("DirObjRegIntVal", "DirResRel", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DirObjRegIntVal", "OBJ_ID"), Column.getColumn("DirObjRegIntVal", "VALUE")));
        selectQuery.setCriteria(new Criteria(Column.getColumn("DirObjRegIntVal", "ATTR_ID"), 118L, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirResRel", "DIR_RESOURCE_TYPE"), 2, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("DirObjRegIntVal", "OBJ_ID"), newStatuses.keySet().toArray(new Long[0]), QueryConstants.IN)));
        // EnumMap iterates in declaration order, so tokens are inserted USER_DELETED, then
        // USER_DIR_DISABLED, then USER_ACTIVATED, whatever order the rows arrive in.
        Map<IdpEventConstants, List<Long>> events = new EnumMap<>(IdpEventConstants.class);
        for (Object storedStatus : IdpsUtil.executeSelectQuery(selectQuery)) {
            Long objId = ((Number) ((JSONObject) storedStatus).get("OBJ_ID")).longValue();
            Integer newStatus = newStatuses.get(objId);
            // Example: stored 3 and new 1 gives USER_ACTIVATED; stored 1 and new 1 gives nothing
            // because the values are equal; a new status that getEventType does not handle gives
            // nothing, whatever was stored.
            IdpEventConstants eventType = getEventType(newStatus);
            if (eventType != null && !newStatus.equals(((JSONObject) storedStatus).get("VALUE"))) {
                events.computeIfAbsent(eventType, type -> new ArrayList<>()).add(objId);
            }
        }
        // Copying the list keeps the additions below out of the list held by dstm; eventDstm,
        // built with the copy, is the model the query records are tagged with.
        List<DetailedEventOpsModel> detailedEventOps = dstm.getDetailedEventOps() != null ? new ArrayList<>(dstm.getDetailedEventOps()) : new ArrayList<>();
        DirectorySyncTokenModel eventDstm = dstm.toBuilder().setDetailedEventOps(detailedEventOps).build();
        for (Map.Entry<IdpEventConstants, List<Long>> event : events.entrySet()) {
            Row tokenRow = new Row("DirectoryEventToken");
            tokenRow.set("DM_DOMAIN_ID", dstm.getDomainModel().getDomainId());
            tokenRow.set("COLLATION_ID", dstm.getCollationId());
            tokenRow.set("EVENT_TYPE", event.getKey().name());
            tokenRow.set("STATUS", EVENT_POPULATED);
            // The token is inserted on its own first because its EVENT_ID, read back from the row
            // after the add, is the key every details row must carry.
            DataObject dataObject = IdpsUtil.getPersistenceLite().constructDataObject();
            dataObject.addRow(tokenRow);
            IdpsUtil.getPersistenceLite().add(dataObject);
            Long eventId = (Long) tokenRow.get("EVENT_ID");
            // All users of one event go in a single insert.
            dataObject = IdpsUtil.getPersistenceLite().constructDataObject();
            for (Long objId : event.getValue()) {
                Row detailsRow = new Row("DirectoryEventDetails");
                detailsRow.set("EVENT_ID", eventId);
                detailsRow.set("OBJ_ID", objId);
                dataObject.addRow(detailsRow);
            }
            IdpsUtil.getPersistenceLite().add(dataObject);
            int eventCount = event.getValue().size();
            // start is reset at the end of each pass, so each duration covers one event's inserts,
            // and the first one also includes the select query.
            detailedEventOps.add(new DetailedEventOpsModel().setIdpEventConstant(event.getKey()).addEventCount(eventCount).addDuration(System.currentTimeMillis() - start));
            // Two records per event: one token row, then eventCount detail rows.
            DirectoryQueryutil.record(DirectorySyncQueryConstant.INSERT_POPULATE_EVENTS_1, eventDstm, EVENTS_BLOCK, event.getKey().name(), 1, start);
            DirectoryQueryutil.record(DirectorySyncQueryConstant.INSERT_POPULATE_EVENTS_2, eventDstm, EVENTS_BLOCK, event.getKey().name(), eventCount, start);
            results.add(IdpEventPopulationResult.newBuilder().setEventId(eventId).setEventsPopulated(eventCount).setDmDomainID(dstm.getDomainModel().getDomainId())
                    .setCollationID(dstm.getCollationId()).setEventType(event.getKey()).build());
            start = System.currentTimeMillis();
        }
        IDPSlogger.SYNC.log(Level.INFO, "events of collation {0}: {1}", new Object[] { String.valueOf(dstm.getCollationId()), results });
        return results;
    }

    /**
     * Maps a status to its event type, or returns null for any status that raises no event; the
     * switch unboxes the Integer.
     */
    private static IdpEventConstants getEventType(Integer status) {
        switch (status) {
        case DirectoryConstants.OBJECT_DIR_DELETED:
            return IdpEventConstants.USER_DELETED;
        case DirectoryConstants.OBJECT_DIR_DISABLED:
            return IdpEventConstants.USER_DIR_DISABLED;
        case DirectoryConstants.ACTIVE:
            return IdpEventConstants.USER_ACTIVATED;
        default:
            return null;
        }
    }

    /**
     * Hands each event of the collation not yet handed on to the products, args[0] holding the
     * users' resource ids, and marks it succeeded.
     */
    public static void triggerEvents(DirectorySyncTokenModel dstm) throws Exception {
        // Each result row is one pair of event and user. The inner joins drop users with no
        // DirResRel row, and a token with no such user rows is not returned at all, so it stays
        // EVENT_POPULATED.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirectoryEventToken"));
        selectQuery.addJoin(new Join("DirectoryEventToken", "DirectoryEventDetails", new String[] { "EVENT_ID" }, new String[] { "EVENT_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DirectoryEventDetails", "DirResRel", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DirectoryEventToken", "EVENT_ID"), Column.getColumn("DirectoryEventToken", "EVENT_TYPE"), Column.getColumn("DirResRel", "RESOURCE_ID")));
        selectQuery.setCriteria(new Criteria(Column.getColumn("DirectoryEventToken", "COLLATION_ID"), dstm.getCollationId(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirectoryEventToken", "STATUS"), EVENT_POPULATED, QueryConstants.EQUAL)));
        // Sorting by EVENT_ID, with the order kept by the two LinkedHashMaps below, sends events
        // to the products in id order.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("DirectoryEventToken", "EVENT_ID"), true));
        Map<Long, IdpEventConstants> eventTypes = new LinkedHashMap<>();
        Map<Long, JSONArray> resourceIds = new LinkedHashMap<>();
        // Rows of the same event fold into one entry; eventTypes is overwritten with the same
        // value for each of them.
        for (Object eventRow : IdpsUtil.executeSelectQuery(selectQuery)) {
            JSONObject event = (JSONObject) eventRow;
            Long eventId = ((Number) event.get("EVENT_ID")).longValue();
            eventTypes.put(eventId, IdpEventConstants.valueOf((String) event.get("EVENT_TYPE")));
            JSONArray eventResourceIds = resourceIds.computeIfAbsent(eventId, id -> new JSONArray());
            // A user whose DirResRel row has no RESOURCE_ID still keeps its event and only adds no
            // id, so an event can be handed on with an empty array.
            if (event.get("RESOURCE_ID") != null) {
                eventResourceIds.add(((Number) event.get("RESOURCE_ID")).longValue());
            }
        }
        // Each event is marked succeeded only after invokeProductImpl returns. If a product
        // throws, the loop stops: events already marked stay succeeded, while this one and the
        // rest stay populated and are selected again by the next call for the collation.
        for (Map.Entry<Long, IdpEventConstants> event : eventTypes.entrySet()) {
            DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
            dirProdImplRequest.eventType = event.getValue();
            dirProdImplRequest.domainModel = dstm.getDomainModel();
            dirProdImplRequest.args = new Object[] { resourceIds.get(event.getKey()) };
            DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
            UpdateQuery updateQuery = new UpdateQueryImpl("DirectoryEventToken");
            updateQuery.setUpdateColumn("STATUS", EVENT_SUCCEEDED);
            updateQuery.setCriteria(new Criteria(Column.getColumn("DirectoryEventToken", "EVENT_ID"), event.getKey(), QueryConstants.EQUAL));
            DirectoryQueryutil.executeUpdateQuery(DirectorySyncQueryConstant.UPDATE_MARK_EVENT_SUCCEEDED, dstm, updateQuery, EVENTS_BLOCK, event.getValue().name(), false);
        }
    }
}
