/*
 * The kinds of session change a SessionEvent carries: start or end.
 */
package app.analytics;

public enum SessionEventType {
  SESSION_START,
  SESSION_END
}
