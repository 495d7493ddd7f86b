/*
 * Stand-in for Nexus Repository Manager's view Parameters: a request's query parameters.
 */
package org.sonatype.nexus.repository.view;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class Parameters
{
  private final Map<String, String> values = new HashMap<>();

  public Parameters set(final String name, final String value) {
    values.put(name, value);
    return this;
  }

  @Nullable
  public String get(final String name) {
    return values.get(name);
  }
}
