/*
 * Replicates Docker content into Orient storage through the ingestion service. Each path is
 * matched against manifestPathParser. Paths that do not match, and manifests referenced by a
 * digest (a tag containing ':'), are replicated as assets alone. For tagged manifests, a component
 * named by image name with the tag as its version is replicated first, and the asset is attached
 * to it. Deletes are passed straight to the ingestion service.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.OrientReplicationFacetSupport;
import org.sonatype.nexus.repository.storage.OrientReplicationIngestionService;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;

/**
 * Orient implementation of the replication facet for docker replication. Adds a component for manifests that are
 * addressed by tag.
 */
@Named
public class OrientDockerReplicationFacet
    extends OrientReplicationFacetSupport
{
  /**
   * The name token matches greedily and may hold slashes. For example,
   * v2/library/nginx/manifests/latest gives name library/nginx and tag latest.
   */
  public static final TokenParser manifestPathParser = new TokenParser("v2/{name:.+}/manifests/{tag}");

  private final OrientReplicationIngestionService ingestionService;

  @Inject
  public OrientDockerReplicationFacet(final OrientReplicationIngestionService ingestionService) {
    this.ingestionService = Objects.requireNonNull(ingestionService);
  }

  public void doReplicate(
      final String path,
      final AssetBlob assetBlob,
      final NestedAttributesMap assetAttributes,
      final NestedAttributesMap componentAttributes)
  {
    Map<String, String> nameMap = manifestPathParser.parse(path);
    if (nameMap != null) {
      String name = nameMap.get("name");
      String tag = nameMap.get("tag");
      if (tag.contains(":")) {
        // digest instead of tag - don't create associated component
        ingestionService.replicateAsset(getRepository(), path, assetAttributes, assetBlob);
      }
      else {
        // Passed as null.
        Component assetComponent =
            ingestionService.replicateComponent(getRepository(), name, tag, null, componentAttributes);
        ingestionService.replicateAsset(getRepository(), path, assetAttributes, assetBlob, assetComponent);
      }
    }
    else {
      // Paths that are not manifests, such as blobs, get no component.
      ingestionService.replicateAsset(getRepository(), path, assetAttributes, assetBlob);
    }
  }

  public boolean doReplicateDelete(final String path) {
    // Returns whatever the ingestion service reports for the delete.
    return ingestionService.replicateDeleteAsset(getRepository(), path);
  }
}
