/*
 * Returns the SuspendState.COROUTINE_SUSPENDED constant through one static accessor.
 */
package app.coroutine;

class SuspendBase {

    public static Object getSuspendedMarker() {
        return SuspendState.COROUTINE_SUSPENDED;
    }
}
