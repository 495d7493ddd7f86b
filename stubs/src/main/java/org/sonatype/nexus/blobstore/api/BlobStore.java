/*
 * Stand-in for a Nexus Repository Manager blob store, holding its blobs and their attributes in memory.
 */
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class BlobStore
{
  public static final String CONTENT_TYPE_HEADER = "BlobStore.content-type";

  private final String name;

  private final Map<BlobId, Blob> blobs = new ConcurrentHashMap<>();

  private final Map<BlobId, BlobAttributes> attributes = new ConcurrentHashMap<>();

  public BlobStore(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Reads the stream to its end into a new blob; the headers become the blob's first attributes.
   */
  public Blob create(final InputStream input, final Map<String, String> headers) {
    Blob blob;
    try (input) {
      blob = new Blob(new BlobId(UUID.randomUUID().toString()), input.readAllBytes(), headers);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Properties properties = new Properties();
    properties.putAll(headers);
    blobs.put(blob.getId(), blob);
    attributes.put(blob.getId(), new BlobAttributes(properties));
    return blob;
  }

  @Nullable
  public Blob get(final BlobId blobId) {
    return blobs.get(blobId);
  }

  public void delete(final BlobId blobId) {
    attributes.remove(blobId);
    blobs.remove(blobId);
  }

  /**
   * A copy of the blob's attributes; setBlobAttributes stores a change.
   */
  @Nullable
  public BlobAttributes getBlobAttributes(final BlobId blobId) {
    BlobAttributes blobAttributes = attributes.get(blobId);
    return blobAttributes == null ? null : new BlobAttributes((Properties) blobAttributes.getProperties().clone());
  }

  public void setBlobAttributes(final BlobId blobId, final BlobAttributes blobAttributes) {
    attributes.put(blobId, blobAttributes);
  }
}
