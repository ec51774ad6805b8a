// Stand-in for the host's queue pre-compute contract: what a consumer works out before processing a task.
package com.me.dmj.core.queue;

public interface DmjQPreCompute {

    boolean isProcessAble();

    String getQueueName();
}
