/*
 * Stand-in for Nexus Repository Manager's orient component database: the buckets, components and assets of all orient
 * repositories, in memory. It keeps copies of what is saved, as a database keeps documents.
 */
package org.sonatype.nexus.orient;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.MetadataNode;

public class DatabaseInstance
{
  private final AtomicLong sequence = new AtomicLong();

  private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

  private final Map<EntityId, MetadataNode<?>> records = new ConcurrentSkipListMap<>(Comparator.comparing(EntityId::toString));

  public EntityId nextId() {
    return new EntityId(String.format("#%012d", sequence.incrementAndGet()));
  }

  /**
   * The buckets, by repository name.
   */
  public Map<String, Bucket> buckets() {
    return buckets;
  }

  /**
   * The saved components and assets, by id in the order they were created.
   */
  public Map<EntityId, MetadataNode<?>> records() {
    return records;
  }
}
