/*
 * Declares a single public compile-time integer constant named stringId.
 */
package res;

public final class ResourceIds {
    public static final int stringId = 2131755010;
}
