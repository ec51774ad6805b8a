// Stand-in for the host's AD user sync task: logs the domain and the flags it was given; no console users are provisioned.
package com.adventnet.sym.server.admin.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUserSyncTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger(ADUserSyncTask.class.getName());

    @Override
    public void executeTask(Properties taskProps) {
        LOGGER.log(Level.INFO, "AD user sync of domain {0} (id {1}): initiateAddOrRemoveUsers {2}, updateAddOrRemoveCompletionStatus {3}", new Object[]{
                taskProps.get("dmDomainName"), taskProps.get("dmDomainID"), taskProps.get("initiateAddOrRemoveUsers"), taskProps.get("updateAddOrRemoveCompletionStatus")});
    }
}
