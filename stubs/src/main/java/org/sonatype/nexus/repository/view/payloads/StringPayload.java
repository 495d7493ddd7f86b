/*
 * Stand-in for Nexus Repository Manager's StringPayload: a payload over a string's UTF-8 bytes.
 */
package org.sonatype.nexus.repository.view.payloads;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

public class StringPayload
    extends BytesPayload
{
  public StringPayload(final String value, @Nullable final String contentType) {
    super(value.getBytes(StandardCharsets.UTF_8), contentType);
  }
}
