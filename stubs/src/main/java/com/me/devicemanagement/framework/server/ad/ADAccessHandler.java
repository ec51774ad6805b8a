// Stand-in for the host's Active Directory access: no domain controller is on this host's network, so none answers.
package com.me.devicemanagement.framework.server.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class ADAccessHandler {

    private static final ADAccessHandler INSTANCE = new ADAccessHandler();

    private ADAccessHandler() {
    }

    public static ADAccessHandler getInstance() {
        return INSTANCE;
    }

    /** Whether a domain controller of the domain answers. */
    public boolean isDomainControllerReachable(String netBIOSName, Long customerID) {
        return false;
    }

    /** The directory objects of a resource type that match an LDAP filter, with the attributes asked for. */
    public List<Properties> search(String netBIOSName, int resourceType, List attributes, String filter, Long customerID) {
        return new ArrayList<>();
    }
}
