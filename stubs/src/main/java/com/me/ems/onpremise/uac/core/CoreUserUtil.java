// Stand-in for the on-premise host's user-account core: deactivating console accounts and ending their sessions.
package com.me.ems.onpremise.uac.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import host.HostLogin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

public class CoreUserUtil {

    // AaaAccountStatusExtn.STATUS of a deactivated account.
    private static final int STATUS_DEACTIVATED = 1;

    // An update of AaaAccountStatusExtn to deactivated, reaching AaaLogin through AaaAccount; the given joins start at AaaLogin.
    public UpdateQuery formDeActivateAccountStatusExtnRow(List<Join> joins, Criteria criteria) {
        UpdateQuery updateQuery = new UpdateQueryImpl("AaaAccountStatusExtn");
        updateQuery.addJoin(new Join("AaaAccountStatusExtn", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        for (Join join : joins) {
            updateQuery.addJoin(join);
        }
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("STATUS", STATUS_DEACTIVATED);
        return updateQuery;
    }

    // Deactivates the login's accounts, closes their session rows and ends their live HTTP sessions.
    public void disableAccount(long loginId) {
        String accounts = "SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = ?";
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE AaaAccountStatusExtn SET STATUS = ? WHERE ACCOUNT_ID IN (" + accounts + ")")) {
                statement.setInt(1, STATUS_DEACTIVATED);
                statement.setLong(2, loginId);
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("UPDATE AaaAccSession SET STATUS = 'CLOSED' WHERE STATUS = 'ACTIVE' AND ACCOUNT_ID IN (" + accounts + ")")) {
                statement.setLong(1, loginId);
                statement.executeUpdate();
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not disable login " + loginId, e);
        }
        HostLogin.endSessions(loginId);
    }
}
