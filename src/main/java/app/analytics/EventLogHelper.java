/*
 * Holds static helpers for SDK event logging: an enum of read outcomes, an enum of reported event
 * names, and a way to log internal errors. initialize() forces the ReportedEventType constants to
 * be created by calling their empty load() method, under the same class lock that shutdown() and
 * flush() take. logInternalError reports through Analytics.logError and writes a log line, but
 * only while SdkState reports the SDK enabled.
 */
package app.analytics;

import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.Analytics;

public final class EventLogHelper {
  /**
   * Read once, when this class is initialized, from the stored setting, with 0 passed as the
   * default.
   */
  private static int invalidPayloadCount = SettingsStore.getInt("invalid.payload.count", 0);

  public static final class EmptyHolder {}

  /**
   * Each constant keeps the fixed numeric code given to its constructor. The public fields belong
   * to that one constant instance, so a write to one is seen by every user of the constant.
   */
  public enum ReadResult {
    UNKNOWN(0),
    SUCCEED(1),
    IOEXCEPTION(2),
    EOF(3),
    PAYLOAD_ERROR(4),
    FRAME_MISSING(5);
    
    public String description = null;
    public int count = 0;
    public int flags = 0;
    public List<EventType> pendingItems = null;
    public Set<EventType> pendingSet = null;
    private final int code;

    private ReadResult(int code) {
      this.code = code;
    }
  }

  public static void resetParams() {
    Collections.emptyMap();
  }

  public static void onForeground() {
  }

  public static synchronized void initialize() {
    ReportedEventType.load();
  }

  public static synchronized void shutdown() {
  }

  public static synchronized void flush() {
  }

  public static void release() {
  }

  /**
   * Pairs each reported action with a dotted event name string held in eventName.
   */
  public enum ReportedEventType {
    LOG_EVENT("fl.log.event"),
    LOG_EVENT_PARAMS("fl.log.event.params"),
    LOG_EVENT_TIMED("fl.log.event.timed"),
    LOG_EVENT_PARAMS_TIMED("fl.log.event.params.timed"),
    END_EVENT("fl.end.event"),
    END_EVENT_PARAMS("fl.end.event.params"),
    STD_EVENT("fl.standard.event"),
    STD_EVENT_PARAMS("fl.standard.event.params"),
    LOG_BREADCRUMB("fl.log.breadcrumb"),
    LOG_PAYMENT("fl.log.payment"),
    LOG_PAYMENT_GOOGLE("fl.log.payment.google"),
    ON_ERROR_CLASS("fl.on.error.class"),
    ON_ERROR_CLASS_PARAMS("fl.on.error.class.params"),
    ON_ERROR_EXCEPTION("fl.on.error.exception"),
    ON_ERROR_EXCEPTION_PARAMS("fl.on.error.exception.params"),
    USER_PROPERTIES_SET("fl.user.properties.set"),
    USER_PROPERTIES_SET_MULTIPLE("fl.user.properties.set.multiple"),
    USER_PROPERTIES_ADD("fl.user.properties.add"),
    USER_PROPERTIES_ADD_MULTIPLE("fl.user.properties.add.multiple"),
    USER_PROPERTIES_REMOVE("fl.user.properties.remove"),
    USER_PROPERTIES_REMOVE_MULTIPLE("fl.user.properties.remove.multiple"),
    USER_PROPERTIES_REMOVE_ALL("fl.user.properties.remove.all"),
    USER_PROPERTIES_FLAG("fl.user.properties.flag");
    
    private final String eventName;

    private ReportedEventType(String eventName) {
      this.eventName = eventName;
    }

    // Calling this forces the enum constants to be created.
    static void load() {
    }
  }

  /**
   * Passes an immutable empty map, so no parameters go with the error. When the SDK is disabled,
   * nothing is reported or logged.
   */
  public static void logInternalError(String errorId, String message, Throwable throwable) {
    Map<String, String> emptyMap = Collections.emptyMap();
    if (SdkState.isEnabled()) {
      Analytics.logError(errorId, message, throwable, emptyMap);
      // Info level with the fixed tag; the message text is concatenated without a separator before
      // the tag string.
      SdkLog.log(Log.INFO, "SDKLogManager", "Log SDK internal errors. " + message + "SDKLogManager");
    }
  }
}
