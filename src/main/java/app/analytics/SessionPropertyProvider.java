/*
 * Turns session events into SessionChange values for observers and attaches the most recently
 * received instant-app info. The constructor subscribes two listeners, one on the session
 * controller and one on the app info store. Each listener only enqueues a task on the provider,
 * and the task does the work. Session tasks notify observers, and instant-app tasks store the info
 * in the shared instantAppInfo field.
 */
package app.analytics;

import android.util.Log;

public final class SessionPropertyProvider extends DataProvider<SessionChange> {
  private SessionController sessionTracker;
  /**
   * Written by InstantAppTask and read by SessionEventTask. It stays null until the first
   * instant-app task runs, so an earlier session change carries null info.
   */
  InstantAppInfo instantAppInfo;
  private AppInfoStore appInfoTracker;
  private Observer<SessionEvent> sessionEventObserver = new SessionEventListener(this);
  private Observer<InstantAppInfo> instantAppObserver = new InstantAppListener(this);

  public SessionPropertyProvider(SessionController sessionTracker, AppInfoStore appInfoTracker) {
    super("SessionPropertyProvider");

    this.sessionTracker = sessionTracker;
    this.sessionTracker.subscribe(sessionEventObserver);

    this.appInfoTracker = appInfoTracker;
    this.appInfoTracker.subscribe(instantAppObserver);
  }

  final static class SessionEventListener implements Observer<SessionEvent> {
    final SessionPropertyProvider provider;

    SessionEventListener(SessionPropertyProvider provider) {
      this.provider = provider;
    }

    @Override
    public final void onChanged(SessionEvent event) {
      // The callback itself does no work; building and publishing the change happen later, when
      // the provider runs the queued task.
      this.provider.enqueue(new SessionEventTask(this, event));
    }

    final class SessionEventTask extends SafeRunnable {
      final SessionEventListener listener;
      final SessionEvent event;

      SessionEventTask(SessionEventListener listener, SessionEvent event) {
        this.listener = listener;
        this.event = event;
      }

      @Override
      public final void safeRun() throws Exception {
        SessionChange change;
        // Only SESSION_START gives sessionStarted true. Every other event type produces a change
        // with false, so all non-start events are reported alike.
        if (this.event.eventType.equals(SessionEventType.SESSION_START)) {
          change = new SessionChange(true, this.listener.provider.instantAppInfo);
        } else {
          change = new SessionChange(false, this.listener.provider.instantAppInfo);
        }
        this.listener.provider.notifyObservers(change);
      }
    }
  }

  final static class InstantAppListener implements Observer<InstantAppInfo> {
    final SessionPropertyProvider provider;

    InstantAppListener(SessionPropertyProvider provider) {
      this.provider = provider;
    }

    @Override
    public final void onChanged(InstantAppInfo info) {
      this.provider.enqueue(new InstantAppTask(this, info));
    }

    final class InstantAppTask extends SafeRunnable {
      final InstantAppListener listener;
      final InstantAppInfo info;

      InstantAppTask(InstantAppListener listener, InstantAppInfo info) {
        this.listener = listener;
        this.info = info;
      }

      @Override
      public final void safeRun() throws Exception {
        SdkLog.log(Log.DEBUG, "SessionPropertyProvider", "Receive instant app data");
        // This only updates the stored info; observers are not notified until the next session
        // event.
        this.listener.provider.instantAppInfo = this.info;
      }
    }
  }
}
