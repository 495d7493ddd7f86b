/*
 * Stand-in for Nexus Repository Manager's DetachedBlobPayload: a payload over a blob that no asset holds yet, typed by
 * the blob's content-type header.
 */
package org.sonatype.nexus.repository.view.payloads;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;

public class DetachedBlobPayload
    extends StreamPayload
{
  public DetachedBlobPayload(final Blob blob) {
    super(blob::getInputStream, blob.getSize(), blob.getHeaders().get(BlobStore.CONTENT_TYPE_HEADER));
  }
}
