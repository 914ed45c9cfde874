package app.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each enabled event and routes it through its {@link EventRouter}.
 */
public final class EventPipeline {
  private static final EventPipeline INSTANCE = new EventPipeline();

  public final EventRouter router = new EventRouter();
  private final List<ReportableEvent> recorded = new ArrayList<>();

  private EventPipeline() {
  }

  public static EventPipeline getInstance() {
    return INSTANCE;
  }

  public void record(ReportableEvent event) {
    if (!event.isEnabled()) {
      return;
    }
    synchronized (recorded) {
      recorded.add(event);
    }
    router.route(event);
  }

  /**
   * The events recorded so far, oldest first.
   */
  public List<ReportableEvent> getRecordedEvents() {
    synchronized (recorded) {
      return new ArrayList<>(recorded);
    }
  }
}
