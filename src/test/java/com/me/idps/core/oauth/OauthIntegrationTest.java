/*
 * Runs the OAuth integration end to end over HTTP with a logged-in admin Browser against
 * HostServer, checking results by querying the database directly. Class setup starts the host and
 * registers client credentials for domain types 3 and 301, which all tests then share along with
 * the database. The flow is chained through helpers. The host's domain page answers 302 with a
 * link; following the link answers 303 to the provider's form; posting code and state to /oauth/un
 * answers 307, and re-posting there completes the integration. The tests vary each step: token
 * refresh, reused or aged state, tampered state, provider errors, a wrong secret, client listing
 * and custom server names.
 */
package com.me.idps.core.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static host.TestDatabase.execute;
import static host.TestDatabase.queryLong;

import host.Browser;
import host.HostServer;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An admin integrates Entra (3) and Okta (301) directories by OAuth through the started host: the
 * host's domain page asks the module for a link, the link sends the browser to the stand-in
 * identity provider, whose form posts code and state back to the module.
 */
public class OauthIntegrationTest {

    /**
     * The provider query must carry one of these ids, which shows the link used a registered
     * client.
     */
    private static final String ENTRA_CLIENT = "3f2a8c1e-entra-client";
    private static final String OKTA_CLIENT = "0oa1okta-client";

    /**
     * Both are set once in class setup. The API base path defaults to /api/idps unless
     * host.apiPath is set.
     */
    private static String host;
    private static String api;

    @BeforeClass
    public static void startHostAndRegisterClients() throws Exception {
        // Port 0 is passed to the host, and the base URL is then built from host.port as it reads
        // after start.
        System.setProperty("host.port", "0");
        HostServer.start();
        host = "http://localhost:" + System.getProperty("host.port");
        api = host + System.getProperty("host.apiPath", "/api/idps");
        // The clients are registered with a logged-in session.
        Browser admin = loggedInAdmin();
        registerClient(admin, 3, ENTRA_CLIENT, "entra-secret");
        registerClient(admin, 301, OKTA_CLIENT, "okta-secret");
    }

    private static Browser loggedInAdmin() throws Exception {
        Browser browser = new Browser();
        // Logs in through the form and requires status 200.
        assertEquals(200, browser.postForm(host + "/login", "user_name", "admin", "password", "admin").status);
        return browser;
    }

    /**
     * The JSON body is built by concatenation, so the id and secret must contain no quote
     * characters.
     */
    private static void registerClient(Browser admin, int domainType, String clientId, String secret) throws Exception {
        Browser.Page stored = admin.postJson(api + "/oauth/meta",
                "{\"domain_type\":" + domainType + ",\"client_id\":\"" + clientId + "\",\"client_secret\":\"" + secret + "\"}");
        // Either status is accepted, so this helper also serves later registrations for a domain
        // type that is already registered, as the wrong-secret test does.
        assertTrue(stored.body, stored.status == 201 || stored.status == 200);
    }

    /** The module's link from the host's domain page. */
    private static String integrationLink(Browser admin, int domainType) throws Exception {
        // The domain page answers 302, and its location is the module's link.
        Browser.Page page = admin.get(host + "/webclient?integrate=" + domainType);
        assertEquals(302, page.status);
        return page.location;
    }

    /** Follows the link to the identity provider and returns its form, which carries code and state. */
    private static String authorizeAtProvider(Browser admin, String link) throws Exception {
        Browser.Page toProvider = admin.get(link);
        // A fresh Browser fetches the provider form, so no admin cookies reach the provider.
        assertEquals(toProvider.body, 303, toProvider.status);
        Browser.Page form = new Browser().get(toProvider.location);
        assertEquals(200, form.status);
        return form.body;
    }

    /** Posts the provider's form to the redirect URI, and the 307 on to where it points. */
    private static Browser.Page callback(Browser admin, String code, String state) throws Exception {
        // The 307 is not followed automatically, so the helper re-posts the same fields to its
        // location.
        Browser.Page unauthenticated = admin.postForm(api + "/oauth/un", "code", code, "state", state);
        assertEquals(307, unauthenticated.status);
        return admin.postForm(unauthenticated.location, "code", code, "state", state);
    }

