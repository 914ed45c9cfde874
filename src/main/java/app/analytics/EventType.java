package app.analytics;

/**
 * Types of the events that go through the pipeline.
 */
public enum EventType {
  ANALYTICS_EVENT
}
