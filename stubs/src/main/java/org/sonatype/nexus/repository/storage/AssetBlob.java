/*
 * Stand-in for Nexus Repository Manager's orient AssetBlob: a blob in the blob store, with its hashes and content
 * type, ready to be attached to an asset.
 */
package org.sonatype.nexus.repository.storage;

import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public class AssetBlob
{
  private final BlobRef blobRef;

  private final Blob blob;

  private final Map<HashAlgorithm, HashCode> hashes;

  private final String contentType;

  public AssetBlob(
      final BlobRef blobRef,
      final Blob blob,
      final Map<HashAlgorithm, HashCode> hashes,
      final String contentType)
  {
    this.blobRef = blobRef;
    this.blob = blob;
    this.hashes = Map.copyOf(hashes);
    this.contentType = contentType;
  }

  public BlobRef getBlobRef() {
    return blobRef;
  }

  public Blob getBlob() {
    return blob;
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  public String getContentType() {
    return contentType;
  }

  public long getSize() {
    return blob.getSize();
  }
}
