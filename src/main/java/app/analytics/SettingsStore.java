/*
 * Reads integer settings from a private shared preferences file.
 */
package app.analytics;

import android.content.Context;

/**
 * The SDK's stored settings.
 */
public final class SettingsStore {
  private static final String PREFS_NAME = "analytics_settings";

  private SettingsStore() {
  }

  public static int getInt(String key, int defaultValue) {
    Context ctx = AppContextProvider.getContext();
    // Without an app context, the caller's default is returned.
    if (ctx == null) {
      return defaultValue;
    }
    return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
  }
}
