/*
 * Declares how a datastore Docker repository rebuilds assets from blobs, with one method per V1
 * and V2 asset kind. Each takes the asset path and the Blob, plus the image name, tag or image id
 * that kind needs. Unlike the orient variant, it works on Blob directly and has no lookup method.
 */
package org.sonatype.nexus.repository.docker.datastore.restore;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Facet;

/**
 * Restores the assets of a datastore Docker repository from the blobs of its blob store.
 */
@Facet.Exposed
public interface DockerRestoreFacet
    extends Facet
{
  void restoreV2Blob(String path, Blob blob);

  void restoreV2Manifest(String path, Blob blob, String imageName);

  void restoreV2Tag(Blob blob, String imageName, String tag);

  void restoreV2Catalog(String path, Blob blob);

  void restoreV2TagsList(String path, Blob blob);

  void restoreV1Image(String path, Blob blob);

  void restoreV1LayerMetadata(String path, Blob blob, String imageId, String imageName);

  void restoreV1LayerContent(String path, Blob blob, String imageId, String imageName);

  void restoreV1LayerAncestry(String path, Blob blob, String imageId, String name);

  void restoreV1Tag(String path, Blob blob, String imageName, String tag);

  void restoreV1Tags(String path, Blob blob);
}
