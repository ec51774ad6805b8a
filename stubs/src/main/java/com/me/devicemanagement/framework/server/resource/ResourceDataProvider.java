// Stand-in for the host's resource lookups over its Resource table.
package com.me.devicemanagement.framework.server.resource;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class ResourceDataProvider {

    private ResourceDataProvider() {
    }

    // The name of the resource; null when there is none.
    public static String getResourceName(Long resourceId) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?")) {
            statement.setObject(1, resourceId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
