// Stand-in for the host's Google settings store: the settings of each customer and service type, kept while the host runs.
package com.me.mdm.server.apps.android.afw;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class GoogleForWorkSettings {

    public static final String SERVICE_TYPE_CHROME_MGMT = "chrome-mgmt";
    public static final int OAUTH_TYPE_ESA = 2;

    private static final Map<String, JSONObject> SETTINGS = new ConcurrentHashMap<>();

    private GoogleForWorkSettings() {
    }

    public static void persistSettings(Long customerId, Long userId, JSONObject settings) {
        SETTINGS.put(customerId + "_" + settings.get("SERVICE_TYPE"), new JSONObject(settings.toString()));
    }

    public static JSONObject getGoogleForWorkSettings(Long customerId, String serviceType) {
        JSONObject settings = SETTINGS.get(customerId + "_" + serviceType);
        return settings == null ? new JSONObject() : new JSONObject(settings.toString());
    }

    // The private_key of a service account's credential file (PKCS#8 PEM).
    public static PrivateKey getPrivateKeyFromCredentialJSONFile(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            String pem = new JSONObject(new JSONTokener(in)).getString("private_key");
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        }
    }
}
