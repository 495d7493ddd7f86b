/*
 * Stand-in for Nexus Repository Manager's AssetBlobStore: updates the asset blobs of a content store.
 */
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.repository.content.AssetBlob;

public class AssetBlobStore<T extends AssetBlobDAO>
{
  public void setContentType(final AssetBlob assetBlob, final String contentType) {
    ((AssetBlobData) assetBlob).setContentType(contentType);
  }
}
