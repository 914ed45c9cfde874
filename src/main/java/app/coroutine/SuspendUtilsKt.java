/*
 * Static helpers that pass coroutine creation and interception straight to the Kotlin intrinsics,
 * and re-export the SuspendState marker from the parent class.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

/**
 * Static entry points that delegate to Kotlin's IntrinsicsKt and SuspendBase.
 */
public final class SuspendUtilsKt extends SuspendBase {

    public static Continuation wrapSuspendBlock(Function2 block, Object initialValue, Continuation completion) {
        // The coroutine is created but not started and not intercepted; nothing runs until the
        // returned continuation is resumed.
        return IntrinsicsKt.createCoroutineUnintercepted(block, initialValue, completion);
    }

    public static Continuation interceptContinuation(Continuation continuation) {
        return IntrinsicsKt.intercepted(continuation);
    }

    public static Object getSuspendedMarker() {
        return SuspendBase.getSuspendedMarker();
    }
}
