/*
 * Stand-in for Nexus Repository Manager's Blob: immutable bytes held by a BlobStore, with the headers given at creation.
 */
package org.sonatype.nexus.blobstore.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class Blob
{
  private final BlobId id;

  private final byte[] bytes;

  private final Map<String, String> headers;

  Blob(final BlobId id, final byte[] bytes, final Map<String, String> headers) {
    this.id = id;
    this.bytes = bytes;
    this.headers = Map.copyOf(headers);
  }

  public BlobId getId() {
    return id;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  public long getSize() {
    return bytes.length;
  }
}
