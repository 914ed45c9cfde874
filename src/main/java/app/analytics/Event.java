/*
 * Holds one logged event in final fields and turns it into a JSONObject. The two public
 * constructors differ only in what they fill in: one stamps the time from
 * SystemClock.elapsedRealtime, and the other sets no breadcrumbs and uses an empty list. Both pass
 * everything to the private constructor, which assigns every field.
 */
package app.analytics;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A logged event: its name, id, category, parameters and timing.
 */
public final class Event implements JsonConvertible {

  public enum EventCategory {
    CUSTOM
  }

  private final String name;
  private final int id;
  private final EventCategory category;
  private final Map<String, String> params;
  private final Map<String, String> flattenedParams;
  private final List<String> breadcrumbs;
  private final boolean timed;
  private final boolean timedEnd;
  private final long startTime;
  private final long timestamp;
  private final long timedIndex;

  public Event(String name, int id, EventCategory category, Map<String, String> params,
      Map<String, String> flattenedParams, List<String> breadcrumbs, boolean timed,
      boolean timedEnd, long startTime, long timedIndex) {
    // This timestamp is milliseconds since boot, so it cannot be compared with
    // System.currentTimeMillis values such as BaseReportable's timestamp.
    this(name, id, category, params, flattenedParams, breadcrumbs, timed, timedEnd, startTime,
        SystemClock.elapsedRealtime(), timedIndex);
  }

  public Event(String name, int id, EventCategory category, Map<String, String> params,
      Map<String, String> flattenedParams, boolean timed, boolean timedEnd, long startTime,
      long timestamp, long timedIndex) {
    // An empty list here means the breadcrumbs key is still written, as an empty array.
    this(name, id, category, params, flattenedParams, Collections.emptyList(), timed, timedEnd,
        startTime, timestamp, timedIndex);
  }

  private Event(String name, int id, EventCategory category, Map<String, String> params,
      Map<String, String> flattenedParams, List<String> breadcrumbs, boolean timed,
      boolean timedEnd, long startTime, long timestamp, long timedIndex) {
    this.name = name;
    this.id = id;
    this.category = category;
    this.params = params;
    this.flattenedParams = flattenedParams;
    this.breadcrumbs = breadcrumbs;
    this.timed = timed;
    this.timedEnd = timedEnd;
    this.startTime = startTime;
    this.timestamp = timestamp;
    this.timedIndex = timedIndex;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("name", name);
    json.put("id", id);
    // The category must not be null; its enum name is written, for example "CUSTOM".
    json.put("category", category.name());
    json.put("timed", timed);
    json.put("timed_end", timedEnd);
    json.put("timed_index", timedIndex);
    json.put("start_time", startTime);
    json.put("timestamp", timestamp);
    // The params and flattened_params keys are left out when their maps are null, while
    // breadcrumbs is always written.
    if (params != null) {
      json.put("params", new JSONObject(params));
    }
    if (flattenedParams != null) {
      json.put("flattened_params", new JSONObject(flattenedParams));
    }
    json.put("breadcrumbs", new JSONArray(breadcrumbs));
    return json;
  }
}
