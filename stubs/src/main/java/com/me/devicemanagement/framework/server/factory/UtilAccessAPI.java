// Stand-in for the host's utility service type.
package com.me.devicemanagement.framework.server.factory;

public interface UtilAccessAPI {

    boolean isMSP();
}
