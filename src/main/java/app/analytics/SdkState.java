package app.analytics;

public final class SdkState {
  private SdkState() {
  }

  /**
   * The SDK works once it has the application's context.
   */
  public static boolean isEnabled() {
    return AppContextProvider.getContext() != null;
  }
}
