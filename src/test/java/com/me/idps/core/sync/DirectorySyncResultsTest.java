/*
 * Integration tests that start the host against an identity-provider data file kept in a temporary
 * file, integrate one directory domain through the host's OAuth pages, and then check what later
 * syncs leave in the database and pass to products. Setup registers RecordingProduct under the
 * product implementation key, so each sync's post-sync step appends one line to POST_SYNC_CALLS.
 * Each test edits a fresh parse of the bundled data, writes it, asks the host page for a sync and
 * waits in waitForSyncAfter before it queries. Because every test starts from originalData(), each
 * sync also undoes the previous test's change to the served data. The admin session, data file and
 * domainId are shared by all tests and set once in setup.
 */
package com.me.idps.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static host.TestDatabase.await;
import static host.TestDatabase.queryLong;
import static host.TestDatabase.queryString;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.idps.core.factory.IdpFactoryKeys;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductAPI;

import host.Browser;
import host.HostServer;
import host.TestDatabase;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a sync of an integrated Entra directory hands to the products, each checked after changing
 * the identity-provider stand-in's data and syncing from the host's directory page.
 */
public class DirectorySyncResultsTest {

    /**
     * Name of the domain the integration creates. It is used to find domainId, to add console
     * users to, and to match the DOMAIN_NETBIOS_NAME column of Resource.
     */
    private static final String DOMAIN = "contoso.onmicrosoft.com";
    /**
     * GUID the removal test expects on the DirResRel row of the user at index 1 of the tenant's
     * users, the user it removes.
     */
    private static final String ADELE = "a1e0f6d2-0002-4c3b-9a7e-222222222222";
    /**
     * Written by RecordingProduct while the host runs a sync and read by the tests. It is cleared
     * before a sync so that it holds only that sync's calls.
     */
    private static final List<String> POST_SYNC_CALLS = new ArrayList<>();

    /**
     * The host reads the directory data from this file through the host.idp.data property, and
     * writeData replaces its whole content before each sync.
     */
    private static File data;
    private static String host;
    private static Browser admin;
    /**
     * Set once the integration has created the domain. The recording product and every query read
     * it.
     */
    private static long domainId;

    /** A product beside the registered ones, noting the events still pending when its post-sync work runs. */
    public static class RecordingProduct extends DirectoryProductAPI {
        @Override
        public void postSyncOPS(DirProdImplRequest dirProdImplRequest) throws Exception {
            // Counts the domain's event tokens still at STATUS 1 when post-sync work starts. For
            // the integrated domain with none pending, this records "contoso.onmicrosoft.com
            // pending events 0".
            POST_SYNC_CALLS.add(dirProdImplRequest.domainModel.getName() + " pending events "
                    + queryLong("SELECT COUNT(*) FROM DirectoryEventToken WHERE STATUS = 1 AND DM_DOMAIN_ID = " + domainId));
        }
    }

    /**
     * The data file and both properties must be in place before HostServer.start. Port 0 lets the
     * host take a free port, which is read back from host.port once the host has started.
     */
    @BeforeClass
    public static void integrateEntraDirectory() throws Exception {
        data = File.createTempFile("idp-data", ".json");
        writeData(originalData());
        System.setProperty("host.idp.data", data.getPath());
        System.setProperty("host.port", "0");
        HostServer.start();
        // Registered after the host starts but before the integration, so the integration's first
        // sync already calls the recording product.
        DmFactoryProvider.register(IdpFactoryKeys.getInstance().idpsProdImpl, RecordingProduct.class);
        host = "http://localhost:" + System.getProperty("host.port");
        String api = host + System.getProperty("host.apiPath", "/api/idps");
        admin = new Browser();
        admin.postForm(host + "/login", "user_name", "admin", "password", "admin");
        // The client id and secret for domain type 3 are stored first, because the integrate flow
        // below needs them.
        admin.postJson(api + "/oauth/meta", "{\"domain_type\": 3, \"client_id\": \"3f2a8c1e-entra-client\", \"client_secret\": \"entra-secret\"}");
        // Taken before the integration. COALESCE turns an empty table into 0, so the wait then
        // accepts any token of the domain.
        long lastToken = queryLong("SELECT COALESCE(MAX(SYNC_TOKEN_ID), 0) FROM DirectorySyncDetails");
        // The integrate page redirects to a link, and that link redirects to the provider. The
        // provider's form, which holds code and state, is fetched with a new Browser that has no
        // admin session.
        Browser.Page toProvider = admin.get(admin.get(host + "/webclient?integrate=3").location);
        String form = new Browser().get(toProvider.location).body;
        // The unauthenticated callback answers a redirect. The same code and state are then posted
        // to that location in the admin's session, and 303 marks the finished integration.
        Browser.Page unauthenticated = admin.postForm(api + "/oauth/un", "code", Browser.field(form, "code"), "state", Browser.field(form, "state"));
        assertEquals(303, admin.postForm(unauthenticated.location, "code", Browser.field(form, "code"), "state", Browser.field(form, "state")).status);
        domainId = queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = '" + DOMAIN + "'");
        // Waits for the sync the integration starts, so that every test begins with the domain's
        // first sync done.
        waitForSyncAfter(lastToken);
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        System.clearProperty("host.idp.data");
        data.delete();
    }

