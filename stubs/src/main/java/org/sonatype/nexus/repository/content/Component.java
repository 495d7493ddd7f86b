/*
 * Stand-in for Nexus Repository Manager's content Component: a named, versioned item of a repository.
 */
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface Component
{
  String name();

  String version();

  NestedAttributesMap attributes();

  OffsetDateTime lastUpdated();
}
