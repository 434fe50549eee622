// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (Play services are not
// on the device here): the work of a call, done by await() on the caller's (worker) thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {
    public abstract R await(long time, TimeUnit unit);
}
