package org.sonatype.nexus.repository.docker.internal;

/**
 * One result of {@code GET /v1/search}.
 */
public class V1SearchResult
{
  /**
   * The image name, the only field a result has.
   */
  private String name;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
}
