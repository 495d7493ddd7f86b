package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.view.Content;

/**
 * What a completed blob push returns: the stored content, its location, digest and byte range.
 */
public class UploadCompletion
{
  private final Content content;

  private final String location;

  private final String digest;

  private final String range;

  /**
   * Keeps the values as given, with no checks.
   */
  public UploadCompletion(final Content content, final String location, final String digest, final String range) {
    this.content = content;
    this.location = location;
    this.digest = digest;
    this.range = range;
  }

  public Content getContent() {
    return content;
  }

  public String getLocation() {
    return location;
  }

  public String getDigest() {
    return digest;
  }

  public String getRange() {
    return range;
  }
}
