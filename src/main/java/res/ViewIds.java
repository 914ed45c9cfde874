/*
 * Declares two public compile-time integer constants for layout identifiers.
 */
package res;

public final class ViewIds {
    public static final int dialogLayoutId = 2131427352;
    public static final int layoutId = 2131427332;
}
