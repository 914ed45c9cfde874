package app.analytics;

/**
 * Data class to contain instant app info along with session status.
 */
public final class SessionChange {
  /**
   * True when the triggering session event was SESSION_START, false for any other session event
   * type.
   */
  public final boolean sessionStarted;
  /**
   * The latest instant app info known to the provider; may be null if none has arrived yet.
   */
  public final InstantAppInfo instantAppInfo;

  public SessionChange(boolean sessionStarted, InstantAppInfo instantAppInfo) {
    this.sessionStarted = sessionStarted;
    this.instantAppInfo = instantAppInfo;
  }
}
