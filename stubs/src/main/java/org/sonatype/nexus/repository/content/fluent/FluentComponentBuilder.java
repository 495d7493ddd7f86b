/*
 * Stand-in for Nexus Repository Manager's FluentComponentBuilder: finds, or creates, the component of a name and
 * version.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;

import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ComponentData;

public class FluentComponentBuilder
{
  private final NavigableMap<String, ComponentData> components;

  private final Map<String, AssetData> assets;

  private final String name;

  private String version = "";

  public FluentComponentBuilder(
      final NavigableMap<String, ComponentData> components,
      final Map<String, AssetData> assets,
      final String name)
  {
    this.components = components;
    this.assets = assets;
    this.name = name;
  }

  public FluentComponentBuilder version(final String version) {
    this.version = version;
    return this;
  }

  public Optional<FluentComponent> find() {
    return components.values().stream()
        .filter(component -> component.name().equals(name) && component.version().equals(version))
        .findFirst().map(FluentComponent.class::cast);
  }

  /**
   * The component, created when absent with the key after the last, so that components keep the order they were
   * created in.
   */
  public FluentComponent getOrCreate() {
    return find().orElseGet(() -> {
      String key = String.format("%012d", components.isEmpty() ? 1 : Long.parseLong(components.lastKey()) + 1);
      ComponentData component = new ComponentData(components, assets, key, name, version);
      components.put(key, component);
      return component;
    });
  }
}
