// Stand-in for the host's async-execution policy: synchronous work runs on the caller's thread.
package com.me.dmj.core.asynch;

public class AerApiImpl implements AerApi {

    @Override
    public boolean isAsyncExecRequiredForSynch() {
        return false;
    }
}
