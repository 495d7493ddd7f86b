/*
 * Stand-in for Nexus Repository Manager's ContentDirector: a format's say in moving components between repositories.
 */
package org.sonatype.nexus.repository.content.director;

import java.util.List;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

public interface ContentDirector
{
  boolean allowMoveTo(Repository destination);

  boolean allowMoveTo(FluentComponent component, Repository destination);

  boolean allowMoveFrom(Repository source);

  Component beforeMove(Component component, List<? extends Asset> assets, Repository source, Repository destination);
}
