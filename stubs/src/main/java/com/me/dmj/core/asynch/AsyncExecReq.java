// Stand-in for the host's async request: work for a named pool, with an optional partition feed and a waitable result.
package com.me.dmj.core.asynch;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncExecReq<T> {

    final ThreadPoolExecutorModel tpe;
    final boolean waitForResult;
    final AtomicBoolean active = new AtomicBoolean();
    Long partitionFeed;
    boolean monotonous;
    volatile CompletableFuture<Object> future;
    Runnable afterRun;

    public AsyncExecReq(ThreadPoolExecutorModel tpe) {
        this(tpe, false);
    }

    public AsyncExecReq(ThreadPoolExecutorModel tpe, Boolean waitForResult) {
        this.tpe = tpe;
        this.waitForResult = Boolean.TRUE.equals(waitForResult);
    }

    public abstract T processData() throws Exception;

    // Blocks until processData has finished; rethrows what it threw.
    public Object getResult() throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    // Requests with the same feed on the same pool run one after another.
    public void setPartitionFeed(Long partitionFeed) {
        this.partitionFeed = partitionFeed;
    }

    // A monotonous request is not started again while a run of it is queued or running.
    public void setMonotonous(boolean monotonous) {
        this.monotonous = monotonous;
    }

    // True: the caller's customer context is carried to the worker thread.
    public Boolean isSetOrg() {
        return false;
    }

    // True: the worker uses the caller's database schema; the host has a single schema.
    public Boolean isSetSchema() {
        return false;
    }
}
