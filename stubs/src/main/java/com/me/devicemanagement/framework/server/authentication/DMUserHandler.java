// Stand-in for the host's user lookups: a user's login from the host's AaaLogin table.
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.DBUtil;

public final class DMUserHandler {

    private DMUserHandler() {
    }

    public static Long getLoginIdForUserId(Long userId) throws Exception {
        return (Long) DBUtil.getValueFromDB("AaaLogin", "USER_ID", userId, "LOGIN_ID");
    }
}
