/*
 * Stand-in for Nexus Repository Manager's FluentBlobs: ingests payloads into the repository's blob store.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public class FluentBlobs
{
  private final BlobStore blobStore;

  public FluentBlobs(final BlobStore blobStore) {
    this.blobStore = blobStore;
  }

  /**
   * A temporary blob holding the payload, with its hashes and its content type as header.
   */
  public TempBlob ingest(final Payload payload, final Iterable<HashAlgorithm> hashing) {
    try (InputStream input = payload.openInputStream()) {
      byte[] bytes = input.readAllBytes();
      Map<String, String> headers = new HashMap<>();
      if (payload.getContentType() != null) {
        headers.put(BlobStore.CONTENT_TYPE_HEADER, payload.getContentType());
      }
      return new TempBlob(blobStore.create(new ByteArrayInputStream(bytes), headers),
          Hashes.hash(hashing, new ByteArrayInputStream(bytes)), blobStore);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
