/*
 * Stand-in for Nexus Repository Manager's FluentComponent: a component that can be changed and deleted.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Component;

public interface FluentComponent
    extends Component
{
  NestedAttributesMap attributes(String key);

  FluentComponent withAttribute(String key, Object value);

  Collection<FluentAsset> assets();

  boolean delete();
}
