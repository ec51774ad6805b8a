// Stand-in for the host's async-execution policy: says whether synchronous work goes through a pool.
package com.me.dmj.core.asynch;

public interface AerApi {

    boolean isAsyncExecRequiredForSynch();
}
