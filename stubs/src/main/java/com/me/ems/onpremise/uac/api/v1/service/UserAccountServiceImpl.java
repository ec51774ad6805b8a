// Stand-in for the on-premise host's user-account service: the joins from AaaLogin to a user's account details.
package com.me.ems.onpremise.uac.api.v1.service;

import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UserAccountServiceImpl {

    private UserAccountServiceImpl() {
    }

    // AaaLogin to its user and account (inner), and to the account's status (left: an account may have none).
    public static List<Join> getBaseJoinsForUserAccountDetails() {
        return new ArrayList<>(Arrays.asList(
                new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN),
                new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN),
                new Join("AaaAccount", "AaaAccountStatusExtn", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN)));
    }
}
