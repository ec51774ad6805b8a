/*
 * Integration tests that start the host with the OP and MDM edition registrars, integrate a
 * directory domain from the directory page, and then run MDM OAuth flows against it. A flow asks
 * /oauth/mdm/{purpose} for a link, follows the link to the provider's form, and posts the form's
 * fields to /oauth/un. That endpoint answers 307, and the fields are posted again to the location
 * it gives. The tests check the stored tokens, domain details, redirect targets, error answers and
 * the expiry of OAuth states. One test calls the product operations handler directly for the
 * purposes that reintegrate a domain. Every test logs in with its own Browser, and the domain
 * found in setup is shared through entraDomainId.
 */
package com.me.idps.mdm.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.sync.events.IdpEventConstants;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductOpsHandler;
import com.me.mdm.directory.service.mam.AzureMamOauthHandler;

import host.Browser;
import host.HostServer;
import host.TestDatabase;

import java.net.URLEncoder;
import java.util.List;

import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host started with the MDM edition: the MDM page's endpoint gives the admin a link for an
 * Entra domain's conditional access or MAM, the link goes through the stand-in identity provider,
 * whose form posts code and state back to the module.
 */
public class MdmOauthIntegrationTest {

    private static String host;
    private static String api;
    /**
     * Set in setup after the integration and used in every MDM link and token query.
     */
    private static long entraDomainId;

    @BeforeClass
    public static void startHostWithTheMdmEdition() throws Exception {
        // Both properties must be set before HostServer.start. Port 0 gives a free port, which is
        // then read back from host.port.
        System.setProperty("host.port", "0");
        System.setProperty("host.registrars", "com.me.idps.op.IdpsOPImpl,com.me.idps.mdmop.IdpsMdmOpImpl");
        HostServer.start();
        host = "http://localhost:" + System.getProperty("host.port");
        api = host + System.getProperty("host.apiPath", "/api/idps");
        Browser admin = loggedInAdmin();
        Browser.Page stored = admin.postJson(api + "/oauth/meta",
                "{\"domain_type\":3,\"client_id\":\"3f2a8c1e-entra-client\",\"client_secret\":\"entra-secret\"}");
        // Either 201 or 200 is accepted as the answer to storing the client meta.
        assertTrue(stored.body, stored.status == 201 || stored.status == 200);
        // The Entra domain the MDM flows act on, integrated from the host's directory page.
        assertEquals(303, flow(admin, admin.get(host + "/webclient?integrate=3").location).status);
        entraDomainId = TestDatabase.queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = 'contoso.onmicrosoft.com'");
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        // Only the registrars are cleared. The port property and the database are left as they
        // are.
        System.clearProperty("host.registrars");
    }

    private static Browser loggedInAdmin() throws Exception {
        // A new session for each test, so no test shares cookies with another.
        Browser browser = new Browser();
        assertEquals(200, browser.postForm(host + "/login", "user_name", "admin", "password", "admin").status);
        return browser;
    }

    /** The link the MDM page's endpoint answers for the purpose and the Entra domain. */
    private static String mdmLink(Browser admin, int purpose, String additionalParams) throws Exception {
        // additional_params is URL-encoded JSON and is left out when null. The answer is JSON
        // whose oauth_url field is the link.
        Browser.Page page = admin.get(api + "/oauth/mdm/" + purpose + "?domain_type=3&domain_id=" + entraDomainId
                + (additionalParams == null ? "" : "&additional_params=" + URLEncoder.encode(additionalParams, "UTF-8")));
        assertEquals(page.body, 200, page.status);
        return new JSONObject(page.body).getString("oauth_url");
    }

    /** The provider's form for the link, with its code and state. */
    private static String providerForm(Browser admin, String link) throws Exception {
        Browser.Page toProvider = admin.get(link);
        // The link must answer 303 to the provider. The form is then fetched without the admin's
        // cookies.
        assertEquals(toProvider.body, 303, toProvider.status);
        return new Browser().get(toProvider.location).body;
    }

