package app.analytics;

import android.text.TextUtils;

/**
 * Defines a set of static methods that validate parameters.
 */
public final class ParameterValidator {

    /**
     * Returns true if the first two objects passed in are not null.
     */
    public static boolean allNonNull(Object... objects) {
        // Only indexes 0 and 1 are checked, so fewer than two arguments throws
        // ArrayIndexOutOfBoundsException, and any further arguments are ignored.
        for (int i = 0; i < 2; i++) {
            if (objects[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the first four strings passed in are not empty.
     */
    public static boolean allNonEmpty(String... objects) {
        // Only the first four strings are checked; fewer than four arguments throws, and extras
        // are ignored. Both null and "" count as empty.
        for (int i = 0; i < 4; i++) {
            if (TextUtils.isEmpty(objects[i])) {
                return false;
            }
        }
        return true;
    }
}
