package app.analytics;

import android.util.Log;

/**
 * A runnable whose failures are logged instead of thrown.
 */
public abstract class SafeRunnable implements Runnable {
  public abstract void safeRun() throws Exception;

  @Override
  public final void run() {
    try {
      safeRun();
    } catch (Throwable t) {
      SdkLog.log(Log.ERROR, "SafeRunnable", "Task failed: " + t);
    }
  }
}
