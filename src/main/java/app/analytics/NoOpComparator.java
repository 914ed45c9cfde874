package app.analytics;

import java.util.Comparator;

/**
 * A comparator that treats all objects as equal.
 */
public final class NoOpComparator implements Comparator {

  @Override
  public final int compare(Object o1, Object o2) {
    // Always 0, so a stable sort keeps the input order and a sorted set treats every element as a
    // duplicate.
    return 0;
  }
}
