// Stand-in for the host's authentication service type: the login of the current request.
package com.me.devicemanagement.framework.server.factory;

public interface AuthUtilAccessAPI {

    Long getLoginID();
}
