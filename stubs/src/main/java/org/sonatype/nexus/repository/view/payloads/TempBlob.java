/*
 * Stand-in for Nexus Repository Manager's TempBlob: content ingested into a blob store, with its hashes; closing it
 * deletes the temporary blob.
 */
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

public class TempBlob
    implements InputStreamSupplier, AutoCloseable
{
  private final Blob blob;

  private final Map<HashAlgorithm, HashCode> hashes;

  private final BlobStore blobStore;

  public TempBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, final BlobStore blobStore) {
    this.blob = checkNotNull(blob);
    this.hashes = checkNotNull(hashes);
    this.blobStore = checkNotNull(blobStore);
  }

  public Blob getBlob() {
    return blob;
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  @Override
  public InputStream get() {
    return blob.getInputStream();
  }

  @Override
  public void close() {
    blobStore.delete(blob.getId());
  }
}
