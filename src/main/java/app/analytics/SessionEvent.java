/*
 * Carries one session change, a start or an end, as a final field.
 */
package app.analytics;

public final class SessionEvent {
  public final SessionEventType eventType;

  public SessionEvent(SessionEventType eventType) {
    this.eventType = eventType;
  }
}
