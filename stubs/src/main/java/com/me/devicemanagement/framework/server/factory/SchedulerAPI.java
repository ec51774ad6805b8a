// Stand-in for the host's scheduler service type: runs a task class once, in the background.
package com.me.devicemanagement.framework.server.factory;

import java.util.HashMap;
import java.util.Properties;

public interface SchedulerAPI {

    void executeAsynchronously(String taskClassName, HashMap taskInfoMap, Properties taskProps, String poolName);
}
