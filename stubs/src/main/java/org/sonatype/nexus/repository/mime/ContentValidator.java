/*
 * Stand-in for Nexus Repository Manager's ContentValidator: the content type of content, from its first bytes (gzip,
 * JSON, else application/octet-stream).
 */
package org.sonatype.nexus.repository.mime;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;

public class ContentValidator
{
  public String determineContentType(
      final boolean strictContentTypeValidation,
      final InputStreamSupplier contentSupplier,
      @Nullable final MimeRulesSource mimeRulesSource,
      @Nullable final String contentName,
      @Nullable final String declaredContentType) throws IOException
  {
    // Only the leading bytes count here; Nexus also weighs name and declared type.
    byte[] head;
    try (InputStream in = contentSupplier.get()) {
      head = in.readNBytes(64);
    }
    if (head.length > 1 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
      return "application/gzip";
    }
    String text = new String(head, "UTF-8").trim();
    return text.startsWith("{") || text.startsWith("[") ? "application/json" : "application/octet-stream";
  }

  /**
   * The host's extra MIME rules of a format.
   */
  public interface MimeRulesSource
  {
  }
}
