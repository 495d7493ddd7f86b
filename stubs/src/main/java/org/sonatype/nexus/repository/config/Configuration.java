/*
 * Stand-in for Nexus Repository Manager's repository Configuration: attributes grouped by section ("storage", ...).
 */
package org.sonatype.nexus.repository.config;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class Configuration
{
  private final Map<String, Map<String, Object>> attributes = new HashMap<>();

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  /**
   * The section's attributes, created when absent.
   */
  public NestedAttributesMap attributes(final String section) {
    return new NestedAttributesMap(section, attributes.computeIfAbsent(section, k -> new HashMap<>()));
  }
}
