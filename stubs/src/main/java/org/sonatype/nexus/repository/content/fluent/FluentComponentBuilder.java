/*
 * Stand-in for Nexus Repository Manager's FluentComponentBuilder: finds, or creates, the component of a name and
 * version.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ComponentData;

public class FluentComponentBuilder
{
  private final Map<String, ComponentData> components;

  private final Map<String, AssetData> assets;

  private final String name;

  private String version = "";

  public FluentComponentBuilder(
      final Map<String, ComponentData> components,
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
    return Optional.ofNullable(components.get(key()));
  }

  public FluentComponent getOrCreate() {
    return components.computeIfAbsent(key(), key -> new ComponentData(components, assets, key, name, version));
  }

  private String key() {
    return name + '\n' + version;
  }
}
