package io.jalberen.app.pilot;

import java.util.Set;

public final class Brain$$ExternalSyntheticBackport0 {
  /**
   * Returns Set.of over the five arguments; throws on a null or a duplicate.
   */
  public static Set m(Object p0, Object p1, Object p2, Object p3, Object p4) {
    return Set.of(p0, p1, p2, p3, p4);
  }
}
