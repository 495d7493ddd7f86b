/*
 * Computes browse-tree paths for docker assets by post-processing the paths the inherited
 * component-path generator returns. computeAssetPaths drops every segment displayed as a dash, and
 * for assets tied to a component it hands off to computeComponentPaths. That method also relabels
 * a "manifests" segment as "tags" and rewrites its request path. The parent's BrowsePath objects
 * are changed in place and are not copied.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.browse;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.browse.node.BrowsePath;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.browse.ComponentPathBrowseNodeGenerator;

@Singleton
@Named("docker")
public class DockerBrowseNodeGenerator
    extends ComponentPathBrowseNodeGenerator
{
  /**
   * Display name of segments that never appear in the docker browse tree.
   */
  private static final String DASH = "-";

  private static final String DIGEST_MANIFESTS_FOLDER = "manifests";

  private static final String TAG_MANIFESTS_FOLDER = "tags";

  @Override
  public List<BrowsePath> computeAssetPaths(final Asset asset) {
    Preconditions.checkNotNull(asset);

    // A component link marks a manifest fetched by tag, so it takes the tag-folder rewrite.
    if (asset.component().isPresent()) {
      return computeComponentPaths(asset);
    }
    else {
      // Without a component only the dash filter runs, and the other segments keep their request
      // paths untouched.
      return super.computeAssetPaths(asset).stream()
          .filter(browsePaths -> !DASH.equals(browsePaths.getDisplayName()))
          .collect(Collectors.toList());
    }
  }

  /**
   * If the asset is associated with a component, then this is a "manifest by tag" so these should be under the /tags/
   * folder of the component path.
   */
  public List<BrowsePath> computeComponentPaths(final Asset asset) {
    return super.computeAssetPaths(asset).stream()
        .filter(browsePath -> !DASH.equals(browsePath.getDisplayName()))
        .peek(browsePath -> {
          // peek runs while collect consumes the stream, so the rename happens as the list is
          // built.
          if (DIGEST_MANIFESTS_FOLDER.equals(browsePath.getDisplayName())) {
            browsePath.setDisplayName(TAG_MANIFESTS_FOLDER);
            // The anchored pattern only touches a request path ending in manifests/. For example,
            // v2/app/manifests/ becomes v2/app/tags/, while a path without that trailing slash
            // keeps its request path even though its label changes.
            browsePath.setRequestPath(
                browsePath.getRequestPath().replaceFirst(DIGEST_MANIFESTS_FOLDER + "/$", TAG_MANIFESTS_FOLDER + "/"));
          }
        })
        .collect(Collectors.toList());
  }
}