    /** Posts the fields to the redirect URI, and on to where its 307 points. */
    private static Browser.Page callback(Browser admin, String... fields) throws Exception {
        // A 307 keeps the POST and its fields, and Browser posts the same fields again to the
        // given location in the admin's session.
        Browser.Page unauthenticated = admin.postForm(api + "/oauth/un", fields);
        assertEquals(307, unauthenticated.status);
        return admin.postForm(unauthenticated.location, fields);
    }

    private static Browser.Page flow(Browser admin, String link) throws Exception {
        String form = providerForm(admin, link);
        return callback(admin, "code", Browser.field(form, "code"), "state", Browser.field(form, "state"));
    }

    /**
     * Matches the scope string exactly, for the integrated domain only.
     */
    private static long tokensWithScope(String scope) throws Exception {
        return TestDatabase.queryLong("SELECT COUNT(*) FROM OAuthTokens WHERE SCOPE = '" + scope + "' AND DOMAIN_ID = " + entraDomainId);
    }

    @Test
    public void conditionalAccessStoresTheDomainTokensWithItsScopes() throws Exception {
        Browser admin = loggedInAdmin();
        assertTrue(admin.get(host + "/webclient").body.contains("Entra conditional access"));
        // The flow for purpose 3 ends in a 303 to the azure management page of the web client.
        Browser.Page done = flow(admin, mdmLink(admin, 3, null));
        assertEquals(done.body, 303, done.status);
        assertEquals(host + "/webclient#/uems/mdm/manage/azure", done.location);
        // Two stored tokens carry the scope string, and the domain still has a single DMDomain
        // row.
        assertEquals(2, tokensWithScope("openid Directory.AccessAsUser.All offline_access"));
        assertEquals(1, TestDatabase.queryLong("SELECT COUNT(*) FROM DMDomain WHERE NAME = 'contoso.onmicrosoft.com'"));
    }

    @Test
    public void conditionalAccessWithDomainDetailsUpdatesThemInsteadOfTheTokens() throws Exception {
        Browser admin = loggedInAdmin();
        assertEquals(303, flow(admin, mdmLink(admin, 3, null)).status);
        // The newest token id before the flow that carries domain details.
        long tokenId = TestDatabase.queryLong("SELECT MAX(OAUTH_TOKEN_ID) FROM OAuthTokens WHERE DOMAIN_ID = " + entraDomainId);

        // The additional parameters carry DOMAIN_ID and DNS_SUFFIX. The domain's suffix changes,
        // and the newest token id stays the same, so no token is added.
        Browser.Page done = flow(admin, mdmLink(admin, 3, "{\"DOMAIN_ID\":" + entraDomainId + ",\"DNS_SUFFIX\":\"contoso.com\"}"));
        assertEquals(done.body, 303, done.status);
        assertEquals(1, TestDatabase.queryLong("SELECT COUNT(*) FROM DMDomain WHERE DNS_SUFFIX = 'contoso.com' AND DOMAIN_ID = " + entraDomainId));
        assertEquals(tokenId, TestDatabase.queryLong("SELECT MAX(OAUTH_TOKEN_ID) FROM OAuthTokens WHERE DOMAIN_ID = " + entraDomainId));
    }

