package app.analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of values that its observers are told about; its work runs in order on its own thread.
 */
public abstract class DataProvider<T> {
  private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
  private final BaseExecutor executor;

  protected DataProvider(String name) {
    this.executor = new BaseExecutor(name, new ExecutorSettings(), true) {};
  }

  public void subscribe(Observer<T> observer) {
    observers.add(observer);
  }

  protected void enqueue(Runnable task) {
    executor.submit(task);
  }

  public void notifyObservers(T value) {
    for (Observer<T> observer : observers) {
      observer.onChanged(value);
    }
  }
}
