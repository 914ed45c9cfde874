package api;

import android.util.Log;

import java.util.Map;

public final class Analytics {
  private static final String TAG = "Analytics";

  private Analytics() {
  }

  /**
   * Logs an error with its id, message, cause and parameters.
   */
  public static void logError(String errorId, String message, Throwable throwable,
      Map<String, String> params) {
    Log.e(TAG, errorId + ": " + message + (params.isEmpty() ? "" : " " + params), throwable);
  }
}
