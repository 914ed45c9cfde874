package api;

/**
 * Outcome of logging an event.
 */
public enum RecordResult {
  kFlurryEventRecorded
}
