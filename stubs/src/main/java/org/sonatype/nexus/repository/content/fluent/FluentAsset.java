/*
 * Stand-in for Nexus Repository Manager's FluentAsset: an asset that can be changed, read and deleted.
 */
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.view.Content;

public interface FluentAsset
    extends Asset
{
  NestedAttributesMap attributes(String key);

  FluentAsset withAttribute(String key, Object value);

  Content download();

  FluentAsset markAsDownloaded();

  boolean delete();
}
