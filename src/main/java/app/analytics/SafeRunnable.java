package app.analytics;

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
      SdkLog.log(6, "SafeRunnable", "Task failed: " + t);
    }
  }
}
