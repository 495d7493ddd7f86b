/*
 * Stand-in for Nexus Repository Manager's ContentFacetStores: the stores a content facet writes to.
 */
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;

public class ContentFacetStores
{
  public final BlobStore blobStore;

  public final AssetBlobStore<?> assetBlobStore;

  public ContentFacetStores(final BlobStore blobStore, final AssetBlobStore<?> assetBlobStore) {
    this.blobStore = blobStore;
    this.assetBlobStore = assetBlobStore;
  }
}
