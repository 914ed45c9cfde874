/*
 * A callback that receives each new value from a provider or bus.
 */
package app.analytics;

public interface Observer<T> {
  void onChanged(T value);
}