    private static JSONObject originalData() {
        // The resource is looked up relative to HostServer's package. The "\\A" delimiter makes
        // the Scanner return the whole stream as one token, and each call parses a new object, so
        // tests can change it freely. Any failure is rethrown as IllegalStateException, including
        // a missing resource, whose null stream makes the Scanner constructor fail.
        try (InputStream in = HostServer.class.getResourceAsStream("idp/idp-data.json"); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeData(JSONObject json) throws Exception {
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject contoso(JSONObject json) {
        // The tests take the first tenant to be the one the integrated domain syncs from.
        return json.getJSONArray("tenants").getJSONObject(0);
    }

    /** Serves the changed data and syncs the directory from the host's page, as an admin does. */
    private static void syncWith(JSONObject json) throws Exception {
        // The file is written before the sync request so that this sync reads the changed data.
        writeData(json);
        // Read before the request, so that a token the waiting accepts must come from this sync
        // and not an earlier one.
        long lastToken = queryLong("SELECT COALESCE(MAX(SYNC_TOKEN_ID), 0) FROM DirectorySyncDetails");
        assertEquals(302, admin.get(host + "/webclient?sync=" + domainId).status);
        waitForSyncAfter(lastToken);
    }

    private static void waitForSyncAfter(long lastToken) throws Exception {
        // Three conditions must hold together: the domain has a token newer than lastToken, none
        // of the domain's tokens has a status other than 911, and the domain's fetch status is
        // 901. Checking all of the domain's tokens, and not just the new one, keeps an earlier
        // unfinished token from slipping through.
        await(() -> queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE DM_DOMAIN_ID = " + domainId + " AND SYNC_TOKEN_ID > " + lastToken) > 0
                && queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE STATUS_ID <> 911 AND DM_DOMAIN_ID = " + domainId) == 0
                && queryLong("SELECT FETCH_STATUS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId) == 901);
    }

    /** Adds a console user of the directory with the host's admin action. */
    private static long addConsoleUser(String name) throws Exception {
        // The admin action answers a body such as "LOGIN_ID=42", which gives 42. A body in any
        // other form makes Long.parseLong throw NumberFormatException. The password is left empty.
        return Long.parseLong(admin.postForm(host + "/admin", "action", "addUser", "user_name", name, "domain_name", DOMAIN, "password", "").body.replace("LOGIN_ID=", ""));
    }

    private static long lastCollation() throws Exception {
        // The latest collation of the domain. The tests pass it as the token id for reloadFromDb
        // and use it to pick out the event tokens of the last sync.
        return queryLong("SELECT MAX(COLLATION_ID) FROM DirectorySyncDetails WHERE DM_DOMAIN_ID = " + domainId);
    }

    @Test
    public void everyUserAndGroupGetsAResourceThatFollowsItsName() throws Exception {
        // After the first sync, no DirResRel row of type 2 or 7 in the domain lacks a resource.
        assertEquals(0, queryLong("SELECT COUNT(*) FROM DirResRel WHERE DIR_RESOURCE_TYPE IN (2, 7) AND RESOURCE_ID IS NULL AND DM_DOMAIN_ID = " + domainId));
        // Type and NetBIOS name are joined into one string, so a user's resource of type 2 gives
        // "2 contoso.onmicrosoft.com".
        assertEquals("2 " + DOMAIN, queryString("SELECT r.RESOURCE_TYPE || ' ' || r.DOMAIN_NETBIOS_NAME FROM Resource r JOIN DirResRel d ON d.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE r.NAME = 'lee@contoso.onmicrosoft.com'"));
        // Counted before the rename so that the rename can be shown to change a resource in place
        // instead of adding a new one.
        long resources = queryLong("SELECT COUNT(*) FROM Resource WHERE DOMAIN_NETBIOS_NAME = '" + DOMAIN + "'");

        JSONObject renamed = originalData();
        // The first group, whose resource is named "Sales" until now, as the assertion that
        // follows shows.
        contoso(renamed).getJSONArray("groups").getJSONObject(0).put("displayName", "Sales EMEA");
        syncWith(renamed);
        assertEquals("7", queryString("SELECT RESOURCE_TYPE FROM Resource WHERE NAME = 'Sales EMEA'"));
        assertEquals(0, queryLong("SELECT COUNT(*) FROM Resource WHERE NAME = 'Sales'"));
        assertEquals(resources, queryLong("SELECT COUNT(*) FROM Resource WHERE DOMAIN_NETBIOS_NAME = '" + DOMAIN + "'"));
        DirectorySyncTokenModel token = DirectorySyncTokenModel.newBuilder().setSyncTokenId(lastCollation()).build().reloadFromDb();
        // The rename is the post-sync engine's only update of this sync.
        assertEquals(token.toString(), 1, token.getProdOpsModel().getUpdatedRows());
    }

    @Test
    public void aUserRemovedFromTheDirectoryLosesTheirConsoleLogin() throws Exception {
        // A console login for the user the test then removes, so that the removal has an account
        // to act on.
        long loginId = addConsoleUser("adele@contoso.onmicrosoft.com");
        String accountStatus = "SELECT s.STATUS FROM AaaAccountStatusExtn s JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID WHERE a.LOGIN_ID = " + loginId;
        // The account status is 0 while the user is still in the directory, and any other value
        // once the user is removed.
        assertEquals(0, queryLong(accountStatus));

        JSONObject removed = originalData();
        JSONArray users = contoso(removed).getJSONArray("users");
        users.remove(1);
        // The first group's member list is also emptied in the same sync.
        contoso(removed).getJSONArray("groups").getJSONObject(0).put("members", new JSONArray());
        syncWith(removed);
        assertTrue(queryLong(accountStatus) != 0);
        // Event tokens are joined through DirectoryEventDetails to DirResRel by OBJ_ID. Exactly
        // one USER_DELETED token at status 2 must exist for the removed GUID in the last
        // collation.
        assertEquals(1, queryLong("SELECT COUNT(*) FROM DirectoryEventToken t JOIN DirectoryEventDetails e ON e.EVENT_ID = t.EVENT_ID JOIN DirResRel d ON d.OBJ_ID = e.OBJ_ID"
                + " WHERE t.EVENT_TYPE = 'USER_DELETED' AND t.STATUS = 2 AND d.GUID = '" + ADELE + "' AND t.COLLATION_ID = " + lastCollation()));
        DirectorySyncTokenModel token = DirectorySyncTokenModel.newBuilder().setSyncTokenId(lastCollation()).build().reloadFromDb();
        assertEquals(token.toString(), 1, token.getDetailedEventOps().get(0).getEventCount());
    }

    @Test
    public void productsDoTheirPostSyncWorkOnceTheEventsAreHandedOn() throws Exception {
        JSONObject disabled = originalData();
        contoso(disabled).getJSONArray("users").getJSONObject(0).put("active", false);
        // Cleared just before the sync so that the list holds only this sync's post-sync calls.
        POST_SYNC_CALLS.clear();
        syncWith(disabled);
        // A single call for the domain with no event still at status 1 shows that post-sync work
        // runs only after the events have moved on.
        assertEquals("[" + DOMAIN + " pending events 0]", POST_SYNC_CALLS.toString());
        assertEquals(1, queryLong("SELECT COUNT(*) FROM DirectoryEventToken WHERE EVENT_TYPE = 'USER_DIR_DISABLED' AND COLLATION_ID = " + lastCollation()));
        assertEquals(901, queryLong("SELECT FETCH_STATUS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId));
    }

    @Test
    public void usageTrackingCountsTheConsoleLoginsOfDirectoryUsers() throws Exception {
        // Adds at least one mapped login, so the expected count below is above 0.
        addConsoleUser("lee@contoso.onmicrosoft.com");
        String customer = "(SELECT CUSTOMER_ID FROM DMDomain WHERE DOMAIN_ID = " + domainId + ")";
        // Counts the login mappings of directory objects across every domain of the same customer,
        // not only this domain.
        String logins = "SELECT COUNT(*) FROM IdpUserLoginMapping m JOIN DirResRel d ON d.OBJ_ID = m.OBJ_ID JOIN DMDomain dm ON dm.DOMAIN_ID = d.DM_DOMAIN_ID WHERE dm.CUSTOMER_ID = " + customer;
        String tracked = "SELECT PARAM_VALUE FROM DirTrackingData WHERE PARAM_NAME = 'IDP_LOGIN' AND CUSTOMER_ID = " + customer;
        long expected = queryLong(logins);
        assertTrue(expected > 0);
        await(() -> queryLong(tracked) == expected);

        // Resets the tracked value for all customers. The await after the sync then shows that a
        // sync counts the logins again.
        TestDatabase.execute("UPDATE DirTrackingData SET PARAM_VALUE = 0 WHERE PARAM_NAME = 'IDP_LOGIN'");
        syncWith(originalData());
        await(() -> queryLong(tracked) == expected);
    }
}
