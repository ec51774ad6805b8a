// Stand-in for the host's console-user lookups over its AaaLogin table.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class DMUserHandler {

    private DMUserHandler() {
    }

    // The login of a user name in a domain (both compared without case); null when there is none.
    public static Long getLoginIdForUser(String userName, String domainName) {
        return firstLong("SELECT LOGIN_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND LOWER(DOMAINNAME) = LOWER(?)", userName, domainName);
    }

    public static Long getLoginIdForUserId(Long userId) {
        return firstLong("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", userId);
    }

    private static Long firstLong(String sql, Object... args) {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("login lookup failed", e);
        }
    }
}
