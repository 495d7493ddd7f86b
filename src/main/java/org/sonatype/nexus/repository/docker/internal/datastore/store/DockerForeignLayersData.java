package org.sonatype.nexus.repository.docker.internal.datastore.store;

/**
 * The foreign layer urls of a blob: its digest and the urls as JSON text.
 */
public class DockerForeignLayersData
{
  /**
   * The last segment of the blob path, as DockerContentFacetImpl sets it; urls hold a JSON array
   * as text.
   */
  private String digest;

  private String urls;

  public DockerForeignLayersData() {
    // for MyBatis
  }

  public DockerForeignLayersData(final String digest, final String urls) {
    this.digest = digest;
    this.urls = urls;
  }

  public String getDigest() {
    return digest;
  }

  public void setDigest(final String digest) {
    this.digest = digest;
  }

  public String getUrls() {
    return urls;
  }

  public void setUrls(final String urls) {
    this.urls = urls;
  }
}
