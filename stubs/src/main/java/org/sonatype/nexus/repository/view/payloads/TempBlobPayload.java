/*
 * Stand-in for Nexus Repository Manager's TempBlobPayload: a payload over a TempBlob.
 */
package org.sonatype.nexus.repository.view.payloads;

import javax.annotation.Nullable;

public class TempBlobPayload
    extends StreamPayload
{
  public TempBlobPayload(final TempBlob tempBlob, @Nullable final String contentType) {
    super(tempBlob, tempBlob.getBlob().getSize(), contentType);
  }
}
