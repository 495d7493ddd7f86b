/*
 * Stand-in for Nexus Repository Manager's orient Component: a named, versioned entity of a bucket.
 */
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.common.entity.EntityId;

public class Component
    extends MetadataNode<Component>
{
  private String version;

  Component(final EntityId bucketId, final String format) {
    super(bucketId, format);
  }

  public String version() {
    return version;
  }

  public Component version(final String version) {
    this.version = version;
    return this;
  }
}
