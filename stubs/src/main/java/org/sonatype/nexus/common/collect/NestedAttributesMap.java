/*
 * Stand-in for Nexus Repository Manager's NestedAttributesMap: an AttributesMap whose child maps live inside it.
 */
package org.sonatype.nexus.common.collect;

import java.util.HashMap;
import java.util.Map;

public class NestedAttributesMap
    extends AttributesMap
{
  /**
   * The key is ignored here; the real class keeps it.
   */
  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    super(backing);
  }

  /**
   * The child map under the key, created in this map when absent.
   */
  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    return new NestedAttributesMap(name, (Map<String, Object>) backing.computeIfAbsent(name, k -> new HashMap<>()));
  }
}
