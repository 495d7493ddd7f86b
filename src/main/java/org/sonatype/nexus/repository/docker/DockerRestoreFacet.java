/*
 * Declares how an orient-backed Docker repository rebuilds its assets from existing blobs, with
 * one method per asset kind of the V1 and V2 layouts. Each restore method takes the blob's name
 * and its AssetBlob, plus the image name, tag, layer id or type that the asset's path needs.
 * findAsset looks up an asset by name in a given repository.
 */
package org.sonatype.nexus.repository.docker;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetBlob;

/**
 * Restores the assets of an orient Docker repository from blobs.
 */
@Facet.Exposed
public interface DockerRestoreFacet
    extends Facet
{
  Asset findAsset(Repository repository, String name);

  void restoreV2Blob(String blobName, AssetBlob assetBlob);

  void restoreV2Manifest(String blobName, AssetBlob assetBlob, String name);

  void restoreV2Tag(AssetBlob assetBlob, String name, String tag);

  void restoreV2Catalog(String blobName, AssetBlob assetBlob);

  void restoreV2TagsList(String blobName, AssetBlob assetBlob);

  void restoreV1Image(String blobName, AssetBlob assetBlob);

  void restoreV1LayerMetadata(String blobName, AssetBlob assetBlob, String layerId, String type);

  void restoreV1LayerContent(String blobName, AssetBlob assetBlob, String layerId, String type);

  void restoreV1LayerAncestry(String blobName, AssetBlob assetBlob, String layerId, String type);

  void restoreV1Tag(String blobName, AssetBlob assetBlob, String name, String tag);

  void restoreV1Tags(String blobName, AssetBlob assetBlob);
}
