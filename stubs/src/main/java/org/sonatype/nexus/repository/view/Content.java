/*
 * Stand-in for Nexus Repository Manager's Content: a payload with attributes (hashes, digests, headers).
 */
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class Content
    implements Payload
{
  private final Payload payload;

  private final AttributesMap attributes;

  public Content(final Payload payload) {
    this.payload = checkNotNull(payload);
    this.attributes = new AttributesMap();
  }

  /**
   * Another payload with a copy of the given content's attributes.
   */
  public Content(final Content content, final Payload payload) {
    this.payload = checkNotNull(payload);
    this.attributes = new AttributesMap(new HashMap<>(content.getAttributes().backing()));
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return payload.openInputStream();
  }

  @Override
  public long getSize() {
    return payload.getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return payload.getContentType();
  }

  public AttributesMap getAttributes() {
    return attributes;
  }
}
