/*
 * Stand-in for Nexus Repository Manager's Payload: content that can be opened as a stream, with a size and type.
 */
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

public interface Payload
{
  long UNKNOWN_SIZE = -1;

  InputStream openInputStream() throws IOException;

  long getSize();

  @Nullable
  String getContentType();
}
