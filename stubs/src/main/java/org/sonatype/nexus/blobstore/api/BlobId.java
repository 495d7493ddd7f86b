/*
 * Stand-in for Nexus Repository Manager's BlobId: the id of a blob in its blob store.
 */
package org.sonatype.nexus.blobstore.api;

import static com.google.common.base.Preconditions.checkNotNull;

public final class BlobId
{
  private final String id;

  public BlobId(final String id) {
    this.id = checkNotNull(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobId && ((BlobId) o).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
