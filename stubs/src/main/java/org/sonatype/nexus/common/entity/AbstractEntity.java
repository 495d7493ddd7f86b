/*
 * Stand-in for Nexus Repository Manager's AbstractEntity: an entity that gets its id when it is first saved.
 */
package org.sonatype.nexus.common.entity;

import javax.annotation.Nullable;

public abstract class AbstractEntity
{
  private EntityId id;

  @Nullable
  public EntityId getId() {
    return id;
  }

  public void setId(final EntityId id) {
    this.id = id;
  }
}
