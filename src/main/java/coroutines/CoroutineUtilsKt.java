/*
 * Static helpers that only pass a job context and a cancellation exception on to
 * CancellationSupport, adding no logic of their own.
 */
package coroutines;

import java.util.concurrent.CancellationException;

import context.JobContext;

public final class CoroutineUtilsKt
{
    /**
     * Both arguments go through unchanged, so any effect on the context comes from
     * CancellationSupport.
     */
    public static final void cancelContinuation(JobContext context, CancellationException e)
    {
        CancellationSupport.cancelContinuation(context, e);
    }

    // Variant taking a default-argument mask
    public static void cancelContinuation(JobContext context, CancellationException e, int mask, Object handler)
    {
        CancellationSupport.cancelContinuation(context, e, mask, handler);
    }
}
