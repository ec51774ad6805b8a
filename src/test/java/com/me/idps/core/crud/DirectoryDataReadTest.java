/*
 * Checks the reads of IdpObjDataProvider and DomainModel.reComputeVitals against rows inserted
 * once, before any test runs, into a database created by TestDatabase. Membership is stored from
 * both sides: attribute 101 goes from each user to the group and attribute 102 from the group to
 * each user, so each read direction has its own rows. The tests only read, so they can run in any
 * order against the same data, and TestDatabase.restore runs after them all.
 */
package com.me.idps.core.crud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.me.idps.core.crud.obj.IdpObjDataProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.obj.IdpGroup;
import com.me.idps.core.model.obj.IdpObj;

import host.TestDatabase;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Directory and domain reads on rows put into the real schema: users 100 and 101 and group 200 of
 * domain 10, both users members of the group.
 */
public class DirectoryDataReadTest {

    @BeforeClass
    public static void loadSchemaAndRows() throws Exception {
        // The connection and statement are closed once the inserts finish. The tests read through
        // the data providers, not through this connection.
        try (Connection connection = TestDatabase.create("DirectoryDataReadTest"); Statement statement = connection.createStatement()) {
            // The domain row holds the name, customer, client and tenant values that
            // reComputeVitals must find again from a partial model.
            statement.execute("INSERT INTO DMDomain (DOMAIN_ID, NAME, CUSTOMER_ID, CLIENT_ID, TENANT_ID) VALUES (10, 'corp.example', 1, 3, 'tenant-1')");
            // Two users of type 2 with resource ids 1000 and 1001, and one group of type 7 with
            // resource id 2000, all in domain 10.
            statement.execute("INSERT INTO DirResRel (OBJ_ID, GUID, DM_DOMAIN_ID, RESOURCE_ID, DIR_RESOURCE_TYPE) VALUES"
                    + " (100, 'u-1', 10, 1000, 2), (101, 'u-2', 10, 1001, 2), (200, 'g-1', 10, 2000, 7)");
            // In each membership row, VALUE is the other side's OBJ_ID, and VALUE_RESOURCE_ID and
            // VALUE_DIR_RESOURCE_TYPE describe that other side. The provider fills related objects
            // from these columns.
            statement.execute("INSERT INTO DirObjArrLngVal (OBJ_ID, ATTR_ID, \"VALUE\", RESOURCE_ID, DM_DOMAIN_ID, DIR_RESOURCE_TYPE, VALUE_RESOURCE_ID,"
                    + " VALUE_DIR_RESOURCE_TYPE) VALUES (100, 101, 200, 1000, 10, 2, 2000, 7), (101, 101, 200, 1001, 10, 2, 2000, 7),"
                    + " (200, 102, 100, 2000, 10, 7, 1000, 2), (200, 102, 101, 2000, 10, 7, 1001, 2)");
            // Only user 100 and group 200 get string attributes. User 101 has none, yet the
            // attribute read still has to return it.
            statement.execute("INSERT INTO DirObjRegStrVal (OBJ_ID, ATTR_ID, \"VALUE\") VALUES (100, 2, 'alice'), (100, 106, 'alice@corp.example'),"
                    + " (200, 2, 'staff'), (200, 103, 'all staff')");
            // The integer attribute 118 set to 1 is what the attribute test reads back as the
            // user's status.
            statement.execute("INSERT INTO DirObjRegIntVal (OBJ_ID, ATTR_ID, \"VALUE\") VALUES (100, 118, 1)");
        }
    }

    @AfterClass
    public static void restoreUrl() {
        TestDatabase.restore();
    }

    @Test
    public void memberOfByResourceIdsAndMembersByObjectIds() throws Exception {
        // The lookup by resource id 1000 along attribute 101 yields the one user. Its member-of
        // list holds the group, filled in from the stored row with its guid, its object id 200 and
        // its type 7.
        List<IdpObj> memberOf = IdpObjDataProvider.getMemberRelDetailsByResIds(Arrays.asList(1000L), 101L);
        assertEquals(1, memberOf.size());
        IdpObj group = memberOf.get(0).getMemberOf().get(0);
        assertEquals("g-1", group.getGuid());
        assertEquals(Long.valueOf(200), group.getDbObjId());
        assertEquals(7, group.getObjectType());

        // This is the reverse direction: object 200 along attribute 102. Comparing TreeSets makes
        // the check ignore the order of the members.
        List<IdpObj> groups = IdpObjDataProvider.getMemberRelDetailsByObjIds(Arrays.asList(200L), 102L);
        assertEquals(1, groups.size());
        assertEquals(new TreeSet<>(Arrays.asList("u-1", "u-2")), new TreeSet<>(IdpObj.getGuidsFromList(((IdpGroup) groups.get(0)).getMembers())));
    }

    @Test
    public void attributesOfUsersAndGroups() throws Exception {
        // The criteria on domain 10 match all three objects. Keying them by guid makes the later
        // checks independent of row order.
        List<IdpObj> objs = IdpObjDataProvider.getObjectAttributes(new Criteria(Column.getColumn("DirResRel", "DM_DOMAIN_ID"), 10L, QueryConstants.EQUAL));
        Map<String, IdpObj> byGuid = new HashMap<>();
        for (IdpObj obj : objs) {
            byGuid.put(obj.getGuid(), obj);
        }
        // Three distinct guids show that user 101 is returned even though it has no string
        // attribute rows.
        assertEquals(3, byGuid.size());
        IdpObj alice = byGuid.get("u-1");
        assertEquals("alice", alice.getName());
        assertEquals("alice@corp.example", alice.getValue(106L));
        assertEquals(1, alice.getStatus());
        assertEquals(Long.valueOf(1000), alice.getDbResId());
        IdpObj staff = byGuid.get("g-1");
        // An object of type 7 comes back built as an IdpGroup.
        assertTrue(staff instanceof IdpGroup);
        assertEquals("all staff", staff.getValue(103L));
    }

    @Test
    public void reComputeVitalsFillsWhatIsMissing() throws Exception {
        // Only the id is given, and the other four fields are filled from the DMDomain row.
        DomainModel byId = DomainModel.newBuilder().setDomainId(10L).build().reComputeVitals();
        assertEquals("corp.example", byId.getName());
        assertEquals(Long.valueOf(1), byId.getCustomerId());
        assertEquals(Integer.valueOf(3), byId.getClientId());
        assertEquals("tenant-1", byId.getTenantId());

        // The name and customer, with or without the client id, are each enough to resolve domain
        // 10. The shorter form also fills in the tenant.
        DomainModel byNameAndClient = DomainModel.newBuilder().setName("corp.example").setCustomerId(1L).setClientId(3).build().reComputeVitals();
        assertEquals(Long.valueOf(10), byNameAndClient.getDomainId());
        DomainModel byName = DomainModel.newBuilder().setName("corp.example").setCustomerId(1L).build().reComputeVitals();
        assertEquals(Long.valueOf(10), byName.getDomainId());
        assertEquals("tenant-1", byName.getTenantId());
    }

    @Test(expected = DataAccessException.class)
    public void failingQuerySurfacesAsDataAccessException() throws Exception {
        // Selecting a column the table lacks makes the query fail, and getObjectAttributes passes
        // the failure on as a DataAccessException.
        SelectQuery query = new SelectQueryImpl(Table.getTable("DirResRel"));
        query.addSelectColumn(Column.getColumn("DirResRel", "NO_SUCH_COLUMN"));
        IdpObjDataProvider.getObjectAttributes(query);
    }
}
