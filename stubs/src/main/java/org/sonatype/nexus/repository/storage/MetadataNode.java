/*
 * Stand-in for Nexus Repository Manager's orient MetadataNode: a named entity of a bucket, with attributes whose
 * format child holds the format's own attributes.
 */
package org.sonatype.nexus.repository.storage;

import java.util.HashMap;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityId;

public abstract class MetadataNode<T>
    extends AbstractEntity
    implements Cloneable
{
  private final EntityId bucketId;

  private final String format;

  private String name;

  private NestedAttributesMap attributes = new NestedAttributesMap("attributes", new HashMap<>());

  protected MetadataNode(final EntityId bucketId, final String format) {
    this.bucketId = bucketId;
    this.format = format;
  }

  public EntityId bucketId() {
    return bucketId;
  }

  public String format() {
    return format;
  }

  public String name() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public T name(final String name) {
    this.name = name;
    return (T) this;
  }

  public NestedAttributesMap attributes() {
    return attributes;
  }

  public NestedAttributesMap formatAttributes() {
    return attributes.child(format);
  }

  /**
   * A copy with its own attributes, as read from the database.
   */
  @SuppressWarnings("unchecked")
  public T copy() {
    try {
      MetadataNode<T> copy = (MetadataNode<T>) clone();
      copy.attributes = new NestedAttributesMap("attributes", AttributesMap.copyOf(attributes.backing()));
      return (T) copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
