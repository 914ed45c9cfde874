package ads;

/**
 * Common base of the per-network ad classes; their members are all static.
 */
public abstract class AdNetwork {
}
