/*
 * Runs the module inside a live host on an in-memory H2 database and drives console sign-in, the
 * session monitor and the host's admin actions through HTTP, checking the results in the database.
 * The setup runs once per class. It signs in the shared admin session, registers and integrates an
 * OAuth client for domain type 3, and waits until the directory sync has stored every tenant user
 * and no sync is still running. All tests share the host, the admin session and the provider's
 * data file. Each test works with its own directory users, and tests that change secrets, tokens
 * or NAT settings put them back in finally blocks. signIn and signedIn run the path from login
 * page to provider form to the module's callback, and mappedUser and awaitSyncsEnded read the
 * module's tables.
 */
package com.me.idps.op.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static host.TestDatabase.await;
import static host.TestDatabase.execute;
import static host.TestDatabase.queryLong;
import static host.TestDatabase.queryString;

import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import host.Browser;
import host.HostServer;
import host.TestDatabase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The on-premise edition joined to the host: console users of an integrated Entra directory sign in
 * through the stand-in provider, the session monitor watches them, and the host's user, customer,
 * NAT and domain-deletion actions reach the module's listeners.
 */
public class OauthLoginTest {

    /**
     * The tenant's domain: every directory and console user name built here ends in "@" plus this,
     * and the setup's sync check matches on it.
     */
    private static final String DOMAIN = "contoso.onmicrosoft.com";

    /**
     * Temporary copy of the provider data; tests rewrite it while the host runs and expect the
     * provider to act on the new content.
     */
    private static Path idpData;
    /**
     * Base URL on the port the server picked, read back from host.port after start.
     */
    private static String host;
    private static String api;
    /**
     * Host admin session used by every test for admin, integrate and NAT actions.
     */
    private static Browser admin;

    @BeforeClass
    public static void startHostAndIntegrateEntra() throws Exception {
        // Only the schema and host.db.url are needed, so the connection is closed at once;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive, and later queries open their own
        // connections.
        TestDatabase.create("oauthlogin").close();
        // The stand-in's data, with a directory user for each case, in a file the test can change.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                java.nio.file.Paths.get(OauthLoginTest.class.getResource("/host/idp/idp-data.json").toURI())), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("tenants").getJSONObject(0).getJSONArray("users");
        // One name per case, so accounts, statuses and mappings of different tests never touch the
        // same directory user.
        for (String name : new String[]{"grady", "joni", "nestor", "olga", "pat", "quinn", "ravi", "sam", "tess", "uma"}) {
            users.put(new JSONObject().put("id", "id-" + name).put("userName", name + "@" + DOMAIN).put("displayName", name));
        }
        // A temporary file lets tests edit the data without touching the classpath resource.
        idpData = Files.createTempFile("idp-data", ".json");
        write(data);
        // All three properties are set before HostServer.start so the host sees them when it
        // starts.
        System.setProperty("host.idp.data", idpData.toString());
        System.setProperty("host.frameworkConfigurations", "{\"opSettings\":{\"sessionMonitorFrequency\":300}}");
        // Port 0 makes the server choose a free port; the next line reads the chosen port back
        // from the same property.
        System.setProperty("host.port", "0");
        HostServer.start();
        host = "http://localhost:" + System.getProperty("host.port");
        api = host + System.getProperty("host.apiPath", "/api/idps");
        admin = new Browser();
        assertEquals(200, admin.postForm(host + "/login", "user_name", "admin", "password", "admin").status);
        // The client id here is also how setEntraSecret finds this client in the data file.
        registerClient(3, "3f2a8c1e-entra-client", "entra-secret");
        assertEquals(303, integrate(3).status);
        // The sync has stored the name of each of the tenant's users.
        await(() -> queryLong("SELECT COUNT(DISTINCT \"VALUE\") FROM DirObjRegStrVal WHERE \"VALUE\" LIKE '%@" + DOMAIN + "'") == users.length());
        // Tests add console users, and their mapping depends on finished sync rows, so no test
        // starts while a sync runs.
        awaitSyncsEnded();
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        TestDatabase.restore();
        System.clearProperty("host.idp.data");
        System.clearProperty("host.frameworkConfigurations");
        Files.deleteIfExists(idpData);
    }

