// Stand-in for Google Play services common: PendingResult. The stand-in calls answer from local
// data, so the result is ready when the PendingResult is made.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns at once; the timeout is ignored.
     */
    public R await(long time, TimeUnit unit) {
        return result;
    }

    /** The callback is told at once, on the calling thread. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
