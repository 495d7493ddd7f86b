/*
 * Stand-in for Nexus Repository Manager's ComponentPathBrowseNodeGenerator: one browse path per segment of the
 * asset's path, each folder's request path ending with "/".
 */
package org.sonatype.nexus.repository.content.browse;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.repository.browse.node.BrowsePath;
import org.sonatype.nexus.repository.content.Asset;

public class ComponentPathBrowseNodeGenerator
{
  public List<BrowsePath> computeAssetPaths(final Asset asset) {
    String[] segments = asset.path().replaceFirst("^/", "").split("/");
    List<BrowsePath> paths = new ArrayList<>();
    StringBuilder requestPath = new StringBuilder();
    for (int i = 0; i < segments.length; i++) {
      requestPath.append(segments[i]).append(i < segments.length - 1 ? "/" : "");
      paths.add(new BrowsePath(segments[i], requestPath.toString()));
    }
    return paths;
  }
}
