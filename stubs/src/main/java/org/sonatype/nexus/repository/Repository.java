/*
 * Stand-in for a Nexus Repository Manager repository: its name, format, type and configuration, and the facets the
 * host attaches to it.
 */
package org.sonatype.nexus.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.repository.config.Configuration;

import static com.google.common.base.Preconditions.checkNotNull;

public class Repository
{
  private final String name;

  private final Format format;

  private final Type type;

  private Configuration configuration;

  private final List<Facet> facets = new ArrayList<>();

  public Repository(final String name, final Format format, final Type type, final Configuration configuration) {
    this.name = checkNotNull(name);
    this.format = checkNotNull(format);
    this.type = checkNotNull(type);
    this.configuration = checkNotNull(configuration);
  }

  public String getName() {
    return name;
  }

  public Format getFormat() {
    return format;
  }

  public Type getType() {
    return type;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void attach(final Facet facet) {
    facet.attach(this);
    facets.add(facet);
  }

  /**
   * Initialises the attached facets in the order they were attached.
   */
  public void init() throws Exception {
    for (Facet facet : facets) {
      facet.init();
    }
  }

  /**
   * Replaces the configuration and hands it to the facets.
   */
  public void update(final Configuration configuration) throws Exception {
    this.configuration = checkNotNull(configuration);
    for (Facet facet : facets) {
      facet.update();
    }
  }

  public <T> T facet(final Class<T> type) {
    return optionalFacet(type)
        .orElseThrow(() -> new IllegalStateException("Missing facet " + type.getSimpleName() + " in " + name));
  }

  public <T> Optional<T> optionalFacet(final Class<T> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }
}
