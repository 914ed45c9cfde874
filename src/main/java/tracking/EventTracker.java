package tracking;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.analytics.AnalyticsEvent;
import app.analytics.Event;

/**
 * The app's one event tracker: every event is handed to {@link AnalyticsEvent#logEvent}.
 */
public final class EventTracker {
    private static volatile String userId;

    private EventTracker() {
    }

    public static void logEvent(String name) {
        logEvent(name, Collections.emptyMap());
    }

    public static void logEvent(String name, Map<String, String> params) {
        // A copy, since logEvent clears a map of more than 10 entries.
        AnalyticsEvent.logEvent(name, Event.EventCategory.CUSTOM, new HashMap<>(params), false, false, 0L, 0L);
    }

    public static void logEventWithParams(String name, Map<String, String> params) {
        logEvent(name, params);
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
