package app.analytics;

/**
 * Tells its observers when a session starts or ends.
 */
public class SessionController extends DataProvider<SessionEvent> {
  public SessionController() {
    super("SessionController");
  }
}
