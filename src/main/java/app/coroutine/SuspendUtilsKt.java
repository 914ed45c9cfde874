package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Static entry points that delegate to SuspendIntrinsics and SuspendBase.
 */
public final class SuspendUtilsKt extends SuspendBase {

    public static Continuation wrapSuspendBlock(Function2 block, Object initialValue, Continuation completion) {
        return SuspendIntrinsics.createContinuation(block, initialValue, completion);
    }

    public static Continuation interceptContinuation(Continuation continuation) {
        return SuspendIntrinsics.intercept(continuation);
    }

    /**
     * Returns the COROUTINE_SUSPENDED constant from SuspendBase.
     */
    public static Object getSuspendedMarker() {
        return SuspendBase.getSuspendedMarker();
    }
}
