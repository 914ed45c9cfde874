/*
 * Hands each routed event straight to its public EventBus for dispatch.
 */
package app.analytics;

public final class EventRouter {
  public EventBus bus = new EventBus();

  public final void route(ReportableEvent event) {
    this.bus.dispatch(event);
  }
}