    private static Browser.Page integrate(Browser admin, int domainType) throws Exception {
        String form = authorizeAtProvider(admin, integrationLink(admin, domainType));
        return callback(admin, Browser.field(form, "code"), Browser.field(form, "state"));
    }

    private static long domainId(String name) throws Exception {
        // The name is concatenated into the SQL, which is acceptable only for the fixed names
        // these tests pass.
        return queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = '" + name + "'");
    }

    private static void assertIntegrated(String tenantName, int domainType) throws Exception {
        // Exactly one domain row of the given type, two token rows and one sync-details row must
        // exist before the sync is awaited.
        assertEquals(1, queryLong("SELECT COUNT(*) FROM DMDomain WHERE NAME = '" + tenantName + "' AND CLIENT_ID = " + domainType));
        long domainId = domainId(tenantName);
        assertEquals(2, queryLong("SELECT COUNT(*) FROM OAuthTokens WHERE DOMAIN_ID = " + domainId));
        assertEquals(1, queryLong("SELECT COUNT(*) FROM DMDomainSyncDetails WHERE DM_DOMAIN_ID = " + domainId));
        // The queued sync is taken by the sync engine, which brings in the tenant's users and groups.
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 200 ms until the domain has directory rows or 15 seconds pass. The assertion
        // after the loop repeats the count, so a timeout fails the test.
        while (queryLong("SELECT COUNT(*) FROM DirResRel WHERE DM_DOMAIN_ID = " + domainId) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(queryLong("SELECT COUNT(*) FROM DirResRel WHERE DM_DOMAIN_ID = " + domainId) > 0);
    }

    @Test
    public void entraIntegrationAddsTheTenantOnceAndReintegrationUpdatesIt() throws Exception {
        Browser admin = loggedInAdmin();
        Browser.Page done = integrate(admin, 3);
        assertEquals(done.body, 303, done.status);
        assertTrue(done.location, done.location.startsWith(host + "/webclient#"));
        assertIntegrated("contoso.onmicrosoft.com", 3);

        // Integrating again still answers 303, and the domain count staying at 1 shows the tenant
        // was updated, not added twice.
        assertEquals(303, integrate(admin, 3).status);
        assertEquals(1, queryLong("SELECT COUNT(*) FROM DMDomain WHERE NAME = 'contoso.onmicrosoft.com'"));
    }

    @Test
    public void oktaIntegrationAddsTheOrganisation() throws Exception {
        Browser.Page done = integrate(loggedInAdmin(), 301);
        assertEquals(done.body, 303, done.status);
        assertIntegrated("acme.okta.com", 301);
    }

    @Test
    public void anExpiredStoredTokenIsRefreshedWhenNextAskedFor() throws Exception {
        assertEquals(303, integrate(loggedInAdmin(), 3).status);
        long domainId = domainId("contoso.onmicrosoft.com");
        String before = OauthUtil.getInstance().fetchAccessTokenFromDomainId(domainId, 1L, null, 3);
        // EXPIRES_AT 1000 is far below currentTimeMillis, so the stored type-2 token counts as
        // expired on the next fetch.
        execute("UPDATE OAuthTokens SET EXPIRES_AT = 1000 WHERE TOKEN_TYPE = 2 AND DOMAIN_ID = " + domainId);

        String refreshed = OauthUtil.getInstance().fetchAccessTokenFromDomainId(domainId, 1L, null, 3);
        assertNotNull(refreshed);
        assertNotEquals(before, refreshed);
        // After the refresh, exactly one type-2 token row expires later than now.
        assertEquals(1, queryLong("SELECT COUNT(*) FROM OAuthTokens WHERE TOKEN_TYPE = 2 AND EXPIRES_AT > "
                + System.currentTimeMillis() + " AND DOMAIN_ID = " + domainId));
    }

    @Test
    public void linkSendsTheBrowserToTheProviderWithStateAndNonce() throws Exception {
        Browser admin = loggedInAdmin();
        // The rows are counted first, because the two links followed in the loop must add exactly
        // two state keys.
        long stateKeys = queryLong("SELECT COUNT(*) FROM OAuthStateKey");
        // The second link is rewritten into the /oauth/un/ path, which checks that the
        // unauthenticated path also accepts links.
        for (String link : new String[]{integrationLink(admin, 301), integrationLink(admin, 3).replace("/oauth/", "/oauth/un/")}) {
            Browser.Page toProvider = admin.get(link);
            assertEquals(toProvider.body, 303, toProvider.status);
            Map<String, String> query = Browser.query(toProvider.location);
            // Either client id is accepted, since the loop covers both domain types.
            assertTrue(query.get("client_id").equals(OKTA_CLIENT) || query.get("client_id").equals(ENTRA_CLIENT));
            assertEquals(api + "/oauth/un", query.get("redirect_uri"));
            assertTrue(query.get("scope").contains("offline_access"));
            assertEquals("form_post", query.get("response_mode"));
            assertNotNull(query.get("nonce"));
            assertTrue(query.get("state").startsWith("1:_:"));
        }
        assertEquals(stateKeys + 2, queryLong("SELECT COUNT(*) FROM OAuthStateKey"));
    }

    @Test
    public void badOrReusedLinksAreRefusedAndLinksExpireAfterAMinute() throws Exception {
        Browser admin = loggedInAdmin();
        // A link that does not decrypt is refused by the authorizer in the host's filter.
        Browser.Page bad = admin.get(api + "/oauth/not-a-link");
        assertEquals(400, bad.status);
        assertTrue(bad.body, bad.body.contains("OAUTH0001"));

        // A link works once with 303. Reusing it answers 400 with OAUTH0002.
        String link = integrationLink(admin, 301);
        assertEquals(303, admin.get(link).status);
        Browser.Page reused = admin.get(link);
        assertEquals(400, reused.status);
        assertTrue(reused.body, reused.body.contains("HTTP Error - 400") && reused.body.contains("OAUTH0002"));

        // The link itself carries its request time, so its age is the rule's elapsed seconds.
        assertTrue(OAuthStateImpl.INTEGRATION.validateIRauthUrlDuration(1L, 0, -1, 60));
        // Sixty seconds passes and sixty-one fails, so the limit includes the full minute.
        assertFalse(OAuthStateImpl.INTEGRATION.validateIRauthUrlDuration(1L, 0, -1, 61));
    }

    @Test
    public void stateUsedTwiceOrTooOldAnswersSessionExpiredWithRetryLink() throws Exception {
        Browser admin = loggedInAdmin();
        String form = authorizeAtProvider(admin, integrationLink(admin, 301));
        String code = Browser.field(form, "code");
        String state = Browser.field(form, "state");
        assertEquals(303, callback(admin, code, state).status);
        // The newest state key row is marked VALIDATED after the first successful callback.
        assertEquals(OauthStatekeyStatus.VALIDATED.getStatus(), queryLong("SELECT STATUS FROM OAuthStateKey ORDER BY ID DESC LIMIT 1"));
        // Replaying the same code and state answers 400 with OAUTH0002 and a resolution part.
        Browser.Page again = callback(admin, code, state);
        assertEquals(400, again.status);
        assertTrue(again.body, again.body.contains("OAUTH0002") && again.body.contains("Resolution - "));

        form = authorizeAtProvider(admin, integrationLink(admin, 301));
        // Moves STAGED_AT of rows with STATUS 1 back by 61000 ms, one second past the one-minute
        // limit.
        execute("UPDATE OAuthStateKey SET STAGED_AT = STAGED_AT - 61000 WHERE STATUS = 1");
        Browser.Page late = callback(admin, Browser.field(form, "code"), Browser.field(form, "state"));
        assertEquals(400, late.status);
        assertTrue(late.body, late.body.contains("OAUTH0002") && late.body.contains("Resolution - "));
    }

    @Test
    public void tamperedStateAnswersValidationFailed() throws Exception {
        Browser admin = loggedInAdmin();
        String form = authorizeAtProvider(admin, integrationLink(admin, 3));
        String state = Browser.field(form, "state");
        // The last four characters are replaced, with BBBB chosen when they are already AAAA, so
        // the state always changes.
        String tampered = state.substring(0, state.length() - 4) + (state.endsWith("AAAA") ? "BBBB" : "AAAA");
        Browser.Page page = callback(admin, Browser.field(form, "code"), tampered);
        assertEquals(400, page.status);
        assertTrue(page.body, page.body.contains("OAUTH0001"));
    }

    @Test
    public void providerErrorCallbackAnswers412Json() throws Exception {
        Browser admin = loggedInAdmin();
        String form = authorizeAtProvider(admin, integrationLink(admin, 3));
        // The provider's error is posted with no code. After the 307 the module answers 412 and
        // echoes both the error and its description.
        Browser.Page unauthenticated = admin.postForm(api + "/oauth/un", "state", Browser.field(form, "state"),
                "error", "access_denied", "error_description", "The user declined.");
        Browser.Page page = admin.postForm(unauthenticated.location, "state", Browser.field(form, "state"),
                "error", "access_denied", "error_description", "The user declined.");
        assertEquals(412, page.status);
        assertTrue(page.body, page.body.contains("access_denied") && page.body.contains("The user declined."));
    }

    @Test
    public void wrongClientSecretAnswersInvalidClient() throws Exception {
        Browser admin = loggedInAdmin();
        // The Okta secret is overwritten. The finally block restores it even if an assertion
        // fails, since the other tests share this client.
        registerClient(admin, 301, OKTA_CLIENT, "not-the-secret");
        try {
            Browser.Page page = integrate(admin, 301);
            assertEquals(412, page.status);
            assertTrue(page.body, page.body.contains("AD021"));
        } finally {
            registerClient(admin, 301, OKTA_CLIENT, "okta-secret");
        }
    }

    @Test
    public void clientsAreListedWithoutTheirSecret() throws Exception {
        Browser.Page list = loggedInAdmin().get(api + "/oauth/meta");
        assertEquals(200, list.status);
        assertTrue(list.body, list.body.contains(ENTRA_CLIENT) && list.body.contains(OKTA_CLIENT));
        // The listing must hold both client ids and not the word "secret". The column must hold
        // neither plain secret either.
        assertFalse(list.body, list.body.contains("secret"));
        assertEquals(0, queryLong("SELECT COUNT(*) FROM OauthMetadata WHERE OAUTH_CLIENT_SECRET IN ('entra-secret', 'okta-secret')"));
    }

    @Test
    public void customServerNameIsUsedForTheRedirectUriWhileValid() throws Exception {
        Browser admin = loggedInAdmin();
        // A name with spaces and punctuation is refused with 412 and OAUTH0007. A valid host name
        // is stored with 201.
        Browser.Page invalid = admin.postJson(api + "/oauth/custom", "{\"server_name\": \"not a host name!\"}");
        assertEquals(412, invalid.status);
        assertTrue(invalid.body, invalid.body.contains("OAUTH0007"));
        assertEquals(201, admin.postJson(api + "/oauth/custom", "{\"server_name\": \"idps.example.test\"}").status);

        // The name is read once for the provider's redirect and once for the code exchange.
        Browser.Page toProvider = admin.get(integrationLink(admin, 301));
        String redirectUri = Browser.query(toProvider.location).get("redirect_uri");
        // The redirect URI keeps the host's port and API path but swaps in the custom name over
        // http.
        assertEquals("http://idps.example.test:" + System.getProperty("host.port") + System.getProperty("host.apiPath", "/api/idps") + "/oauth/un", redirectUri);
        String form = new Browser().get(toProvider.location).body;
        // The code exchange still completes with 303 under the custom name.
        assertEquals(303, callback(admin, Browser.field(form, "code"), Browser.field(form, "state")).status);

        toProvider = admin.get(integrationLink(admin, 301));
        // After that one redirect and one exchange, the next link uses the host's own address
        // again.
        assertEquals(api + "/oauth/un", Browser.query(toProvider.location).get("redirect_uri"));
    }
}
