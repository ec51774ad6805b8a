package com.me.idps.mdm.sync.gsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static host.TestDatabase.await;
import static host.TestDatabase.execute;
import static host.TestDatabase.queryLong;
import static host.TestDatabase.queryString;

import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.obj.IdpUser;
import com.me.idps.mdm.oauth.OAuthMdmStateImpl;

import host.Browser;
import host.HostServer;
import host.TestDatabase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host started with the MDM edition and the stand-in's Google tenant: the MDM page's link integrates Google Workspace through
 * the stand-in's Google endpoints, the sync reads its users and org units, and its users sign in to the console.
 */
public class GoogleWorkspaceTest {

    private static final String DOMAIN = "fabrikam.example";
    private static final String DANA = "104700000000000000002";

    private static Path idpData;
    private static String host;
    private static String api;
    private static Browser admin;
    private static long domainId;

    @BeforeClass
    public static void startHostAndIntegrateGoogleWithChromeManagement() throws Exception {
        TestDatabase.create("gsuite").close();
        idpData = Files.createTempFile("idp-data", ".json");
        Files.copy(Paths.get(GoogleWorkspaceTest.class.getResource("/host/idp/idp-data.json").toURI()), idpData, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("host.idp.data", idpData.toString());
        System.setProperty("host.port", "0");
        System.setProperty("host.registrars", "com.me.idps.op.IdpsOPImpl,com.me.idps.mdmop.IdpsMdmOpImpl");
        HostServer.start();
        host = "http://localhost:" + System.getProperty("host.port");
        api = host + System.getProperty("host.apiPath", "/api/idps");
        admin = new Browser();
        assertEquals(200, admin.postForm(host + "/login", "user_name", "admin", "password", "admin").status);
        admin.postJson(api + "/oauth/meta", "{\"domain_type\":101,\"client_id\":\"1042-google-client.apps.googleusercontent.com\",\"client_secret\":\"google-secret\"}");
        assertTrue(admin.get(host + "/webclient").body.contains("Integrate Google Workspace with Chrome management"));
        Browser.Page done = integrate(7, "admin");
        assertEquals(done.body, 303, done.status);
        assertEquals(host + "/webclient#/uems/mdm/enrollment/chrome/chromebook/enrollDevice", done.location);
        domainId = queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE CLIENT_ID = 101 AND NAME = '" + DOMAIN + "'");
        awaitSynced();
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        TestDatabase.restore();
        System.clearProperty("host.idp.data");
        System.clearProperty("host.registrars");
        Files.deleteIfExists(idpData);
    }

    /** The MDM page's link for the purpose, through the stand-in's authorize page as the user, posted back to the module. */
    private static Browser.Page integrate(int purpose, String user) throws Exception {
        String link = new JSONObject(admin.get(api + "/oauth/mdm/" + purpose + "?domain_type=101").body).getString("oauth_url");
        Browser.Page toProvider = admin.get(link);
        assertEquals(toProvider.body, 303, toProvider.status);
        String form = new Browser().get(toProvider.location + "&login_hint=" + user + "%40" + DOMAIN).body;
        String code = Browser.field(form, "code");
        String state = Browser.field(form, "state");
        return admin.postForm(admin.postForm(api + "/oauth/un", "code", code, "state", state).location, "code", code, "state", state);
    }

    private static void awaitSynced() throws Exception {
        await(() -> queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE DM_DOMAIN_ID = " + domainId) > 0
                && queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE STATUS_ID <> 911 AND DM_DOMAIN_ID = " + domainId) == 0
                && queryLong("SELECT FETCH_STATUS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId) == 901);
    }

    private static GSuiteAccessProvider provider() {
        return (GSuiteAccessProvider) IdpsFactoryProvider.getIdpsAccessAPI(101);
    }

    private static long members(String orgUnitId) throws Exception {
        return queryLong("SELECT COUNT(*) FROM DirObjArrLngVal a JOIN DirResRel g ON g.OBJ_ID = a.OBJ_ID WHERE g.GUID = '" + orgUnitId + "'");
    }

    @Test
    public void integrationStoresTheGoogleSettingsAndTokensAndSyncsUsersAndOrgUnits() throws Exception {
        assertEquals("C03fabrikam", queryString("SELECT TENANT_ID FROM DMDomain WHERE DOMAIN_ID = " + domainId));
        assertEquals("C03fabrikam fabrikam.example admin@fabrikam.example", queryString("SELECT ENTERPRISE_ID || ' ' || MANAGED_DOMAIN_NAME || ' ' || DOMAIN_ADMIN_EMAIL_ID"
                + " FROM GoogleForWorkSettings WHERE SERVICE_TYPE = 'chrome-mgmt' AND CUSTOMER_ID = 1"));
        assertEquals(2, queryLong("SELECT COUNT(*) FROM OAuthTokens WHERE SCOPE LIKE '%chromedevicemanagementapi%' AND DOMAIN_ID = " + domainId));
        // Users of both of the tenant's domains, and its org units as groups with the users of each.
        assertEquals(4, queryLong("SELECT COUNT(*) FROM DirResRel WHERE DIR_RESOURCE_TYPE = 2 AND DM_DOMAIN_ID = " + domainId));
        assertEquals(2, queryLong("SELECT COUNT(*) FROM DirResRel WHERE DIR_RESOURCE_TYPE = 7 AND DM_DOMAIN_ID = " + domainId));
        assertEquals(1, members("03ph8a2z1staff"));
        assertEquals(2, members("03ph8a2z2students"));
        assertTrue(provider().isChromeMgmtScopesAvailable(domainId));
        assertEquals(OAuthMdmStateImpl.MDM_GSUITE_CHROME_MGMT, provider().getReIntegStateImpl());
    }
    @Test
    public void anExpiredAccessTokenIsRefreshedWithTheRefreshToken() throws Exception {
        String access = "SELECT S_TOKEN_VALUE FROM OAuthTokens WHERE TOKEN_TYPE = 2 AND DOMAIN_ID = " + domainId;
        String expired = queryString(access);
        execute("UPDATE OAuthTokens SET EXPIRES_AT = 1000 WHERE TOKEN_TYPE = 2 AND DOMAIN_ID = " + domainId);
        assertEquals(DANA, provider().getObjDetails(1L, domainId, "C03fabrikam", DANA, 2).getGuid());
        assertTrue(!expired.equals(queryString(access)));
        // Google answers the lifetime in seconds; the stored expiry is an hour from now.
        long expiresIn = queryLong("SELECT EXPIRES_AT FROM OAuthTokens WHERE TOKEN_TYPE = 2 AND DOMAIN_ID = " + domainId) - System.currentTimeMillis();
        assertTrue(String.valueOf(expiresIn), expiresIn > 3500000L && expiresIn <= 3600000L);
    }

    @Test
    public void sessionMonitorReadsAUserAndOnlyUsers() throws Exception {
        IdpUser user = (IdpUser) provider().getObjDetails(1L, domainId, "C03fabrikam", DANA, 2);
        assertEquals(DANA, user.getGuid());
        assertEquals(1, user.getStatus());
        assertNull(provider().getObjDetails(1L, domainId, "C03fabrikam", "03ph8a2z1staff", 7));
        try {
            provider().getObjDetails(1L, domainId, "C03fabrikam", "no-such-user", 2);
            throw new AssertionError("a user Google does not know is not found");
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void googleUserOfAConsoleAccountSignsInThroughTheLoginPage() throws Exception {
        Browser.Page added = admin.postForm(host + "/admin", "action", "addUser", "user_name", "dana@" + DOMAIN, "domain_name", DOMAIN, "password", "");
        assertEquals(added.body, 200, added.status);
        signInAsDana();
        // Without a stored enterprise id the domain's tenant id stands in for it.
        execute("UPDATE GoogleForWorkSettings SET ENTERPRISE_ID = NULL");
        try {
            signInAsDana();
        } finally {
            execute("UPDATE GoogleForWorkSettings SET ENTERPRISE_ID = 'C03fabrikam'");
        }
    }

    private static void signInAsDana() throws Exception {
        Browser dana = new Browser();
        String loginPage = dana.get(host + "/login").body;
        int link = loginPage.indexOf("href=\"", loginPage.indexOf("<h3>Domain type 101"));
        Browser.Page toProvider = dana.get(loginPage.substring(link + 6, loginPage.indexOf('"', link + 6)).replace("&amp;", "&"));
        assertEquals(toProvider.body, 303, toProvider.status);
        assertTrue(toProvider.location, toProvider.location.contains("scope=openid%20profile%20email"));
        String form = new Browser().get(toProvider.location + "&login_hint=dana%40" + DOMAIN).body;
        Browser.Page done = dana.postForm(api + "/oauth/un", "code", Browser.field(form, "code"), "state", Browser.field(form, "state"));
        assertEquals(done.body, 303, done.status);
        assertEquals(host + "/j_security_check", done.location);
        assertEquals(host + "/webclient", dana.get(done.location).location);
    }

    @Test
    public void anIntegrationWhoseGoogleSettingsAreNotSavedFails() throws Exception {
        execute("ALTER TABLE GoogleForWorkSettings ADD CONSTRAINT REFUSE_SETTINGS CHECK (DIR_INTEG) NOCHECK");
        try {
            assertEquals(500, integrate(7, "admin").status);
        } finally {
            execute("ALTER TABLE GoogleForWorkSettings DROP CONSTRAINT REFUSE_SETTINGS");
        }
    }

    @Test
    public void handleErrorRecordsWhatResolvesEachError() throws Exception {
        String remarks = "SELECT REMARKS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId;
        String[][] cases = {{"OAUTH_ERROR", "/webclient#/uems/mdm/enrollment/activeDirectory/integrateOauth?domainId=" + domainId + "&oauthType=101"},
                {"OAUTH_INVALID_CLIENT_ERROR", "/webclient#/uems/mdm/enrollment/activeDirectory/list/oauth"},
                {"token refused: invalid_grant", "invalid_grant"}, {"enable the admin sdk api", "admin sdk api"}};
        try {
            for (String[] errorAndRemark : cases) {
                assertTrue(provider().handleError(DMDomainDataHandler.getDmDomainById(domainId), new Exception(), errorAndRemark[0]));
                assertEquals(errorAndRemark[1], queryString(remarks));
            }
            // Anything else asks for the grant again: a link of the domain's re-integration purpose.
            assertTrue(provider().handleError(DMDomainDataHandler.getDmDomainById(domainId), new Exception(), "DOMAIN_EMPTYUSERSLIST_ERROR"));
            assertTrue(queryString(remarks), queryString(remarks).startsWith(api + "/oauth/"));
        } finally {
            execute("UPDATE DMDomainSyncDetails SET REMARKS = NULL WHERE DM_DOMAIN_ID = " + domainId);
        }
    }

    @Test
    public void withoutTheChromeScopesOnlyUsersSyncUntilAChromebookIsManaged() throws Exception {
        try {
            assertEquals(303, integrate(6, "admin").status);
            awaitSynced();
            assertEquals(OAuthMdmStateImpl.MDM_GSUITE_INTEG, provider().getReIntegStateImpl());
            assertEquals(java.util.Collections.singleton(2), provider().getDefaultSyncObjectTypes());

            // A managed Chromebook needs the Chrome scopes: the sync fails and the domain offers the Chrome management grant.
            execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (9001, 'chromebook-1', 120, 1)");
            execute("INSERT INTO ChromeDeviceManagedStatus (RESOURCE_ID, CUSTOMER_ID) VALUES (9001, 1)");
            assertEquals(302, admin.get(host + "/webclient?sync=" + domainId).status);
            String remarks = "SELECT REMARKS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId;
            await(() -> queryString(remarks) != null && queryString(remarks).startsWith(api + "/oauth/"));
            Browser.Page toProvider = admin.get(queryString(remarks));
            assertTrue(toProvider.location, toProvider.location.contains("chromedevicemanagementapi"));
        } finally {
            execute("DELETE FROM ChromeDeviceManagedStatus");
            assertEquals(303, integrate(7, "admin").status);
            awaitSynced();
        }
    }

    @Test
    public void aUsersPageThatCannotBeReadFailsTheSync() throws Exception {
        String remarks = "SELECT REMARKS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId;
        System.setProperty("mdm.chrome_users_batch_max_size", "none");
        try {
            assertEquals(302, admin.get(host + "/webclient?sync=" + domainId).status);
            await(() -> queryString(remarks) != null && queryString(remarks).startsWith(api + "/oauth/"));
        } finally {
            System.clearProperty("mdm.chrome_users_batch_max_size");
            awaitSynced();
            execute("UPDATE DMDomainSyncDetails SET REMARKS = NULL WHERE DM_DOMAIN_ID = " + domainId);
        }
    }

    @Test
    public void enterpriseIdIsReadAndStoredThroughTheHostsChromeHandlers() throws Exception {
        JSONObject settings = new JSONObject().put("OAUTH_TYPE", 1).put("MANAGED_DOMAIN_NAME", DOMAIN).put("DOMAIN_ADMIN_EMAIL_ID", "admin@" + DOMAIN);
        assertEquals("C03fabrikam", provider().fetchEnterpriseId(settings));
        String enterpriseId = "SELECT ENTERPRISE_ID FROM GoogleForWorkSettings WHERE CUSTOMER_ID = 1";
        try {
            assertEquals("C03other", provider().updateEnterpriseID("C03other", 1L, DOMAIN));
            assertEquals("C03other", queryString(enterpriseId));
        } finally {
            provider().updateEnterpriseID("C03fabrikam", 1L, DOMAIN);
        }
    }

    @Test
    public void aSecondGoogleDomainOfTheCustomerIsRefused() throws Exception {
        byte[] shipped = Files.readAllBytes(idpData);
        JSONObject data = new JSONObject(new String(shipped, StandardCharsets.UTF_8));
        for (Object tenant : data.getJSONArray("tenants")) {
            if (((JSONObject) tenant).getString("id").equals("C03fabrikam")) {
                ((JSONObject) tenant).put("domains", new JSONArray().put(new JSONObject().put("domainName", "contoso-school.example").put("isPrimary", true).put("verified", true)));
            }
        }
        try {
            Files.write(idpData, data.toString().getBytes(StandardCharsets.UTF_8));
            Browser.Page refused = integrate(6, "admin");
            assertEquals(refused.body, 412, refused.status);
            assertTrue(refused.body, refused.body.contains("OAUTH0005"));
            assertEquals(0, queryLong("SELECT COUNT(*) FROM DMDomain WHERE NAME = 'contoso-school.example'"));
            assertTrue(queryString("SELECT REMARKS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId).startsWith(api + "/oauth/"));
        } finally {
            Files.write(idpData, shipped);
            execute("UPDATE DMDomainSyncDetails SET REMARKS = NULL WHERE DM_DOMAIN_ID = " + domainId);
        }
    }
    @Test
    public void serviceAccountSettingsReadTheDirectoryThroughTheJwtGrant() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Path credential = Files.createTempFile("esa", ".json");
        Files.write(credential, new JSONObject().put("private_key", "-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder()
                .encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").toString().getBytes(StandardCharsets.UTF_8));
        String settings = "UPDATE GoogleForWorkSettings SET OAUTH_TYPE = 2, ESA_CREDENTIAL_JSON_PATH = '" + credential + "', ESA_EMAIL_ID = ";
        try {
            execute(settings + "'chrome-sync@fabrikam-mdm.iam.gserviceaccount.com'");
            assertEquals(DANA, provider().getObjDetails(1L, domainId, "C03fabrikam", DANA, 2).getGuid());
            execute(settings + "'someone@elsewhere.iam.gserviceaccount.com'");
            try {
                provider().getObjDetails(1L, domainId, "C03fabrikam", DANA, 2);
                throw new AssertionError("an unknown service account gets no token");
            } catch (com.google.api.client.auth.oauth2.TokenResponseException e) {
                assertEquals("invalid_grant", e.getDetails().getError());
            }
        } finally {
            execute("UPDATE GoogleForWorkSettings SET OAUTH_TYPE = 1");
            Files.delete(credential);
        }
    }
}