    @Test
    public void mamHandsTheCodeToTheHostAndReturnsToThePolicyPageAlsoWhenThatFails() throws Exception {
        Browser admin = loggedInAdmin();
        // Filled only between addHandler and removeHandler, and only while this test's callback
        // runs.
        List<LogRecord> hostLog = new ArrayList<>();
        Handler recorder = new Handler() {
            @Override
            public void publish(LogRecord record) {
                hostLog.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(AzureMamOauthHandler.class.getName()).addHandler(recorder);
        String form = providerForm(admin, mdmLink(admin, 4, null));
        Browser.Page done = callback(admin, "code", Browser.field(form, "code"), "state", Browser.field(form, "state"));
        Logger.getLogger(AzureMamOauthHandler.class.getName()).removeHandler(recorder);
        assertEquals(done.body, 303, done.status);
        assertEquals(host + "/webclient#/uems/mdm/manage/mamPolicies/details/policy", done.location);
        // The host's MAM integration took the code and nonce.
        assertEquals(1, hostLog.size());

        // An error without a description goes on without a code, which the host's MAM call refuses.
        form = providerForm(admin, mdmLink(admin, 4, null));
        // The callback carries state and an error but no code or error_description, and it still
        // ends on the policy page.
        done = callback(admin, "state", Browser.field(form, "state"), "error", "access_denied");
        assertEquals(done.body, 303, done.status);
        assertEquals(host + "/webclient#/uems/mdm/manage/mamPolicies/details/policy", done.location);
    }

    @Test
    public void providerErrorWithDescriptionAnswers412Json() throws Exception {
        Browser admin = loggedInAdmin();
        String form = providerForm(admin, mdmLink(admin, 3, null));
        // Adding error_description changes the answer to a 412 whose JSON holds the error and its
        // description.
        Browser.Page page = callback(admin, "state", Browser.field(form, "state"), "error", "access_denied", "error_description", "The user declined.");
        assertEquals(412, page.status);
        assertEquals("access_denied", new JSONObject(page.body).getString("error"));
        assertEquals("The user declined.", new JSONObject(page.body).getString("errorDescription"));
    }

    @Test
    public void mdmStatesExpireAfterAMinute() throws Exception {
        Browser admin = loggedInAdmin();
        String form = providerForm(admin, mdmLink(admin, 3, null));
        // Moves every state row with STATUS 1 back 61000 ms, which is 61 seconds and one second
        // past the limit. The callback then answers 400 with OAUTH0002 in its body.
        TestDatabase.execute("UPDATE OAuthStateKey SET STAGED_AT = STAGED_AT - 61000 WHERE STATUS = 1");
        Browser.Page late = callback(admin, "code", Browser.field(form, "code"), "state", Browser.field(form, "state"));
        assertEquals(400, late.status);
        assertTrue(late.body, late.body.contains("OAUTH0002"));

        // The last argument decides the outcome here: 60 passes and 61 fails, with the other
        // arguments the same.
        assertTrue(OAuthMdmStateImpl.MDM_AZURE_MAM.validateIRauthUrlDuration(1L, 1, -1, 60));
        assertFalse(OAuthMdmStateImpl.MDM_AZURE_MAM.validateIRauthUrlDuration(1L, 1, -1, 61));
    }

    @Test
    public void linkIsOnlyForASignedInAdminAndAKnownPurpose() throws Exception {
        // A request with no session gets 401. A logged-in admin asking for purpose 9 gets 400.
        assertEquals(401, new Browser().get(api + "/oauth/mdm/3?domain_type=3&domain_id=" + entraDomainId).status);
        assertEquals(400, loggedInAdmin().get(api + "/oauth/mdm/9?domain_type=3&domain_id=" + entraDomainId).status);
    }

    @Test
    public void googleWorkspacePurposesReintegrateADomain() throws Exception {
        // Only the event type is set on the request. invokeProductImpl returns the purposes as a
        // List, which must hold both GSUITE purposes and not MDM_AZURE_CA.
        DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
        dirProdImplRequest.eventType = IdpEventConstants.GET_OAUTH_REINTEG_PURPOSES;
        List<?> purposes = (List<?>) DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
        assertTrue(purposes.contains(OAuthMdmStateImpl.MDM_GSUITE_INTEG) && purposes.contains(OAuthMdmStateImpl.MDM_GSUITE_CHROME_MGMT));
        assertFalse(purposes.contains(OAuthMdmStateImpl.MDM_AZURE_CA));
    }
}
