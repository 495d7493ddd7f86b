/*
 * Stand-in for Nexus Repository Manager's BlobAttributes: the properties a blob store keeps beside a blob.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.Properties;

public class BlobAttributes
{
  private final Properties properties;

  public BlobAttributes(final Properties properties) {
    this.properties = properties;
  }

  public Properties getProperties() {
    return properties;
  }
}
