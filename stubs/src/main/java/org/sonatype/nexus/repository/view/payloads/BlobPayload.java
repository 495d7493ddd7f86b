/*
 * Stand-in for Nexus Repository Manager's BlobPayload: a payload over a stored blob.
 */
package org.sonatype.nexus.repository.view.payloads;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;

public class BlobPayload
    extends StreamPayload
{
  public BlobPayload(final Blob blob, @Nullable final String contentType) {
    super(blob::getInputStream, blob.getSize(), contentType);
  }
}
