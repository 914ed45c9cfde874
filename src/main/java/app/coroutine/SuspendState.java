/*
 * Three named coroutine states, with an entries list built once at class load.
 */
package app.coroutine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SuspendState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final EnumEntries STATE_ENTRIES = EnumEntriesKt.enumEntries(values());
}
