/*
 * Stand-in for Nexus Repository Manager's AssetBlobData: an asset's blob as held in memory.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.AssetBlob;

public class AssetBlobData
    implements AssetBlob
{
  private final BlobRef blobRef;

  private final Map<String, String> checksums;

  private String contentType;

  public AssetBlobData(
      final BlobRef blobRef,
      final String contentType,
      final Map<String, String> checksums)
  {
    this.blobRef = blobRef;
    this.contentType = contentType;
    this.checksums = Map.copyOf(checksums);
  }

  @Override
  public BlobRef blobRef() {
    return blobRef;
  }

  @Override
  public String contentType() {
    return contentType;
  }

  @Override
  public Map<String, String> checksums() {
    return checksums;
  }

  void setContentType(final String contentType) {
    this.contentType = contentType;
  }
}
