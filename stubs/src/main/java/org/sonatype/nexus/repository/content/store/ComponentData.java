/*
 * Stand-in for Nexus Repository Manager's ComponentData: a component held in memory in its repository's content.
 * Reads of its attributes are copies; withAttribute stores a change.
 */
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

public class ComponentData
    implements FluentComponent
{
  private final Map<String, ComponentData> home;

  private final Map<String, AssetData> assets;

  private final String key;

  private final String name;

  private final String version;

  private final Map<String, Object> attributes = new HashMap<>();

  private OffsetDateTime lastUpdated = OffsetDateTime.now();

  public ComponentData(
      final Map<String, ComponentData> home,
      final Map<String, AssetData> assets,
      final String key,
      final String name,
      final String version)
  {
    this.home = home;
    this.assets = assets;
    this.key = key;
    this.name = name;
    this.version = version;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String version() {
    return version;
  }

  @Override
  public NestedAttributesMap attributes() {
    return new NestedAttributesMap("attributes", AttributesMap.copyOf(attributes));
  }

  @Override
  public NestedAttributesMap attributes(final String key) {
    return attributes().child(key);
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return lastUpdated;
  }

  @Override
  public FluentComponent withAttribute(final String key, final Object value) {
    attributes.put(key, AttributesMap.copyOf(value));
    lastUpdated = OffsetDateTime.now();
    return this;
  }

  @Override
  public Collection<FluentAsset> assets() {
    return assets.values().stream().filter(asset -> asset.belongsTo(this)).collect(Collectors.toList());
  }

  /**
   * Deletes the component with its assets.
   */
  @Override
  public boolean delete() {
    assets().forEach(FluentAsset::delete);
    return home.remove(key, this);
  }
}
