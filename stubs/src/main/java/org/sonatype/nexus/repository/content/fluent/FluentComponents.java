/*
 * Stand-in for Nexus Repository Manager's FluentComponents: the components of a repository, by name and version.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;
import java.util.NavigableMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ComponentData;

public class FluentComponents
{
  private final NavigableMap<String, ComponentData> components;

  private final NavigableMap<String, AssetData> assets;

  public FluentComponents(
      final NavigableMap<String, ComponentData> components,
      final NavigableMap<String, AssetData> assets)
  {
    this.components = components;
    this.assets = assets;
  }

  public FluentComponentBuilder name(final String name) {
    return new FluentComponentBuilder(components, assets, name);
  }

  /**
   * The distinct names of the components in the namespace, in order; components here have no namespace, so only the
   * empty one holds any.
   */
  public Collection<String> names(final String namespace) {
    return components.values().stream()
        .filter(component -> namespace.isEmpty())
        .map(ComponentData::name)
        .collect(Collectors.toCollection(TreeSet::new));
  }

  /**
   * The components that the predicate accepts.
   */
  public FluentQuery<FluentComponent> matching(final Predicate<? super FluentComponent> predicate) {
    return new FluentQuery<>(components, predicate);
  }

  public Continuation<FluentComponent> browse(final int limit, @Nullable final String continuationToken) {
    return new FluentQuery<FluentComponent>(components, component -> true).browse(limit, continuationToken);
  }
}
