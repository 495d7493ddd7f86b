/*
 * Stand-in for Nexus Repository Manager's BlobRef: a blob named by its store and id.
 */
package org.sonatype.nexus.blobstore.api;

import static com.google.common.base.Preconditions.checkNotNull;

public final class BlobRef
{
  private final String store;

  private final BlobId blobId;

  public BlobRef(final String store, final BlobId blobId) {
    this.store = checkNotNull(store);
    this.blobId = checkNotNull(blobId);
  }

  public String getStore() {
    return store;
  }

  public BlobId getBlobId() {
    return blobId;
  }

  @Override
  public String toString() {
    return store + "@" + blobId;
  }
}
