package app.analytics;

/**
 * Tells its observers the app's instant app info.
 */
public class AppInfoStore extends DataProvider<InstantAppInfo> {
  public AppInfoStore() {
    super("AppInfoStore");
  }
}
