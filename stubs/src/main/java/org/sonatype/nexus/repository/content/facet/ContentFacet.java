/*
 * Stand-in for Nexus Repository Manager's ContentFacet: a repository's content (blobs, assets, components).
 */
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

@Facet.Exposed
public interface ContentFacet
    extends Facet
{
  FluentBlobs blobs();

  FluentAssets assets();

  FluentComponents components();
}
