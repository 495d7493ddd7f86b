/*
 * Stand-in for Nexus Repository Manager's EntityId: the id of a stored entity.
 */
package org.sonatype.nexus.common.entity;

import static com.google.common.base.Preconditions.checkNotNull;

public final class EntityId
{
  private final String value;

  public EntityId(final String value) {
    this.value = checkNotNull(value);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof EntityId && ((EntityId) o).value.equals(value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
