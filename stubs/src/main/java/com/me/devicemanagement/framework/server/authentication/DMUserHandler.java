// Stand-in for the host's console-user lookups over its AaaLogin table.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.util.DmjUtil;

public final class DMUserHandler {

    private DMUserHandler() {
    }

    // The login of a user name in a domain (both compared without case); null when there is none.
    public static Long getLoginIdForUser(String userName, String domainName) throws DataAccessException {
        Row login = DmjUtil.getPersistenceLite().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false))).getFirstRow("AaaLogin");
        return login == null ? null : (Long) login.get("LOGIN_ID");
    }

    public static Long getLoginIdForUserId(Long userId) throws DataAccessException {
        return (Long) DBUtil.getValueFromDB("AaaLogin", "USER_ID", userId, "LOGIN_ID");
    }
}
