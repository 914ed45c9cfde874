package app.analytics;

import android.util.Log;

public final class SdkLog {
  private SdkLog() {
  }

  /**
   * Writes a message at an {@link Log} priority level.
   */
  public static void log(int level, String tag, String msg) {
    Log.println(level, tag, msg);
  }
}
