package app.analytics;

/**
 * Interface for an event that can be routed.
 */
public interface ReportableEvent {

  /**
   * Version of the event.
   */
  byte getVersion();

  /**
   * Timestamp of the event.
   */
  long getTimestamp();

  /**
   * The duration of the event.
   */
  long getDuration();

  /**
   * Get the event name.
   *
   * @return The name of the event.
   */
  String getName();

  /**
   * Get event type.
   *
   * @return Type of the event.
   */
  EventType getEventType();

  /**
   * Get the payload object.
   *
   * @return An object that can be serialized with {@link JsonConvertible#toJson()}.
   */
  JsonConvertible getPayload();

  /**
   * Whether or not the event is enabled.
   *
   * @return True if the event is enabled.
   */
  boolean isEnabled();
}
