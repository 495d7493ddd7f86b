/*
 * Stand-in for Nexus Repository Manager's orient Asset: a named file of a bucket, with its blob, content type, size
 * and checksums (attributes "checksum").
 */
package org.sonatype.nexus.repository.storage;

import java.time.OffsetDateTime;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.hash.HashAlgorithm;

import static com.google.common.base.Preconditions.checkState;

public class Asset
    extends MetadataNode<Asset>
{
  private final EntityId componentId;

  private BlobRef blobRef;

  private String contentType;

  private Long size;

  private OffsetDateTime lastDownloaded;

  Asset(final EntityId bucketId, final String format, @Nullable final EntityId componentId) {
    super(bucketId, format);
    this.componentId = componentId;
  }

  @Nullable
  public EntityId componentId() {
    return componentId;
  }

  @Nullable
  public BlobRef blobRef() {
    return blobRef;
  }

  public BlobRef requireBlobRef() {
    checkState(blobRef != null, "Asset %s has no blob", name());
    return blobRef;
  }

  @Nullable
  public String contentType() {
    return contentType;
  }

  public String requireContentType() {
    checkState(contentType != null, "Asset %s has no content type", name());
    return contentType;
  }

  @Nullable
  public Long size() {
    return size;
  }

  @Nullable
  public HashCode getChecksum(final HashAlgorithm algorithm) {
    String checksum = attributes().child("checksum").get(algorithm.name(), String.class);
    return checksum == null ? null : HashCode.fromString(checksum);
  }

  @Nullable
  public OffsetDateTime lastDownloaded() {
    return lastDownloaded;
  }

  public void lastDownloaded(final OffsetDateTime lastDownloaded) {
    this.lastDownloaded = lastDownloaded;
  }

  /**
   * Holds the blob, with its content type, size and hashes.
   */
  void blob(final AssetBlob assetBlob) {
    this.blobRef = assetBlob.getBlobRef();
    this.contentType = assetBlob.getContentType();
    this.size = assetBlob.getSize();
    attributes().child("checksum").clear();
    assetBlob.getHashes().forEach((algorithm, hash) -> attributes().child("checksum").set(algorithm.name(),
        hash.toString()));
  }
}
