package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.io.InputStream;

import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * A blob upload in progress: its uuid, the image name it is pushed for, and the data received so far.
 */
public class Upload
{
  private final String uuid;

  private final String name;

  /**
   * Fixed when the upload is made. An append gives a new Upload rather than changing this one.
   */
  private final long length;

  /**
   * Each call to getInputStream opens a fresh stream over the data received so far.
   */
  private final InputStreamSupplier data;

  public Upload(final String uuid, final String name, final long length, final InputStreamSupplier data) {
    this.uuid = uuid;
    this.name = name;
    this.length = length;
    this.data = data;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public long length() {
    return length;
  }

  public InputStream getInputStream() throws IOException {
    return data.get();
  }
}
