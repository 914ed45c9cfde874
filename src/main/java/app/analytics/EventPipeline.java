package app.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes each enabled event through its {@link EventRouter}, whose bus hands it to the store of
 * recorded events.
 */
public final class EventPipeline {
  private static final EventPipeline INSTANCE = new EventPipeline();

  private final EventRouter router = new EventRouter();
  private final List<ReportableEvent> recorded = new ArrayList<>();

  private EventPipeline() {
    router.bus.subscribe(this::store);
  }

  public static EventPipeline getInstance() {
    return INSTANCE;
  }

  public void record(ReportableEvent event) {
    if (event.isEnabled()) {
      router.route(event);
    }
  }

  private void store(ReportableEvent event) {
    synchronized (recorded) {
      recorded.add(event);
    }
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
