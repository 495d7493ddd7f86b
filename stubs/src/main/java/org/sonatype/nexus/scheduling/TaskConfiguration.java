/*
 * Stand-in for Nexus Repository Manager's TaskConfiguration: a task's type, name and string properties.
 */
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class TaskConfiguration
{
  private final String typeId;

  private final Map<String, String> properties = new HashMap<>();

  private String name;

  public TaskConfiguration(final String typeId) {
    this.typeId = typeId;
  }

  public String getTypeId() {
    return typeId;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Nullable
  public String getString(final String key) {
    return properties.get(key);
  }

  public void setString(final String key, final String value) {
    properties.put(key, value);
  }

  public Map<String, String> asMap() {
    return Map.copyOf(properties);
  }
}
