/*
 * Each constant gives a queue task a byte code and the name of the queue it goes to. Five of them
 * also carry an expected sync-token status drawn from Progress, and the rest pass null through the
 * two-argument constructor. Several constants share a queue, and the queue comes from the string,
 * not from the constant's prefix, so AD_ASYNC_SCHEDULE, AD_ASYNC_RESET and AD_DB_END_STATE all go
 * to adProc-task.
 */
package com.me.idps.core.queue;

import com.me.dmj.core.queue.model.DmjQTaskType;

public enum IdpQTaskType implements DmjQTaskType {

  AD_PROC_SYNC_NOW((byte) 1, "adProc-task"),
  AD_DB_CLEAR_TOKEN((byte) 2, "adCoreDB-task"),
  AD_RETR_SYNC_NOW((byte) 3, "adRetreiver-task", Progress.CONNECTION_QUERY),
  TRIGGER_EVENTS((byte) 4, "adEvent-task"),
  AD_DB_DISABLE_RES_TYPE_SYNC((byte) 5, "adCoreDB-task"),
  AD_ASYNC_PRE_SYNC((byte) 6, "adAsync-task"),
  AD_TEMP_TEMP_INJECT((byte) 8, "adTemp-task", Progress.TEMP_INJECTION),
  AD_PROC_TEMP_INJECTED((byte) 9, "adProc-task", Progress.TEMP_INJECTION),
  AD_DB_PROCESS_DATA((byte) 10, "adCoreDB-task", Progress.DB_OPERATION),
  AD_DB_CORE_SYNC_ENGINE((byte) 11, "adCoreDB-task", Progress.SYNC_ENGINE),
  AD_ASYNC_POST_SYNC((byte) 12, "adAsync-task"),
  AD_PROC_CORE_SYNC_OPS_COMPLETED((byte) 13, "adProc-task"),
  AD_PROC_COLLATE((byte) 14, "adProc-task"),
  AD_ASYNC_SCHEDULE((byte) 15, "adProc-task"),
  AD_PROC_END_STATE((byte) 16, "adProc-task"),
  AD_PROC_INCREMENT_METRICS((byte) 17, "adProc-task"),
  AD_PROC_UPDATE_METRICS((byte) 18, "adProc-task"),
  AD_DB_END_STATE((byte) 19, "adProc-task"),
  AD_ASYNC_RESET((byte) 20, "adProc-task"),
  AD_ASYNC_HANDLE_UPGRADE((byte) 21, "adAsync-task");

  private final byte taskType;
  private final String queueName;
  /**
   * Boxed Integer, so null marks a task type with no expected status.
   */
  private final Integer expectedSyncTokenStatus;

  IdpQTaskType(byte taskType, String queueName, Integer expectedSyncTokenStatus) {
    this.taskType = taskType;
    this.queueName = queueName;
    this.expectedSyncTokenStatus = expectedSyncTokenStatus;
  }

  IdpQTaskType(byte taskType, String queueName) {
    this(taskType, queueName, null);
  }

  @Override
  public byte getQTaskType() {
    return taskType;
  }

  @Override
  public String getQueueName() {
    return queueName;
  }

  public Integer getExpectedSyncTokenStatus() {
    return expectedSyncTokenStatus;
  }

  /**
   * Status values shared by constants whose progress stage matches; the two temp-injection tasks
   * use the same value.
   */
  private interface Progress {

    int CONNECTION_QUERY = 951;
    int SYNC_ENGINE = 931;
    int DB_OPERATION = 921;
    int TEMP_INJECTION = 941;
  }
}
