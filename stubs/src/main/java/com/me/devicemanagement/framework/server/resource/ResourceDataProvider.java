// Stand-in for the host's resource lookups over its Resource table.
package com.me.devicemanagement.framework.server.resource;

import com.me.devicemanagement.framework.server.util.DBUtil;

public final class ResourceDataProvider {

    private ResourceDataProvider() {
    }

    // The name of the resource; null when there is none.
    public static String getResourceName(Long resourceId) throws Exception {
        return (String) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceId, "NAME");
    }
}
