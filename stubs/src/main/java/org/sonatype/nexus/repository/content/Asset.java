/*
 * Stand-in for Nexus Repository Manager's content Asset: a stored file of a repository, at a path.
 */
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface Asset
{
  String path();

  String kind();

  NestedAttributesMap attributes();

  Optional<Component> component();

  Optional<AssetBlob> blob();

  Optional<OffsetDateTime> lastDownloaded();
}
