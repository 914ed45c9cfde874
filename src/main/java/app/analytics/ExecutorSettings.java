package app.analytics;

/**
 * Settings handed to an executor.
 */
public final class ExecutorSettings {
}
