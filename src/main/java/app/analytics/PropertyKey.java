package app.analytics;

/**
 * Keys of the properties in a {@link PropertyCollection}.
 */
public enum PropertyKey {
}
