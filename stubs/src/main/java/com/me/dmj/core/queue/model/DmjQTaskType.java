// Stand-in for the host's queue task type: a byte code unique across types and the queue it runs on.
package com.me.dmj.core.queue.model;

public interface DmjQTaskType {

    byte getQTaskType();

    String getQueueName();
}
