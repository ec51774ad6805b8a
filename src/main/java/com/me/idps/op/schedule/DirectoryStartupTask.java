/*
 * Run as a scheduler task, it writes an audit log entry saying the reset comes from server startup
 * and then calls DirectoryResetHandler.reset, ignoring the task properties.
 */
package com.me.idps.op.schedule;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.util.DirectoryResetHandler;

import java.util.Properties;
import java.util.logging.Level;

public class DirectoryStartupTask implements SchedulerExecutionInterface {

  @Override
  public void executeTask(final Properties taskProps) {
    IDPSlogger.AUDIT.log(Level.INFO, "Reset handler initialize via server startup!");
    DirectoryResetHandler.reset();
  }
}