    /**
     * Overwrites the whole file, so callers read the current JSON, change it and write it all
     * back.
     */
    private static void write(JSONObject data) throws Exception {
        Files.write(idpData, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Values are pasted into the JSON unescaped, so they must hold no quote or backslash.
     */
    private static void registerClient(int domainType, String clientId, String secret) throws Exception {
        admin.postJson(api + "/oauth/meta", "{\"domain_type\":" + domainType + ",\"client_id\":\"" + clientId + "\",\"client_secret\":\"" + secret + "\"}");
    }

    private static Browser.Page integrate(int domainType) throws Exception {
        // The first redirect leads to the module, whose redirect in turn points to the provider.
        Browser.Page toProvider = admin.get(admin.get(host + "/webclient?integrate=" + domainType).location);
        // A fresh Browser fetches the provider form, so the provider's cookies never mix with the
        // admin session.
        String form = new Browser().get(toProvider.location).body;
        String code = Browser.field(form, "code");
        String state = Browser.field(form, "state");
        // The code and state go first to /oauth/un and then, unchanged, to whatever location that
        // answer redirects to; the caller checks the final status.
        return admin.postForm(admin.postForm(api + "/oauth/un", "code", code, "state", state).location, "code", code, "state", state);
    }

    /** Until no sync runs: a console user is mapped from the rows a sync has written, and a domain takes a new sync only once its last one has ended. */
    private static void awaitSyncsEnded() throws Exception {
        // Waits until every row of both tables holds these status values; empty tables pass at
        // once.
        await(() -> queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE STATUS_ID <> 911") == 0
                && queryLong("SELECT COUNT(*) FROM DMDomainSyncDetails WHERE FETCH_STATUS <> 901") == 0);
    }

    private static long addConsoleUser(String name, String domain) throws Exception {
        // The body is "LOGIN_ID=<n>", so "LOGIN_ID=42" gives 42; the empty password leaves sign-in
        // to the provider.
        Browser.Page added = admin.postForm(host + "/admin", "action", "addUser", "user_name", name, "domain_name", domain, "password", "");
        assertEquals(added.body, 200, added.status);
        return Long.parseLong(added.body.replace("LOGIN_ID=", ""));
    }

    /** From the host's login page, through the domain's link and the provider (signing in as the user), to the module's answer. */
    private static Browser.Page signIn(Browser browser, String user) throws Exception {
        String loginPage = browser.get(host + "/login").body;
        // Takes the first href after the "Domain type 3" heading, so the link must follow that
        // heading on the page.
        int link = loginPage.indexOf("href=\"", loginPage.indexOf("<h3>Domain type 3"));
        // The 6 skips the text href=" and the link ends at the next quote; &amp; is decoded
        // because the page is HTML.
        Browser.Page toProvider = browser.get(loginPage.substring(link + 6, loginPage.indexOf('"', link + 6)).replace("&amp;", "&"));
        assertEquals(toProvider.body, 303, toProvider.status);
        // The hint, for example "joni" giving joni%40contoso.onmicrosoft.com, selects the
        // directory user; a separate Browser keeps the provider session apart.
        String form = new Browser().get(toProvider.location + "&login_hint=" + user + "%40" + DOMAIN).body;
        String code = Browser.field(form, "code");
        // No code in the form means the provider refused, so state, error and error_description
        // are posted to the callback instead, as a provider error reply would send them.
        return code == null
                ? browser.postForm(api + "/oauth/un", "state", Browser.field(form, "state"), "error", Browser.field(form, "error"),
                "error_description", Browser.field(form, "error_description"))
                : browser.postForm(api + "/oauth/un", "code", code, "state", Browser.field(form, "state"));
    }

    private static Browser signedIn(String user) throws Exception {
        Browser browser = new Browser();
        Browser.Page done = signIn(browser, user);
        // A 303 to j_security_check, then a 302 to /webclient, is the full successful path; the
        // returned Browser carries the signed-in session.
        assertEquals(done.body, 303, done.status);
        assertEquals(host + "/j_security_check", done.location);
        Browser.Page session = browser.get(done.location);
        assertEquals(302, session.status);
        assertEquals(host + "/webclient", session.location);
        return browser;
    }

    private static String mappedUser(long loginId) throws Exception {
        // Null when the login has no mapping row, because queryString returns null for an empty
        // result.
        return queryString("SELECT r.GUID FROM IdpUserLoginMapping m JOIN DirResRel r ON r.OBJ_ID = m.OBJ_ID WHERE m.LOGIN_ID = " + loginId);
    }

    @Test
    public void consoleUserSignsInThroughTheDomainsLinkOnTheLoginPage() throws Exception {
        addConsoleUser("nestor@" + DOMAIN, DOMAIN);
        assertTrue(new Browser().get(host + "/login").body.contains("Sign in with " + DOMAIN));
        Browser nestor = signedIn("nestor");
        assertEquals(200, nestor.get(host + "/webclient").status);
    }

    @Test
    public void signInBranchesAnswerAsTheModuleSays() throws Exception {
        // Olga is added first because the last case below needs a working account.
        addConsoleUser("olga@" + DOMAIN, DOMAIN);
        // No console account for the directory user: 401 with a fresh sign-in link of the domain.
        Browser.Page noAccount = signIn(new Browser(), "joni");
        assertEquals(401, noAccount.status);
        assertTrue(noAccount.body, noAccount.body.contains("OAUTH0003") && noAccount.body.contains("/oauth/un/"));

        long pat = addConsoleUser("pat@" + DOMAIN, DOMAIN);
        // Sets the same STATUS value that the monitor test waits for on a disabled user.
        execute("UPDATE AaaAccountStatusExtn SET STATUS = 1 WHERE ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = " + pat + ")");
        Browser.Page inactive = signIn(new Browser(), "pat");
        assertEquals(412, inactive.status);
        assertTrue(inactive.body, inactive.body.contains("OAUTH0004"));

        // No status row: the module asks for a sync of the domain and refuses the sign-in.
        long quinn = addConsoleUser("quinn@" + DOMAIN, DOMAIN);
        execute("DELETE FROM AaaAccountStatusExtn WHERE ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = " + quinn + ")");
        // Counts sync rows before the sign-in, so the wait below can detect the sync the module
        // asks for.
        long syncs = queryLong("SELECT COUNT(*) FROM DirectorySyncDetails");
        Browser.Page noStatus = signIn(new Browser(), "quinn");
        assertTrue(noStatus.body, noStatus.status >= 400 && noStatus.body.contains("OAUTH0006"));
        await(() -> queryLong("SELECT COUNT(*) FROM DirectorySyncDetails") > syncs);

        // The provider refuses a disabled directory user and calls back with the error.
        Browser.Page refused = signIn(new Browser(), "lee");
        // The provider's error reaches the module through signIn's error branch, and the error
        // code shows in the answer.
        assertEquals(412, refused.status);
        assertTrue(refused.body, refused.body.contains("access_denied"));

        // Signed in through the provider already (the session awaits j_security_check), the same user is sent to the start page.
        Browser olga = new Browser();
        // Stops before following j_security_check, so the session is left waiting for it.
        assertEquals(host + "/j_security_check", signIn(olga, "olga").location);
        Browser.Page again = signIn(olga, "olga");
        assertEquals(303, again.status);
        // Only the path is compared; the answer must send the user to "/".
        assertEquals("/", java.net.URI.create(again.location).getPath());
    }

    @Test
    public void sessionMonitorDisablesTheAccountOfAUserTheDirectoryDisabled() throws Exception {
        long grady = addConsoleUser("grady@" + DOMAIN, DOMAIN);
        Browser browser = signedIn("grady");
        // A sign-in starts or wakes the monitor, which then watches every session open at that time.
        addConsoleUser("tess@" + DOMAIN, DOMAIN);
        signedIn("tess");
        // Reads the current file and sets active=false only on id-grady, leaving all other users
        // as they are.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(idpData), StandardCharsets.UTF_8));
        for (Object user : data.getJSONArray("tenants").getJSONObject(0).getJSONArray("users")) {
            if (((JSONObject) user).getString("id").equals("id-grady")) {
                ((JSONObject) user).put("active", false);
            }
        }
        write(data);
        // Polls for up to 20 seconds, so the monitor must run and see the change within that time.
        await(() -> queryLong("SELECT s.STATUS FROM AaaAccountStatusExtn s JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID WHERE a.LOGIN_ID = " + grady) == 1);
        // Grady's session opened before the change is now refused.
        assertEquals(401, browser.get(host + "/webclient").status);
    }

    @Test
    public void sessionMonitorKeepsActiveAccountsAndRecordsTheClientErrorWhenTheProviderRejectsTheClient() throws Exception {
        long uma = addConsoleUser("uma@" + DOMAIN, DOMAIN);
        Browser browser = signedIn("uma");
        String domainId = String.valueOf(queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = '" + DOMAIN + "'"));
        try {
            // The customer rotates the secret at the provider, and the stored access token expires.
            setEntraSecret("entra-secret-rotated");
            // The expired access token makes the next use need the provider, which now rejects the
            // old secret.
            execute("UPDATE OAuthTokens SET EXPIRES_AT = 1000 WHERE TOKEN_TYPE = 2 AND DOMAIN_ID = " + domainId);
            // The domain's remarks end up holding the path of the OAuth list page, where the
            // client error is shown.
            await(() -> "/webclient#/uems/mdm/enrollment/activeDirectory/list/oauth".equals(
                    queryString("SELECT REMARKS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId)));
            // Some more runs of the monitor, none of which may take the user for gone.
            Thread.sleep(1000);
            assertEquals(0, queryLong("SELECT s.STATUS FROM AaaAccountStatusExtn s JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID WHERE a.LOGIN_ID = " + uma));
            assertEquals(200, browser.get(host + "/webclient").status);
        } finally {
            // Restores the registered secret, so token refreshes in later tests succeed.
            setEntraSecret("entra-secret");
        }
    }

    private static void setEntraSecret(String secret) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(idpData), StandardCharsets.UTF_8));
        for (Object client : data.getJSONArray("clients")) {
            if (((JSONObject) client).getString("clientId").equals("3f2a8c1e-entra-client")) {
                ((JSONObject) client).put("clientSecret", secret);
            }
        }
        write(data);
    }

    @Test
    public void consoleUserChangesKeepTheLoginMappedToTheDirectoryUserOfItsName() throws Exception {
        long login = addConsoleUser("ravi@" + DOMAIN, DOMAIN);
        assertEquals("id-ravi", mappedUser(login));
        // The admin's console page shows the IDP_OAUTH_LOGIN message as hidden.
        assertTrue(admin.get(host + "/webclient").body.contains("(IDP_OAUTH_LOGIN): hidden"));

        // Renaming the console user to sam moves the mapping to id-sam on the same login.
        assertEquals(200, admin.postForm(host + "/admin", "action", "changeUser", "login_id", String.valueOf(login), "user_name", "sam@" + DOMAIN, "domain_name", DOMAIN).status);
        assertEquals("id-sam", mappedUser(login));

        // Removing the user removes both the mapping and the AaaLogin row.
        assertEquals(200, admin.postForm(host + "/admin", "action", "removeUser", "login_id", String.valueOf(login)).status);
        assertEquals(null, mappedUser(login));
        assertEquals(0, queryLong("SELECT COUNT(*) FROM AaaLogin WHERE LOGIN_ID = " + login));
    }

    @Test
    public void aNewCustomerHasTheOauthLoginMessagesHidden() throws Exception {
        Browser.Page added = admin.postForm(host + "/admin", "action", "addCustomer");
        // The body is "CUSTOMER_ID=<n>", parsed like the login id in addConsoleUser.
        long customer = Long.parseLong(added.body.replace("CUSTOMER_ID=", ""));
        assertTrue(MessageProvider.getInstance().isMessageHidden("IDP_OAUTH_LOGIN", customer));
        assertTrue(MessageProvider.getInstance().isMessageHidden("IDP_OAUTH_LOGIN_HINT_NOT_CONFIGURED_MSG", customer));
    }

    @Test
    public void natChangesRebuildTheRedirectUriAndSyncTheOauthDomainsAgain() throws Exception {
        String port = System.getProperty("host.port");
        String domainId = String.valueOf(queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = '" + DOMAIN + "'"));
        String remarks = "SELECT REMARKS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId;
        // Saves the refresh token so it can be put back after it is spoiled below.
        String refreshToken = queryString("SELECT S_TOKEN_VALUE FROM OAuthTokens WHERE TOKEN_TYPE = 1 AND DOMAIN_ID = " + domainId);
        // Starts only once this domain's fetch has ended and no sync runs, so the changes below
        // reach a fresh re-sync.
        await(() -> queryLong("SELECT FETCH_STATUS FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId) == 901);
        awaitSyncsEnded();
        try {
            // Without a NAT address the re-sync, whose grant was revoked, cannot offer a new link: the domain shows the NAT error.
            execute("UPDATE OAuthTokens SET EXPIRES_AT = 1000 WHERE TOKEN_TYPE = 2 AND DOMAIN_ID = " + domainId);
            execute("UPDATE OAuthTokens SET S_TOKEN_VALUE = 'revoked' WHERE TOKEN_TYPE = 1 AND DOMAIN_ID = " + domainId);
            assertEquals(200, admin.postForm(host + "/admin", "action", "nat", "nat_address", "", "nat_port", port).status);
            awaitSyncsEnded();
            // The token's error and then the sync's are recorded, each ending in the NAT error.
            await(() -> "dmj.op.nat.not_configured".equals(queryString(remarks)) && admin.get(host + "/webclient").body.contains("dmj.op.nat.not_configured"));
            // With no NAT address, a new integration is refused with OP0001.
            Browser.Page noNat = admin.get(host + "/webclient?integrate=3");
            assertEquals(412, noNat.status);
            assertTrue(noNat.body, noNat.body.contains("OP0001"));

            // A new NAT address: the links are built on it, and the re-sync, with the grant back, clears the error.
            execute("UPDATE OAuthTokens SET S_TOKEN_VALUE = '" + refreshToken + "' WHERE TOKEN_TYPE = 1 AND DOMAIN_ID = " + domainId);
            assertEquals(200, admin.postForm(host + "/admin", "action", "nat", "nat_address", "idps.example.test", "nat_port", port).status);
            String link = admin.get(host + "/webclient?integrate=3").location;
            // The link is built on the NAT address and port, followed by the API path.
            assertTrue(link, link.startsWith("http://idps.example.test:" + port + System.getProperty("host.apiPath", "/api/idps") + "/oauth/"));
            // The remarks are cleared once the re-sync succeeds.
            await(() -> queryString(remarks) == null);
        } finally {
            // Puts the NAT address back to localhost, so links built in later tests point to this
            // machine.
            admin.postForm(host + "/admin", "action", "nat", "nat_address", "localhost", "nat_port", port);
        }
    }

    @Test
    public void domainDeletionIsRefusedWhileConsoleUsersSignInThroughIt() throws Exception {
        // Domain type 301 with its own client; the domain acme.okta.com and user bob come from the
        // data file.
        registerClient(301, "0oa1okta-client", "okta-secret");
        assertEquals(303, integrate(301).status);
        long domainId = queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = 'acme.okta.com'");
        // Waits for bob's name to be synced, then for all syncs to end, before bob can be mapped.
        await(() -> queryLong("SELECT COUNT(*) FROM DirObjRegStrVal WHERE \"VALUE\" = 'bob@acme.example'") > 0);
        awaitSyncsEnded();
        long bob = addConsoleUser("bob@acme.example", "acme.okta.com");
        assertEquals("00u2bob", mappedUser(bob));

        Browser.Page refused = admin.postForm(host + "/webclient", "delete", String.valueOf(domainId));
        assertEquals(412, refused.status);
        // While one console user signs in through the domain, deletion is refused with AD007 and
        // the count "1 console users".
        assertTrue(refused.body, refused.body.contains("AD007") && refused.body.contains("1 console users"));

        admin.postForm(host + "/admin", "action", "removeUser", "login_id", String.valueOf(bob));
        // With bob removed, deletion succeeds, and the domain row and its directory relations are
        // both gone.
        assertEquals(302, admin.postForm(host + "/webclient", "delete", String.valueOf(domainId)).status);
        assertEquals(0, queryLong("SELECT COUNT(*) FROM DMDomain WHERE DOMAIN_ID = " + domainId));
        assertEquals(0, queryLong("SELECT COUNT(*) FROM DirResRel WHERE DM_DOMAIN_ID = " + domainId));
    }
}
