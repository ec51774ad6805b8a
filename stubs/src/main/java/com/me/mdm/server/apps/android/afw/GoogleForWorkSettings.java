// Stand-in for the host's Google settings store: the settings of each customer and service type in the host's GoogleForWorkSettings table.
package com.me.mdm.server.apps.android.afw;

import com.adventnet.db.api.RelationalAPI;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class GoogleForWorkSettings {

    public static final String SERVICE_TYPE_CHROME_MGMT = "chrome-mgmt";
    public static final int OAUTH_TYPE_ESA = 2;

    private GoogleForWorkSettings() {
    }

    // Adds or updates the customer's row of the settings' SERVICE_TYPE; a value not given keeps the stored one. An integration's Google
    // customer id (tid) is the enterprise id, its domain the managed domain and its admin account the domain admin.
    public static void persistSettings(Long customerId, Long userId, JSONObject settings) {
        Object[] values = {settings.optString("ENTERPRISE_ID", settings.optString("tid", null)),
                settings.optString("MANAGED_DOMAIN_NAME", settings.optString("DOMAIN_NAME", null)),
                settings.optString("DOMAIN_ADMIN_EMAIL_ID", settings.optString("ADMIN_ACCOUNT_ID", null)),
                settings.has("DIR_INTEG") ? settings.getBoolean("DIR_INTEG") : null, customerId, settings.getString("SERVICE_TYPE")};
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            if (update(connection, "UPDATE GoogleForWorkSettings SET ENTERPRISE_ID = COALESCE(?, ENTERPRISE_ID), MANAGED_DOMAIN_NAME = COALESCE(?, MANAGED_DOMAIN_NAME),"
                    + " DOMAIN_ADMIN_EMAIL_ID = COALESCE(?, DOMAIN_ADMIN_EMAIL_ID), DIR_INTEG = COALESCE(?, DIR_INTEG) WHERE CUSTOMER_ID = ? AND SERVICE_TYPE = ?", values) == 0) {
                update(connection, "INSERT INTO GoogleForWorkSettings (ENTERPRISE_ID, MANAGED_DOMAIN_NAME, DOMAIN_ADMIN_EMAIL_ID, DIR_INTEG, CUSTOMER_ID, SERVICE_TYPE)"
                        + " VALUES (?, ?, ?, COALESCE(?, FALSE), ?, ?)", values);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Google settings not saved", e);
        }
    }

    private static int update(Connection connection, String sql, Object[] values) throws SQLException {
        try (PreparedStatement statement = RelationalAPI.getInstance().prepare(connection, sql, Arrays.asList(values))) {
            return statement.executeUpdate();
        }
    }

    // The row's columns by name (numbers as Long, OAUTH_TYPE as int); empty when the customer has none of that service type.
    public static JSONObject getGoogleForWorkSettings(Long customerId, String serviceType) {
        JSONObject settings = new JSONObject();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = RelationalAPI.getInstance().prepare(connection, "SELECT * FROM GoogleForWorkSettings WHERE CUSTOMER_ID = ? AND SERVICE_TYPE = ?",
                     Arrays.asList(customerId, serviceType))) {
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                if (rs.next()) {
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        settings.putOpt(meta.getColumnLabel(i), rs.getObject(i));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Google settings not read", e);
        }
        return settings;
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
