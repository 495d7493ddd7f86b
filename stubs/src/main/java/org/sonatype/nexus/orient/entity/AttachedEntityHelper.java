/*
 * Stand-in for Nexus Repository Manager's AttachedEntityHelper: the id of an entity held by the database.
 */
package org.sonatype.nexus.orient.entity;

import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityId;

import static com.google.common.base.Preconditions.checkState;

public final class AttachedEntityHelper
{
  private AttachedEntityHelper() {
  }

  public static EntityId id(final AbstractEntity entity) {
    checkState(entity.getId() != null, "Entity is not attached: %s", entity);
    return entity.getId();
  }
}
