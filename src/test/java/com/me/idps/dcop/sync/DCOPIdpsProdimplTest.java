/*
 * Integration tests that start the host with the OP and DCOP edition registrars, integrate one
 * directory domain, and watch what the edition does after later syncs. They learn this from log
 * records: a Handler on the ADUserSyncTask logger and the DCOPIdpsProdimpl logger copies every
 * record into RECORDS. Each test saves provisioning settings through the admin action and calls
 * syncWithActive, which rewrites the users' active flags, clears RECORDS and waits for the sync.
 * It then compares raw log messages and their parameters. The data file keeps each test's flags,
 * so a test sees any flags an earlier test left.
 */
package com.me.idps.dcop.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static host.TestDatabase.await;

import com.adventnet.sym.server.admin.task.ADUserSyncTask;

import host.Browser;
import host.HostServer;
import host.TestDatabase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host started with the DC on-premise edition: after a sync of an integrated Entra directory the
 * edition schedules the host's AD user sync task for a domain named in the provisioning settings,
 * and hears of the directory users disabled and enabled again, each found by its resource's name.
 */
public class DCOPIdpsProdimplTest {

    private static final String DOMAIN = "contoso.onmicrosoft.com";
    // Held here so that the loggers, and the handler on them, stay for the whole class.
    private static final Logger TASK_LOG = Logger.getLogger(ADUserSyncTask.class.getName());
    /**
     * The edition's own logger, which reports skipped domains and users being disabled or enabled.
     */
    private static final Logger PRODUCT_LOG = Logger.getLogger(DCOPIdpsProdimpl.class.getName());
    /**
     * Filled from host threads through publish and read from the test thread, so every access
     * locks the list.
     */
    private static final List<LogRecord> RECORDS = new ArrayList<>();
    /**
     * Keeps each record it receives without checking its level. flush and close have nothing to
     * do, because nothing is buffered.
     */
    private static final Handler RECORDER = new Handler() {
        @Override
        public void publish(LogRecord record) {
            synchronized (RECORDS) {
                RECORDS.add(record);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * A temporary copy of the bundled data. Changes made by syncWithActive stay in it for the
     * later tests.
     */
    private static Path idpData;
    private static String host;
    private static Browser admin;
    private static long domainId;

    @BeforeClass
    public static void startHostWithTheDcEditionAndIntegrateEntra() throws Exception {
        // Creates the "dcop" database and closes the returned connection at once. restore undoes
        // this after the tests.
        TestDatabase.create("dcop").close();
        idpData = Files.createTempFile("idp-data", ".json");
        // Paths.get on the resource's URI works only while the resource is a plain file and not an
        // entry inside a jar.
        Files.write(idpData, Files.readAllBytes(Paths.get(DCOPIdpsProdimplTest.class.getResource("/host/idp/idp-data.json").toURI())));
        System.setProperty("host.idp.data", idpData.toString());
        System.setProperty("host.port", "0");
        // Both registrar class names must be set before HostServer.start.
        System.setProperty("host.registrars", "com.me.idps.op.IdpsOPImpl,com.me.idps.dcop.IdpsDCOPImpl");
        HostServer.start();
        // The handlers are attached after the host starts. Records from startup are missed, but
        // records from the integration sync are caught and then dropped by the next clear.
        TASK_LOG.addHandler(RECORDER);
        PRODUCT_LOG.addHandler(RECORDER);
        host = "http://localhost:" + System.getProperty("host.port");
        String api = host + System.getProperty("host.apiPath", "/api/idps");
        admin = new Browser();
        assertEquals(200, admin.postForm(host + "/login", "user_name", "admin", "password", "admin").status);
        admin.postJson(api + "/oauth/meta", "{\"domain_type\":3,\"client_id\":\"3f2a8c1e-entra-client\",\"client_secret\":\"entra-secret\"}");
        // The integrate page redirects to a link, and the link redirects to the provider. The form
        // is fetched with a new Browser that has no admin session.
        String form = new Browser().get(admin.get(admin.get(host + "/webclient?integrate=3").location).location).body;
        String code = Browser.field(form, "code");
        String state = Browser.field(form, "state");
        // The unauthenticated callback's location receives the same code and state in the admin's
        // session, and 303 marks the finished integration.
        assertEquals(303, admin.postForm(admin.postForm(api + "/oauth/un", "code", code, "state", state).location, "code", code, "state", state).status);
        domainId = TestDatabase.queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = '" + DOMAIN + "'");
        // Waits for at least one token of the domain and for synced(), so that the first sync is
        // over before any test runs.
        await(() -> TestDatabase.queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE DM_DOMAIN_ID = " + domainId) > 0 && synced());
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        TASK_LOG.removeHandler(RECORDER);
        PRODUCT_LOG.removeHandler(RECORDER);
        TestDatabase.restore();
        System.clearProperty("host.idp.data");
        System.clearProperty("host.registrars");
        Files.deleteIfExists(idpData);
    }

    private static boolean synced() throws Exception {
        // True only when no token of the domain has a status other than 911 and the domain's fetch
        // status is 901.
        return TestDatabase.queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE STATUS_ID <> 911 AND DM_DOMAIN_ID = " + domainId) == 0
                && TestDatabase.queryLong("SELECT FETCH_STATUS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId) == 901;
    }

    private static void saveProvisioningSettings(String sync, String domainName, String groups) throws Exception {
        // The sync flag is "on" or "off", and groups is a comma-separated list. The response body
        // is shown if the status is not 200.
        Browser.Page saved = admin.postForm(host + "/admin", "action", "adUserSync", "sync", sync, "domain_name", domainName, "groups", groups);
        assertEquals(saved.body, 200, saved.status);
    }

    /** Serves the stand-in's data with the users' active flags given, in the order of its users, and syncs from the directory page. */
    private static void syncWithActive(boolean... active) throws Exception {
        // Reads the current file, not the bundled one. For example, syncWithActive(false, false)
        // sets users 0 and 1 inactive and leaves every other user as it is. With no arguments,
        // nothing changes and only a new sync runs.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(idpData), StandardCharsets.UTF_8));
        for (int i = 0; i < active.length; i++) {
            data.getJSONArray("tenants").getJSONObject(0).getJSONArray("users").getJSONObject(i).put("active", active[i]);
        }
        Files.write(idpData, data.toString().getBytes(StandardCharsets.UTF_8));
        // No COALESCE is needed, because the setup sync has already stored a token.
        long lastToken = TestDatabase.queryLong("SELECT MAX(SYNC_TOKEN_ID) FROM DirectorySyncDetails");
        // Cleared before the sync request, so the records that follow come from this sync or from
        // later work.
        synchronized (RECORDS) {
            RECORDS.clear();
        }
        assertEquals(302, admin.get(host + "/webclient?sync=" + domainId).status);
        await(() -> TestDatabase.queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE SYNC_TOKEN_ID > " + lastToken + " AND DM_DOMAIN_ID = " + domainId) > 0 && synced());
    }

    /** The message of each record of the logger that starts with the prefix, with its arguments. */
    private static List<String> logged(Logger logger, String prefix) {
        List<String> logged = new ArrayList<>();
        synchronized (RECORDS) {
            for (LogRecord record : RECORDS) {
                // Matches by logger name and by the message before formatting. An empty prefix
                // matches every record of that logger.
                if (record.getLoggerName().equals(logger.getName()) && record.getMessage().startsWith(prefix)) {
                    // Arrays.toString gives "null" for a record without parameters, which is why
                    // the expected skip message ends in " null".
                    logged.add(record.getMessage() + " " + Arrays.toString(record.getParameters()));
                }
            }
        }
        return logged;
    }

    @Test
    public void aSyncOfADomainNamedInTheProvisioningSettingsSchedulesTheADUserSyncTask() throws Exception {
        saveProvisioningSettings("on", DOMAIN, "Sales,IT");
        syncWithActive();
        // The task's record can arrive after the sync counts as done, so the test waits for it
        // instead of checking once.
        await(() -> !logged(TASK_LOG, "").isEmpty());
        // Exactly one task record, whose parameters are the domain name, its id and two true
        // flags.
        assertEquals("[AD user sync of domain {0} (id {1}): initiateAddOrRemoveUsers {2}, updateAddOrRemoveCompletionStatus {3} [" + DOMAIN + ", " + domainId + ", true, true]]",
                logged(TASK_LOG, "").toString());
    }

    @Test
    public void aDomainNotNamedOrNoSyncSettingsSchedulesNothing() throws Exception {
        // The sync is on, but only another domain has security groups.
        saveProvisioningSettings("on", DOMAIN, "");
        // A second save, naming another domain with the group Sales.
        saveProvisioningSettings("on", "fabrikam.example", "Sales");
        syncWithActive();
        assertTrue(logged(PRODUCT_LOG, "").toString(), logged(PRODUCT_LOG, "").contains("DCOPIdpsProdimpl : domain not available for AD User Sync, so skipping postSyncOPS execution null"));
        // The domain has security groups, but the sync is off.
        saveProvisioningSettings("off", DOMAIN, "Sales");
        syncWithActive();
        // No product record at all once the sync is off, not even the skip message.
        assertEquals("[]", logged(PRODUCT_LOG, "").toString());
        // A fixed half-second wait gives a late task record time to appear before its absence is
        // asserted.
        Thread.sleep(500);
        assertEquals("[]", logged(TASK_LOG, "").toString());
    }

    @Test
    public void aUserDisabledAndEnabledAgainReachesTheEditionWithTheirConsoleLogin() throws Exception {
        // Only the user at index 1 gets a console login.
        Browser.Page added = admin.postForm(host + "/admin", "action", "addUser", "user_name", "adele@" + DOMAIN, "domain_name", DOMAIN, "password", "");
        assertEquals(added.body, 200, added.status);
        // Megan and Adele are disabled; only Adele has a console login.
        syncWithActive(false, false);
        // Only one "User " record appears, because only the user with a console login is reported.
        // Its parameters are that user's login name and the domain.
        assertEquals("[User {0}/ {1} was going to disabled while directory sync [adele@" + DOMAIN + ", " + DOMAIN + "]]", logged(PRODUCT_LOG, "User ").toString());
        syncWithActive(true, true);
        // The records were cleared before this sync, so the single record here is the enable
        // message for the same user.
        assertEquals("[User {0}/ {1} was going to enable/reactivate while directory sync [adele@" + DOMAIN + ", " + DOMAIN + "]]", logged(PRODUCT_LOG, "User ").toString());
    }
}
