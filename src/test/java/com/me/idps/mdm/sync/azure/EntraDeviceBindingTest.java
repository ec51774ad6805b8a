package com.me.idps.mdm.sync.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static host.TestDatabase.await;

import com.me.idps.mdm.oauth.MdmOauthIntegrationTest;

import host.Browser;
import host.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host started with the MDM edition and Entra integrated, as MdmOauthIntegrationTest starts it, syncs the directory's
 * devices, and after the core step the MDM product binds each to the enrolled device whose certificate names it; devices and
 * certificates are added at the host's admin page and synced from its directory page.
 */
public class EntraDeviceBindingTest {

    private static final String LAPTOP = "d0c0ffee-0001-4000-8000-cccccccccccc";
    private static final String PHONE = "d0c0ffee-0002-4000-8000-dddddddddddd";
    private static final String ENTRA_DEVICE_ISSUER = "DC=net+DC=windows+CN=MS-Organization-Access+OU=82dbaca4";

    private static String host;
    private static Browser admin;
    private static long domainId;

    @BeforeClass
    public static void integrateEntraWithTheMdmEdition() throws Exception {
        MdmOauthIntegrationTest.startHostWithTheMdmEdition();
        host = "http://localhost:" + System.getProperty("host.port");
        admin = new Browser();
        assertEquals(200, admin.postForm(host + "/login", "user_name", "admin", "password", "admin").status);
        domainId = TestDatabase.queryLong("SELECT DOMAIN_ID FROM DMDomain WHERE NAME = 'contoso.onmicrosoft.com'");
        sync();
        assertEquals(2, TestDatabase.queryLong("SELECT COUNT(*) FROM DirObjRegStrVal WHERE ATTR_ID = 121 AND DIR_RESOURCE_TYPE = 201 AND DM_DOMAIN_ID = " + domainId));
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        MdmOauthIntegrationTest.restoreSettings();
    }

    /** "Sync now" on the directory page, which is refused while a sync of the domain runs. */
    private static void sync() throws Exception {
        String running = "SELECT (SELECT COUNT(*) FROM DirectorySyncDetails WHERE STATUS_ID <> 911 AND DM_DOMAIN_ID = " + domainId
                + ") + (SELECT COUNT(*) FROM DMDomainSyncDetails WHERE FETCH_STATUS <> 901 AND DM_DOMAIN_ID = " + domainId + ")";
        await(() -> TestDatabase.queryLong(running) == 0);
        long lastToken = TestDatabase.queryLong("SELECT COALESCE(MAX(SYNC_TOKEN_ID), 0) FROM DirectorySyncDetails");
        assertEquals(302, admin.get(host + "/webclient?sync=" + domainId).status);
        await(() -> TestDatabase.queryLong("SELECT COUNT(*) FROM DirectorySyncDetails WHERE DM_DOMAIN_ID = " + domainId + " AND SYNC_TOKEN_ID > " + lastToken) > 0
                && TestDatabase.queryLong(running) == 0);
        assertEquals("temp tables left", 0, TestDatabase.queryLong("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) LIKE 'IDPRTTEMP%'"));
    }

    /** The admin page's answer: RESOURCE_ID=.. CERTIFICATE_ID=.. */
    private static String[] addDevice(String name, String certificateName, String issuer) throws Exception {
        Browser.Page added = admin.postForm(host + "/admin", "action", "addDevice", "device_name", name, "certificate_name", certificateName, "issuer_dn", issuer);
        assertEquals(added.body, 200, added.status);
        return added.body.replaceAll("[A-Z_]+=", "").split(" ");
    }

    private static long boundResource(String guid) throws Exception {
        return TestDatabase.queryLong("SELECT COALESCE(MAX(RESOURCE_ID), 0) FROM DirResRel WHERE GUID = '" + guid + "'");
    }

    @Test
    public void aDeviceIsBoundToTheEnrolledDeviceItsCertificateNamesAndUnboundOnceTheCertificateGoes() throws Exception {
        String[] laptop = addDevice("ADELE-LAPTOP", "5e1d7a40-0001-4b8e-9f00-c0ffeedev001", ENTRA_DEVICE_ISSUER);
        sync();
        assertEquals(Long.parseLong(laptop[0]), boundResource(LAPTOP));
        assertTrue(admin.get(host + "/admin").body.contains("<td>" + LAPTOP + "</td>"));

        assertEquals(200, admin.postForm(host + "/admin", "action", "removeCertificate", "certificate_id", laptop[1]).status);
        sync();
        assertEquals(0, boundResource(LAPTOP));
    }

    @Test
    public void onlyAnEntraDeviceCertificateNamingADeviceBinds() throws Exception {
        addDevice("MEGAN-PHONE", "5e1d7a40-0002-4b8e-9f00-c0ffeedev002", "CN=Other Issuing CA");
        String[] spare = addDevice("SPARE", "5e1d7a40-0009-4b8e-9f00-c0ffeedev009", ENTRA_DEVICE_ISSUER);
        sync();
        assertEquals(0, boundResource(PHONE));
        assertEquals(0, TestDatabase.queryLong("SELECT COUNT(*) FROM DirResRel WHERE RESOURCE_ID = " + spare[0]));
    }
}
