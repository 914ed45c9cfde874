/*
 * Holds property keys mapped to string values, plus a dirty flag. put and remove change the map in
 * place.
 */
package app.analytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final public class PropertyCollection {
  protected Map<PropertyKey, String> values;

  public boolean dirty;

  PropertyCollection() {
    this.values = new HashMap<>();
  }

  public final Map<PropertyKey, String> getValues() {
    return this.values;
  }

  final void remove(PropertyKey key) {
    this.values.remove(key);
  }

  final void put(PropertyKey key, String value) {
    this.values.put(key, value);
  }

  /**
   * Collections.unmodifiableMap returns a read-only view of this same map. Later put or remove
   * calls on the original show through the returned copy, and writes through the copy throw
   * UnsupportedOperationException.
   */
  final PropertyCollection copy() {
    return new PropertyCollection(Collections.unmodifiableMap(this.values), this.dirty);
  }

  @Override
  public final String toString() {
    return "" + this.values + this.dirty;
  }

  private PropertyCollection(Map<PropertyKey, String> values, boolean dirty) {
    this.values = values;
    this.dirty = dirty;
  }
}
