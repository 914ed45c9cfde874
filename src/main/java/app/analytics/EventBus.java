/*
 * Calls every subscriber in subscription order, on the dispatching thread; the copy-on-write list
 * lets subscribe run during a dispatch without disturbing it.
 */
package app.analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every subscriber.
 */
public final class EventBus {
  private final List<Observer<ReportableEvent>> subscribers = new CopyOnWriteArrayList<>();

  public void subscribe(Observer<ReportableEvent> subscriber) {
    subscribers.add(subscriber);
  }

  public void dispatch(ReportableEvent event) {
    for (Observer<ReportableEvent> subscriber : subscribers) {
      subscriber.onChanged(event);
    }
  }
}
