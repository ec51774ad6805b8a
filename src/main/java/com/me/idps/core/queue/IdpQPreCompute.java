/*
 * Immutable bundle of a queue task, the time its consumption started, the queue's logger and a
 * sync-token check result, handed over as the DmjQPreCompute view of that task. Whether the task
 * may be processed rests only on the token flag fixed at construction.
 */
package com.me.idps.core.queue;

import com.me.dmj.core.queue.DmjQPreCompute;
import com.me.idps.core.model.IdpQueueTaskModel;

import java.util.logging.Logger;

public final class IdpQPreCompute implements DmjQPreCompute {

  private final IdpQueueTaskModel iqtm;
  private final Long consumeStartTime;
  private final Logger loggerForQueue;
  private final boolean isSyncTokenValid;

  public IdpQPreCompute(IdpQueueTaskModel iqtm, Long consumeStartTime, Logger loggerForQueue, boolean isSyncTokenValid) {
    this.iqtm = iqtm;
    this.consumeStartTime = consumeStartTime;
    this.loggerForQueue = loggerForQueue;
    this.isSyncTokenValid = isSyncTokenValid;
  }

  @Override
  public boolean isProcessAble() {
    return isSyncTokenValid();
  }

  @Override
  public String getQueueName() {
    // Delegates to the task model, so a null iqtm fails here.
    return iqtm.getQueueName();
  }

  public IdpQueueTaskModel getIqtm() {
    return iqtm;
  }

  public Long getConsumeStartTime() {
    return consumeStartTime;
  }

  public Logger getLoggerForQueue() {
    return loggerForQueue;
  }

  public boolean isSyncTokenValid() {
    return isSyncTokenValid;
  }
}
