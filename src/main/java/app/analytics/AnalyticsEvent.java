package app.analytics;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import api.RecordResult;

/**
 * AnalyticsEvent is an object that is passed to the EventPipeline.
 */
public final class AnalyticsEvent extends BaseReportable {
  /**
   * Shared across threads; the first id handed out is 1.
   */
  private static final AtomicInteger eventIdCounter = new AtomicInteger(0);

  private AnalyticsEvent(JsonConvertible event) {
    super(event);
  }

  /**
   * Creates an event and hands it to the EventPipeline.
   *
   * @param eventName Name of the event.
   * @param eventCategory Category of the event.
   * @param rawParams Raw string key-value parameters of the event; cleared when there are more than 10.
   * @param timed True if the event is timed.
   * @param isTimedEventEnd True if this indicates the end of a timed-event.
   * @param startTime The start time of the event.
   * @param timedIndex Timed-event index.
   * @return The record result.
   */
  public static RecordResult logEvent(final String eventName,
                                                 final Event.EventCategory eventCategory,
                                                 final Map<String, String> rawParams,
                                                 final boolean timed,
                                                 final boolean isTimedEventEnd,
                                                 final long startTime,
                                                 final long timedIndex) {

    Map<String, String> flattenedParams = null;
    // More than 10 parameters: their count is recorded in a single limit marker. For example, 12
    // parameters gives the value "12".
    if (rawParams.size() > 10) {
      flattenedParams = new HashMap<>();
      flattenedParams.put("fl.parameter.limit.exceeded", String.valueOf(rawParams.size()));
      // Clears the caller's own map, so the event is sent with no raw parameters. An unmodifiable
      // map throws here, and a null map fails on size().
      rawParams.clear();
    }

    String sanitisedEventName = StreamUtils.sanitize(eventName);
    Event analyticsEvent = new Event(
        sanitisedEventName, eventIdCounter.incrementAndGet(), eventCategory, rawParams, flattenedParams,new ArrayList<>(), timed, isTimedEventEnd, startTime, timedIndex);
    EventPipeline.getInstance().record(new AnalyticsEvent(analyticsEvent));
    // Always reports the event as recorded; failures in the pipeline are not surfaced.
    return RecordResult.kFlurryEventRecorded;
  }

  /**
   * Create a timed custom event.
   *
   * @param eventName Name of the event.
   * @param eventId Id of the event.
   * @param rawParams Raw string key-value parameters of the event.
   * @param flattenedParams Flattened parameters.
   * @param startTime The start time of the event.
   * @param timedIndex Timed-event index.
   */
  public static AnalyticsEvent createTimedEvent(final String eventName,
                                         int eventId,
                                         final Map<String, String> rawParams,
                                         final Map<String, String> flattenedParams,
                                         final long startTime,
                                         final long timedIndex) {
    // Uses time since boot, not wall-clock time, so the value is unaffected by clock changes.
    final long timeStamp = SystemClock.elapsedRealtime();
    // Always CUSTOM, timed, and not an end event.
    Event analyticsEvent = new Event(eventName, eventId, Event.EventCategory.CUSTOM, rawParams, flattenedParams, true, false, startTime, timeStamp, timedIndex);
    return new AnalyticsEvent(analyticsEvent);
  }

  /**
   * Returns the type of this event which is ANALYTICS_EVENT.
   *
   * @return One of the event types defined in {@link EventType} which is ANALYTICS_EVENT.
   */
  @Override
  public final EventType getEventType() {
    return EventType.ANALYTICS_EVENT;
  }
}
