/*
 * Stand-in for Nexus Repository Manager's BytesPayload: a payload over a byte array.
 */
package org.sonatype.nexus.repository.view.payloads;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;

import static com.google.common.base.Preconditions.checkNotNull;

public class BytesPayload
    implements Payload
{
  private final byte[] bytes;

  private final String contentType;

  public BytesPayload(final byte[] bytes, @Nullable final String contentType) {
    this.bytes = checkNotNull(bytes);
    this.contentType = contentType;
  }

  @Override
  public InputStream openInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public long getSize() {
    return bytes.length;
  }

  @Nullable
  @Override
  public String getContentType() {
    return contentType;
  }
}
