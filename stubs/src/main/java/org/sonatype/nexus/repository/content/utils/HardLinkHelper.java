/*
 * Stand-in for Nexus Repository Manager's HardLinkHelper: takes a file on this machine into the repository's blob
 * store (a copy here, where the host makes a hard link), recording its sha1.
 */
package org.sonatype.nexus.repository.content.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

public class HardLinkHelper
{
  public Blob ingestHardLink(final Repository repository, final File file, final HashCode sha1) throws IOException {
    ContentFacetSupport contentFacet = (ContentFacetSupport) repository.facet(ContentFacet.class);
    try (InputStream input = Files.newInputStream(file.toPath())) {
      return contentFacet.stores().blobStore.create(input, Map.of("sha1", sha1.toString()));
    }
  }
}
