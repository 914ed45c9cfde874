package app.analytics;

/**
 * Whether the app runs as an instant app.
 */
public final class InstantAppInfo {
  public final boolean isInstantApp;

  public InstantAppInfo(boolean isInstantApp) {
    this.isInstantApp = isInstantApp;
  }
}
