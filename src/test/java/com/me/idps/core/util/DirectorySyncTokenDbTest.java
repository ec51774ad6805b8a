/*
 * Tests directory model and query-utility code against a named test database filled by plain JDBC
 * inserts, with no host running. Setup inserts two domains, their sync details, two sync tokens
 * and two directory objects. The tests then read these rows back through
 * DirectorySyncTokenModel.reloadFromDb and DomainModel.reComputeVitals, and update them through
 * DirectoryQueryutil.executeUpdateQuery. The update test changes the DirResRel rows and token 50's
 * stored data, and TestDatabase.restore runs after all tests.
 */
package com.me.idps.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;

import host.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sync tokens 50 and 60 (collation 600) of domain 10, whose sync details say the last sync was requested at 5000, and domain 11
 * with no tenant id.
 */
public class DirectorySyncTokenDbTest {

    @BeforeClass
    public static void loadSchemaAndRows() throws Exception {
        // Closing the connection and statement at the end of the block keeps the inserted rows,
        // which the tests later read through RelationalAPI.
        try (Connection connection = TestDatabase.create("DirectorySyncTokenDbTest"); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO DMDomain (DOMAIN_ID, NAME, CUSTOMER_ID, CLIENT_ID, TENANT_ID) VALUES (10, 'corp.example', 1, 3, 'tenant-1')");
            // LAST_SYNC_INITIATED is 5000, later than the request time of 1000 that the first test
            // passes in.
            statement.execute("INSERT INTO DMDomainSyncDetails (DM_DOMAIN_ID, FETCH_STATUS, LAST_SYNC_INITIATED) VALUES (10, 941, 5000)");
            // Token 50 gives the values the first test checks: status 941, received count 7 and
            // ADDED_AT 4000.
            statement.execute("INSERT INTO DirectorySyncDetails (SYNC_TOKEN_ID, DM_DOMAIN_ID, STATUS_ID, SYNC_TYPE, ADDED_AT, FIRST_COUNT, LAST_COUNT,"
                    + " POSTED_COUNT, RECEIVED_COUNT, PRE_PROCESSED_COUNT) VALUES (50, 10, 941, 1, 4000, 2, 1, 3, 7, 3)");
            // Token 60 is found only through its collation id 600.
            statement.execute("INSERT INTO DirectorySyncDetails (SYNC_TOKEN_ID, DM_DOMAIN_ID, STATUS_ID, SYNC_TYPE, COLLATION_ID) VALUES (60, 10, 921, 1, 600)");
            // Domain 11 has no TENANT_ID, so that column is null for the vitals test.
            statement.execute("INSERT INTO DMDomain (DOMAIN_ID, NAME, CUSTOMER_ID, CLIENT_ID) VALUES (11, 'no-tenant.example', 1, 3)");
            // The two objects of domain 10 that the update query in the last test changes.
            statement.execute("INSERT INTO DirResRel (OBJ_ID, GUID, DM_DOMAIN_ID, DIR_RESOURCE_TYPE) VALUES (100, 'u-1', 10, 2), (101, 'u-2', 10, 2)");
        }
    }

    @AfterClass
    public static void restoreUrl() {
        TestDatabase.restore();
    }

    @Test
    public void reloadFromDbTakesTheRowAndTheLaterRequestTime() {
        // The request time of 1000 gives way to the domain's 5000. ADDED_AT 4000 comes back as the
        // acknowledged time, and the domain model is filled through DM_DOMAIN_ID 10.
        DirectorySyncTokenModel reloaded = DirectorySyncTokenModel.newBuilder().setSyncTokenId(50L).setSyncRequestedAt(1000L).build().reloadFromDb();
        assertEquals(Integer.valueOf(941), reloaded.getStatusId());
        assertEquals(Integer.valueOf(7), reloaded.getReceivedCount());
        assertEquals(Long.valueOf(4000), reloaded.getAcknowledgedAt());
        assertEquals(Long.valueOf(5000), reloaded.getSyncRequestedAt());
        assertEquals("corp.example", reloaded.getDomainModel().getName());

        // A token known only by its collation is found by the collation id.
        reloaded = DirectorySyncTokenModel.newBuilder().setCollationId(600L).build().reloadFromDb();
        assertEquals(Long.valueOf(60), reloaded.getSyncTokenId());
        assertEquals(Integer.valueOf(921), reloaded.getStatusId());
    }

    @Test
    public void vitalsByNameAndCustomerLeaveAMissingTenantIdNull() throws Exception {
        // Only the name and customer id are given. reComputeVitals finds the row for domain 11 and
        // leaves the missing tenant id null.
        DomainModel domainModel = DomainModel.newBuilder().setName("no-tenant.example").setCustomerId(1L).build().reComputeVitals();
        assertEquals(Long.valueOf(11), domainModel.getDomainId());
        assertNull(domainModel.getTenantId());
    }

    @Test
    public void syncQueryUpdateIsRecordedOnTheTokenModel() throws Exception {
        // Built in memory and not reloaded. Only the token id 50 ties it to the stored row.
        DirectorySyncTokenModel dstm = DirectorySyncTokenModel.newBuilder().setSyncTokenId(50L).setStatusId(941).build();
        UpdateQuery updateQuery = new UpdateQueryImpl("DirResRel");
        updateQuery.setUpdateColumn("RESOURCE_ID", 77L);
        // Sets RESOURCE_ID to 77 on every DirResRel row of domain 10, which is two rows.
        updateQuery.setCriteria(new Criteria(Column.getColumn("DirResRel", "DM_DOMAIN_ID"), 10L, QueryConstants.EQUAL));
        // The returned count is the number of rows updated, and the call also records that count
        // on the token model under the given query key.
        int rows = DirectoryQueryutil.executeUpdateQuery(DirectorySyncQueryConstant.UPDATE_MAP_RES_TO_DIR_OBJ, dstm, updateQuery, "coreSyncEngine", "mapping", false);
        assertEquals(2, rows);
        // Checks the rows through a separate connection, so the update must have reached the
        // database and not only the returned count.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM DirResRel WHERE RESOURCE_ID = 77")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
        // The entry reaches the token's stored VALUE, so a reload carries it.
        DirectorySyncTokenModel reloaded = dstm.reloadFromDb();
        // The count is filed under core operations, matching the "coreSyncEngine" argument, and
        // nothing is filed under product operations.
        assertEquals(2, reloaded.getCoreOpsModel().getUpdatedRows());
        assertEquals(0, reloaded.getProdOpsModel().getUpdatedRows());
    }
}
